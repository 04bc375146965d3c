/*
 * Connects SecurityKit to SecurityManager_jdk11. It installs that manager when none is set, and
 * runs privileged or untrusted code through it when it is the active manager, otherwise directly.
 * is_working_doUntrustedImpl reports false only when some other manager is installed.
 */
package ice.util.jdk11;

import ice.debug.Debug;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

public
class SecurityKit_jdk11 extends SecurityKit {

    boolean loaderChecked;


    protected
    void installDefaultSecurityManagerImpl () {
	if (System.getSecurityManager () == null) try {
	    System.setSecurityManager (new SecurityManager_jdk11 ());
	} catch (SecurityException e) {
	    // A refused install is only logged, leaving the current manager in place.
	    if (Debug.ex)
		Debug.ex (e);
	}
    }


    protected
    Object doPrivilegedImpl (BoxedCode bc) {
	SecurityManager sm = System.getSecurityManager ();
	if (sm instanceof SecurityManager_jdk11)
	    return ((SecurityManager_jdk11) sm).doPrivileged (bc);
	else
	    return bc.run ();
    }


    /**
    * 以不受信任的方式运行代码。安装了其他的SecurityManager时,
    * 只有本类由类加载器加载才运行, 否则抛出SecurityException。
    */
    protected
    Object doUntrustedImpl (BoxedCode bc) {
	SecurityManager sm = System.getSecurityManager ();
	if (sm == null)
	    return bc.run ();
	else if (sm instanceof SecurityManager_jdk11)
	    return ((SecurityManager_jdk11) sm).doUntrusted (bc);
	else {

	    // With a foreign manager, code runs only if this class has a non-null class loader; a
	    // passing result is cached in loaderChecked, so the check happens once.
	    if (!loaderChecked) {
		loaderChecked = getClass ().getClassLoader () != null;
		if (!loaderChecked)
		    throw new SecurityException ("Incompatible SecurityManager");
	    }
	    return bc.run ();
	}
    }


    protected
    boolean is_working_doUntrustedImpl () {
	SecurityManager sm = System.getSecurityManager ();
	if (sm != null && !(sm instanceof SecurityManager_jdk11)) {
	    return false;
	}
	return true;
    }
}
