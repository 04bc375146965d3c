/*
 * Implements a SecurityManager whose checks mostly depend on isTrusted. isTrusted compares the
 * nearest custom-loaded or UntrustedProxy frame with the nearest PrivilegedProxy frame. Some
 * checks instead test classLoaderDepth for exact values, and thread access is never restricted.
 * Code failing isTrusted may connect only to the host of the URL that URLClassLoader_jdk11 gives
 * as security context. It is also refused packages under ice.util.jdk11 and prefixes flagged by
 * system properties.
 */
package ice.util.jdk11;

import ice.util.Defs;
import ice.util.security.BoxedCode;

import java.io.FileDescriptor;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

/** JDK 1.1的SecurityManager。
 * @see java.lang.SecurityManager
 */
public
class SecurityManager_jdk11 extends SecurityManager {
    private Class loaderClass;
    /**
     * Marker class names, looked up on the stack by classDepth.
     */
    private final String
      privilegedProxyName = SecurityManager_jdk11$PrivilegedProxy.class.getName (),
      untrustedProxyName = SecurityManager_jdk11$UntrustedProxy.class.getName ();


    public SecurityManager_jdk11 () {
	ClassLoader cl = getClass ().getClassLoader ();
	if (cl != null)
	    loaderClass = cl.getClass ();
    }


    /**
     * 调用栈上没有自定义类加载器加载的类也没有UntrustedProxy时,
     * 或者其上方有PrivilegedProxy隔开时返回true。
     */
    private boolean isTrusted () {
	// Depths count from the current frame and are -1 when absent; the nearer of the first
	// custom-loaded frame and UntrustedProxy bounds the check. Example: classLoaderDepth 5 with no
	// UntrustedProxy gives topUntrusted 5. A PrivilegedProxy at depth 3 then returns true, while
	// one at 7 or none returns false. With neither bound present, the result is true.
	int cumulDepth = classLoaderDepth ();
	int topUntrusted = classDepth (untrustedProxyName);
	if (cumulDepth >= 0 && (topUntrusted < 0 || cumulDepth < topUntrusted))
	    topUntrusted = cumulDepth;

	if (topUntrusted < 0)
	    return true;

	int topPrivileged = classDepth (privilegedProxyName);
	return topPrivileged >= 0 && topPrivileged < topUntrusted;
    }

    Object doPrivileged (BoxedCode bc) {
	// Runs the code when no custom-loaded frame exists or the nearest is deeper than 4; at depths
	// 0 to 4 it throws.
	int depth = classLoaderDepth ();
	if (depth < 0 || depth > 4)
	    return bc.run ();
	else
	    throw new SecurityException ("doPrivileged");
    }

    Object doUntrusted (BoxedCode bc) {
	return bc.run ();
    }


    public Object getSecurityContext () {
	// Null unless the nearest custom loader is a URLClassLoader_jdk11.
	ClassLoader cl = currentClassLoader ();
	if (cl instanceof URLClassLoader_jdk11)
	    return ((URLClassLoader_jdk11) cl).getSecurityContext ();
	else
	    return null;
    }


    public synchronized void checkCreateClassLoader () {
	// Refused only when the nearest custom-loaded frame is at depth exactly 2 and isTrusted fails.
	if (classLoaderDepth () != 2 || isTrusted ())
	    return;
	throw new SecurityException ("classloader");
    }

    /**
     * Thread and thread-group access is never restricted.
     */
    public synchronized void checkAccess (Thread t) {
    }

    public synchronized void checkAccess (ThreadGroup t) {
    }

    public synchronized void checkExit (int code) {
	if (!isTrusted ())
	    throw new SecurityException ("exit " + code);
    }

    public synchronized void checkExec (String cmd) {
	if (!isTrusted ())
	    throw new SecurityException ("exec " + cmd);
    }

    public synchronized void checkLink (String lib) {
	// Refused at classLoaderDepth 2 or 3, without consulting isTrusted.
	switch (classLoaderDepth ()) {
	case 2:
	case 3:
	    throw new SecurityException ("link " + lib);
	}
    }

