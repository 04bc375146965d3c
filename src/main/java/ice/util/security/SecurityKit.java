/*
 * Picks one concrete security helper when the class is first initialized and sends each static
 * call to it. getInstance tries a class named by a system property first, then two fixed
 * implementation class names, and keeps the first one that load manages to construct and cast. The
 * four static methods forward to protected methods that subclasses supply; only
 * is_working_doUntrustedImpl has a default body.
 */
package ice.util.security;

import ice.debug.Debug;
import ice.util.Defs;

public abstract class SecurityKit {

    /**
     * Set once during class initialization, so the system property must be in place before
     * SecurityKit is first used; it stays null if no candidate loads.
     */
    private final static SecurityKit instance = getInstance();

    // System property override first, then the JDK 1.2 kit, then the JDK 1.1 kit
    private static final SecurityKit getInstance(){
        SecurityKit sKit = null;

        String s = Defs.sysProperty("ice.util.security.SecurityKit");
        // An empty property value still goes through load and, if that fails, the fixed fallbacks
        // are tried.
        if (s != null)
            sKit = load(s);

        if (sKit == null) {
            sKit = load("ice.util.jdk12.SecurityKit_jdk12");
            if (sKit == null) {
                sKit = load("ice.util.jdk11.SecurityKit_jdk11");
            }
        }
        return sKit;
    }

    private static final SecurityKit load(String className) {
        SecurityKit sKit = null;

        // A RuntimeException, including a ClassCastException from the cast, yields null without
        // any trace; other Throwables are traced when debugging is on.
        try {
            sKit = (SecurityKit) Defs.newClassInstance(className);
        } catch (RuntimeException re) {
        } catch (Throwable ee) {
            if (Debug.trace) Debug.trace("Failed construction of " + className);
            if (Debug.ex)      Debug.ex(ee);
        }

        // Only a successful load traces the class name.
        if ((sKit != null) && Debug.trace) Debug.trace(className);

        return sKit;
    }

    //
    // Interface
    //
    // A) GENERAL
    public static void installDefaultSecurityManager() {
        instance.installDefaultSecurityManagerImpl();
    }
    // trusted ice.util.security.doPrivileged interface
    public static Object doPrivileged(BoxedCode c) {
        return instance.doPrivilegedImpl(c);
    }
    // untrusted ice.util.security.doUntrusted interface
    public static Object doUntrusted(BoxedCode c) {
        return instance.doUntrustedImpl(c);
    }
    public static boolean is_working_doUntrusted() {
        return instance.is_working_doUntrustedImpl();
    }

    //
    // Implementation
    //
    // A) GENERAL
    protected abstract void installDefaultSecurityManagerImpl();
    // trusted ice.util.security.doPrivileged implementation
    protected abstract Object doPrivilegedImpl(BoxedCode c);
    // untrusted ice.util.security.doUntrusted implementation
    protected abstract Object doUntrustedImpl(BoxedCode c);

    /**
     * Subclasses may override this to report false; the base class always answers true.
     */
    protected boolean is_working_doUntrustedImpl() { return true; }
}
