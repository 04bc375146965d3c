/*
 * Backs JVMCapabilities' thread-local and class-loader hooks with ThreadLocal and URLClassLoader.
 * The constructor throws a RuntimeException when Defs.getClass finds neither or only one of those
 * classes, so this implementation can't be created on runtimes lacking them. Keys come from
 * createThreadLocalKeyImpl and are cast back to ThreadLocal by the get, set and push methods.
 */
package ice.util.jdk12;

import ice.util.Defs;
import ice.util.JVMCapabilities;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * Implementation of {@link JVMCapabilities} for Java 1.2
 */
public final class JVMCapabilities_jdk12 extends JVMCapabilities {

    public JVMCapabilities_jdk12() {
        if (!isThreadLocalAvailable() || !isURLClassLoaderAvailable()) {
            throw new RuntimeException();
        }
    }
    // J2SE 1.2 or later
    private static boolean isThreadLocalAvailable() {
        return Defs.getClass("java.lang.ThreadLocal") != null;
    }

    protected Object createThreadLocalKeyImpl() {
        return new ThreadLocal();
    }

    protected Object getThreadLocalImpl(Object key) {
        return ((ThreadLocal) key).get();
    }

    protected void setThreadLocalImpl(Object key, Object value) {
        ((ThreadLocal) key).set(value);
    }

    protected Object pushThreadLocalImpl(Object key, Object value) {
        ThreadLocal tl = (ThreadLocal) key;
        Object prevValue = tl.get();
        tl.set(value);
        // The previous value is returned so the caller can restore it after the pushed value is no
        // longer needed.
        return prevValue;
    }

    // JDK 1.2 or later
    private static boolean isURLClassLoaderAvailable() {
        return Defs.getClass("java.net.URLClassLoader") != null;
    }

    protected ClassLoader newURLClassLoaderImpl(URL[] files) {
        return new URLClassLoader(files);
    }

}