    public synchronized void checkPropertiesAccess () {
	// Refused only at depth 2, also without isTrusted.
	if (classLoaderDepth () == 2) {
	    throw new SecurityException ("properties");
	}
    }

    public synchronized void checkPropertyAccess (String key) {
	if (isTrusted ())
	    return;
	// When isTrusted fails, only these five keys are refused.
	if (key.equals ("java.home") || key.equals ("java.class.path")
	    || key.equals ("user.name") || key.equals ("user.home")
	    || key.equals ("user.dir"))
	    throw new SecurityException ("properties attempt to access " + key);
    }

    public synchronized void checkRead (String file) {
	// Still allowed while java.util.ResourceBundle is on the stack.
	if (!isTrusted ()
	    && !inClass ("java.util.ResourceBundle"))
	    throw new SecurityException ("file.read " + file);
    }

    public synchronized void checkRead (String file, Object context) {
	if (!isTrusted ()
	    && !inClass ("java.util.ResourceBundle"))
	    throw new SecurityException ("file.read " + file);
    }

    public synchronized void checkWrite (String file) {
	if (!isTrusted ())
	    throw new SecurityException ("file.write " + file);
    }

    public void checkDelete (String file) {
	if (!isTrusted ())
	    throw new SecurityException ("file.delete " + file);
    }

    public synchronized void checkRead (FileDescriptor fd) {
	// Needs a valid descriptor plus either isTrusted or a SocketInputStream frame; an invalid
	// descriptor is always refused.
	if ((isTrusted () || inClass ("java.net.SocketInputStream"))
	    && fd.valid ())
	    ;
	else
	    throw new SecurityException ("fd.read");
    }

    public synchronized void checkWrite (FileDescriptor fd) {
	// Same rule, using SocketOutputStream.
	if ((isTrusted () || inClass ("java.net.SocketOutputStream"))
	    && fd.valid ())
	    ;
	else
	    throw new SecurityException ("fd.write");
    }

    public synchronized void checkListen (int port) {
	if (!isTrusted ())
	    throw new SecurityException ("socket.listen " + port);
    }

    public synchronized void checkAccept (String host, int port) {
	if (!isTrusted ())
	    throw new SecurityException ("socket.accept " + host + ":" + port);
    }

    public void checkMulticast (InetAddress ma) {
	if (!isTrusted ())
	    throw new SecurityException ("checkmulticast");
    }

    public void checkMulticast (InetAddress maddr, byte ttl) {
	if (!isTrusted ())
	    throw new SecurityException ("checkmulticast");
    }

    public synchronized void checkConnect (String toHost, int toPort) {
	if (isTrusted ())
	    return;

	// When isTrusted fails, a URL security context is required and its host decides; a null or
	// other context is refused.
	Object context = getSecurityContext ();
	if (context == null || !(context instanceof URL))
	    throw new SecurityException ("checkConnect To " + toHost + ":" + toPort);
	else
	    checkConnect (((URL) context).getHost (), toHost);
    }


    private synchronized void checkConnect (String fromHost, String toHost) {
	try {
	    // inCheck stays raised for the lookups and is reset in finally, also when an exception
	    // leaves.
	    inCheck = true;
	    // Equal names or an empty target pass without lookups; otherwise both names must resolve
	    // to equal addresses, and an unresolvable name is refused.
	    if (fromHost.equals (toHost) || toHost.length () <= 0) {
		return;
	    }
	    InetAddress toAddress = InetAddress.getByName (toHost);
	    InetAddress fromAddress = InetAddress.getByName (fromHost);
	    if (!fromAddress.equals (toAddress)) {
		throw new SecurityException ("checkConnect To " + toHost + " From " + fromHost + "\nURL = " + getSecurityContext ());
	    }
	} catch (UnknownHostException e) {
	    throw new SecurityException ("checkConnect To " + toHost + " From " + fromHost);
	} finally {
	    inCheck = false;
	}
    }


