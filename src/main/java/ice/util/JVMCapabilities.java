package ice.util;

import ice.debug.Debug;

import java.lang.reflect.Method;
import java.net.URL;

/**
 * Features that depend on the JVM version (thread locals, URL class loaders),
 * behind a static facade over the implementation that loads: a property
 * override first, then the JDK 1.2 one, then the JDK 1.1 one.
 */
public abstract class JVMCapabilities {

    /**
     * Fixed when the class initializes, and every facade method goes through it.
     */
    private static final JVMCapabilities instance = getInstance();

    private static JVMCapabilities getInstance() {
        JVMCapabilities caps = null;
        // The property names a class to try before the built-in ones. If that class fails to load,
        // the built-ins are still tried.
        String s = Defs.sysProperty("ice.util.JVMCapabilities");
        if (s != null)
            caps = load(s);
        if (caps == null) {
            // The JDK 1.2 implementation comes first. Where it cannot load, the JDK 1.1 one
            // follows.
            caps = load("ice.util.jdk12.JVMCapabilities_jdk12");
            if (caps == null)
                caps = load("ice.util.jdk11.JVMCapabilities_jdk11");
        }
        return caps;
    }

    private static JVMCapabilities load(String className) {
        JVMCapabilities caps = null;
        try {
            caps = (JVMCapabilities) Defs.newClassInstance(className);
        } catch (RuntimeException re) {
        } catch (Throwable ee) {
            if (Debug.trace) Debug.trace("Failed construction of " + className);
            if (Debug.ex) Debug.ex(ee);
        }
        // Traces the name of the implementation that did load.
        if (caps != null && Debug.trace) Debug.trace(className);
        return caps;
    }

    //
    // Interface
    //
    public static Object createThreadLocalKey() {
        return instance.createThreadLocalKeyImpl();
    }

    /** Sets the value for the current thread and returns the one it replaces. */
    public static Object pushThreadLocal(Object key, Object value) {
        return instance.pushThreadLocalImpl(key, value);
    }

    /** Puts back the value that pushThreadLocal returned. */
    public static void restoreThreadLocal(Object key, Object previous) {
        // Pushes nest, so the latest push is restored first. For example, push A then B, restore
        // B's result, then A's.
        instance.setThreadLocalImpl(key, previous);
    }

    public static Object getThreadLocal(Object key) {
        return instance.getThreadLocalImpl(key);
    }

    public static ClassLoader newURLClassLoader(URL[] urls) {
        return instance.newURLClassLoaderImpl(urls);
    }

    /** The method, or null when the class or the method is not there. */
    public static Method getMethod(String className, String name, Class[] params) {
        Class c = Defs.getClass(className);
        return c == null ? null : getMethod(c, name, params);
    }

    public static Method getMethod(Class c, String name, Class[] params) {
        try {
            return c.getMethod(name, params);
        } catch (Throwable e) {
            return null;
        }
    }

    //
    // Implementation
    //
    protected abstract Object createThreadLocalKeyImpl();

    protected abstract Object getThreadLocalImpl(Object key);

    protected abstract void setThreadLocalImpl(Object key, Object value);

    protected abstract Object pushThreadLocalImpl(Object key, Object value);

    protected abstract ClassLoader newURLClassLoaderImpl(URL[] urls);
}
