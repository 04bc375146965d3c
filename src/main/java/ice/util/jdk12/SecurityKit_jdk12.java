package ice.util.jdk12;

import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.PropertyPermission;

/**
 * Runs boxed code under AccessController, either privileged or confined to the permissions the
 * Policy grants code of unknown origin.
 */
public final class SecurityKit_jdk12 extends SecurityKit {

    /**
     * Caches a copy of the access control context for untrusted code
     */
    private AccessControlContext accessControlContext;

    /**
     * Construct a new instance of this class
     * Performs a dummy call to AccessController, in order
     * to force the VM to pre-load this class
     * and associated native methods.
     */
    public SecurityKit_jdk12() {
        // Pre-initialize the classes and methods by making a null call now
        AccessController.getContext();
    }

    protected void installDefaultSecurityManagerImpl() {
        if (System.getSecurityManager() == null) {
            System.setSecurityManager(new SecurityManager());
        }
    }

    /**
     * Without a security manager no access checks happen, so the code simply runs.
     */
    protected Object doPrivilegedImpl(BoxedCode code) {
        if (System.getSecurityManager()==null) {
            // No security manager
            return code.run();
        }
        return AccessController.doPrivileged(new SecurityKit_jdk12$BoxedToAction(code));
    }

    protected Object doUntrustedImpl(BoxedCode code) {
        if (System.getSecurityManager()==null) {
            // No security manager
            return code.run();
        }

        // The given context bounds the code's permissions, so it gets no more than the policy
        // grants to code without a known source.
        return AccessController.doPrivileged(new SecurityKit_jdk12$BoxedToAction(code),
            getAccessControlContext());
    }

    /**
     * Return the <code>AccessControlContext</code> within which untrusted code
     * is to be executed.
     */
    private AccessControlContext getAccessControlContext() {
        // Built lazily without locking. Two threads may each build one, and the last one stored is
        // kept.
        AccessControlContext acc = accessControlContext;
        if (acc == null) {
            ProtectionDomain[] contexts = {createDefaultProtectionDomain()};
            acc = new AccessControlContext(contexts);
            accessControlContext = acc;
        }
        return acc;
    }

    /**
     * Builds the protection domain for code without a known source,
     * using the permissions the current Policy grants to it.
     */
    private static ProtectionDomain createDefaultProtectionDomain() {
        // A null location and null certificates stand for code from no known source.
        CodeSource cs = new CodeSource((URL) null, (Certificate[]) null);
        PermissionCollection permissions = SecurityKit_jdk12.getPermissions(cs);
        return new ProtectionDomain(cs, permissions);
    }

    /**
     * Get the permissions the Policy grants to the given source of code.
     * If the Policy can't be queried, only read access to a few standard
     * system properties is granted.
     */
    private static PermissionCollection getPermissions(CodeSource codesource) {
        try {
            Policy policy = Policy.getPolicy();
            return policy.getPermissions(codesource);
        } catch (SecurityException e) {
            // Reached when the caller may not query the Policy. The code then gets only read
            // access to these properties.
            Permissions permissions = new Permissions();
            // System property permissions
            String[] propertyNames = {
                "java.version",
                "java.vendor",
                "java.vendor.url",
                "java.class.version",
                "os.name",
                "os.version",
                "os.arch",
                "file.separator",
                "path.separator",
                "line.separator"
            };
            for (int i=0, len=propertyNames.length; i!=len; i++) {
                permissions.add(new PropertyPermission(propertyNames[i], "read"));
            }
            return permissions;
        }
    }
}
