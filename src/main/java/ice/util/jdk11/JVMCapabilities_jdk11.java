/*
 * Emulates thread-local storage with one table keyed by Thread whose values are per-thread tables
 * from key to value. Keys are fresh Objects compared through SysComparator. Setting a null value
 * removes the key and drops the thread's table once it is empty. The push form returns the value
 * it replaced, and set is the same call with that result ignored.
 */
package ice.util.jdk11;

import ice.util.Defs;
import ice.util.JVMCapabilities;
import ice.util.alg.HashArray;
import ice.util.alg.SysComparator;

import java.net.URL;

public
class JVMCapabilities_jdk11 extends JVMCapabilities {

    private final HashArray threadLocals = new HashArray (8);

    protected
    Object createThreadLocalKeyImpl () {
	return new Object ();
    }

    protected
    Object getThreadLocalImpl (Object key) {
	Thread t = Thread.currentThread ();
	HashArray perThread = (HashArray) threadLocals.get (t);
	return perThread == null ? null : perThread.get (key);
    }

    protected
    void setThreadLocalImpl (Object key, Object value) {
	pushThreadLocalImpl (key, value);
    }

    protected
    Object pushThreadLocalImpl (Object key, Object value) {
	Thread t = Thread.currentThread ();
	HashArray perThread = (HashArray) threadLocals.get (t);
	if (value == null)
	    if (perThread == null)
		return null;
	    else {
		Object previous = perThread.remove (key);
		if (perThread.isEmpty ())
		    threadLocals.remove (t);
		return previous;
	    }
	else {
	    if (perThread == null) {
		// Only its own thread reaches this table, so it is built without synchronization.
		perThread = new HashArray (Defs.NO_SYNCHRONIZATION); //guarenteed single threaded
		perThread.setComparator (SysComparator.instance);
		threadLocals.put (t, perThread);
	    }
	    return perThread.put (key, value);
	}
    }


    protected
    ClassLoader newURLClassLoaderImpl (URL [] urls) {
	return new URLClassLoader_jdk11 (urls);
    }
}