    /**
     * For a URL context the result is based on whether the
     * DNS gives the same address for both hosts.
     * Any other non-null context is denied.
     */
    public void checkConnect (String toHost, int toPort, Object context) {
	// The context-free check runs first, so a context can only add a refusal, never lift one.
	checkConnect (toHost, toPort);
	if (context == null)
	    return;
	if (context instanceof URL)
	    checkConnect (((URL) context).getHost (), toHost);
	else
	    throw new SecurityException ("checkConnect (unknown context). To " + toHost);
    }


    public boolean checkTopLevelWindow (Object window) {
	return isTrusted ();
    }


    /* Untrusted code is denied the packages under ice.util.jdk11 and
     * those for which a system property "package.restrict.access.<prefix>"
     * is set to true.
     */
    public void checkPackageAccess (String pkg) {
	if (isTrusted ())
	    return;

	// Example: for a.b.c, the properties package.restrict.access.a, then .a.b, then .a.b.c are
	// tried in turn, stopping at the first true one. The loop ends when begin is pkg itself, which
	// is the same object once no dot remains.
	boolean isProtected = pkg.startsWith ("ice.util.jdk11");
	if (!isProtected)
	for (int s = -1;;) {
	    s = pkg.indexOf ('.', s + 1);
	    String begin = s < 0 ? pkg : pkg.substring (0, s);
	    if (Defs.sysPropertyBoolean
		("package.restrict.access." + begin)) {
		isProtected = true;
		break;
	    }
	    if (begin == pkg)
		break;
	}

	if (isProtected)
	    throw new SecurityException ("checkpackageaccess " + pkg);
    }


    public void checkPackageDefinition (String pkg) {
	if (isTrusted ())
	    return;

	// Same prefix walk, using package.restrict.definition properties.
	boolean isProtected = pkg.startsWith ("ice.util.jdk11");
	if (!isProtected)
	for (int s = -1;;) {
	    s = pkg.indexOf ('.', s + 1);
	    String begin = s < 0 ? pkg : pkg.substring (0, s);
	    if (Defs.sysPropertyBoolean
		("package.restrict.definition." + begin)) {
		isProtected = true;
		break;
	    }
	    if (begin == pkg)
		break;
	}

	if (isProtected)
	    throw new SecurityException ("checkpackagedefinition " + pkg);
    }


    public void checkSetFactory () {
	// Same depth rule as checkCreateClassLoader.
	if (classLoaderDepth () != 2 || isTrusted ())
	    return;
	throw new SecurityException ("cannotsetfactory");
    }


    public void checkPrintJobAccess () {
	if (!isTrusted ())
	    throw new SecurityException ("getPrintJob");
    }


    public void checkSystemClipboardAccess () {
	if (!isTrusted ())
	    throw new SecurityException ("checksystemclipboardaccess");
    }


    public void checkAwtEventQueueAccess () {
	if (!isTrusted ())
	    throw new SecurityException ("checkawteventqueueaccess");
    }


    /**
    * 拒绝对JVMCapabilities和ice.util.jdk11包中类的成员访问;
    * 非公共成员只允许由加载该类的类加载器访问。
    */
    public void checkMemberAccess (Class clazz, int which) {
	boolean blocked = false;
	/**
	 * is the question about the capabilities interface?
	 */
	String clazzName = clazz.getName ();
	// These class names are blocked for every caller and every member kind, whatever isTrusted
	// says.
	if (clazzName.equals ("ice.util.JVMCapabilities")
	    || clazzName.startsWith ("ice.util.jdk11.")
	    )
	    blocked = true;

	if (which != Member.PUBLIC) {
	    // Non-public members are blocked when a custom loader is on the stack and differs from the
	    // class's own loader.
	    ClassLoader cl = currentClassLoader ();
	    if (cl != null && cl != clazz.getClassLoader ())
		blocked = true;
	}

	if (blocked)
	    throw new SecurityException ("checkmemberaccess");
    }


    public void checkSecurityAccess (String target) {
	if (!isTrusted ())
	    throw new SecurityException ("checksecurityaccess " + target);
    }
}
