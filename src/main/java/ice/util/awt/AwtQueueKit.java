/*
 * Chooses an implementation that runs code on the AWT event dispatch thread: a class named by the
 * system property ice.util.awt.AwtQueueKit is tried first, then two built-in classes in a fixed
 * order, each created by name and cast.
 */
package ice.util.awt;

import ice.debug.Debug;
import ice.util.Defs;

abstract public class AwtQueueKit {

	static public AwtQueueKit newInstance() {
		AwtQueueKit kit = null;

		String s = Defs.sysProperty("ice.util.awt.AwtQueueKit");
		if (s != null)
			kit = load(s);

		if (kit == null) {
			kit = load("ice.util.jdk12.AwtQueueKit_jdk12");
			if (kit == null) {
				kit = load("ice.util.jdk11.AwtQueueKit_jdk11");
			}
		}
		// Null if every candidate failed.
		return kit;
	}

	private static AwtQueueKit load(String className) {
		AwtQueueKit kit = null;
		try {
			// Any RuntimeException, a failed cast included, gives null silently; other Throwables
			// are traced first.
			kit = (AwtQueueKit) Defs.newClassInstance(className);
		} catch (RuntimeException ex) {
		} catch (Throwable ex) {
			if (Debug.trace)
				Debug.trace("Failed construction of " + className);
			if (Debug.ex)
				Debug.ex(ex);
		}
		if (kit != null && Debug.trace)
			Debug.trace(className);
		return kit;
	}

	abstract public void invokeLater(Runnable code);

	abstract public boolean isDispatchThread();
}
