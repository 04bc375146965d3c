package ice.util.net;

import ice.debug.Debug;

import java.net.URLStreamHandler;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Maps protocol names to handler classes. An entry holds a class name until its first successful
 * lookup, then the loaded Class.
 */
public class URLStreamHandlerFactory implements java.net.URLStreamHandlerFactory {

    private final static Object NOT_INIT_TAG = Boolean.FALSE;

    private static Hashtable handlerStorage = null;
    private static Hashtable vetoedProtocols = null;



    /*
     * Sets the hotjava icon size to 30x24
     */

    static {
        // Writing system properties can throw under a security manager. The failure is only
        // logged.
        try {
            Properties prop = System.getProperties();
            prop.put("hotjava.file.iconwidth" , "30");
            prop.put("hotjava.file.iconheight" , "24");
        } catch (Exception e) {
            if (Debug.ex) {
                Debug.ex(e);
            }
        }
    }

    public URLStreamHandlerFactory() {
        // init() in constructor because createURLStreamHandler(String protocol) can
        // be called before addStreamHandler() or vetoProtocol() is called
        init();
    }

    /**
     * Sets up the default protocol handlers; does nothing if already
     * initialized. Public so it can be called again after unload().
     */
    public static void init() {
        // handlerStorage doubles as the initialized flag: null means not set up.
        if (handlerStorage != null)
            return;

        handlerStorage = new Hashtable();
        vetoedProtocols = new Hashtable();

        // Note: users can override these with the add/remove methods

        addStreamHandler("http", "ice.net.HttpURLStreamHandler");
        addStreamHandler("https", "ice.net.HttpsURLStreamHandler");

        addStreamHandler("mailto", "ice.net.mailto.Handler");
        addStreamHandler("news", "ice.net.mailto.Handler");

        addStreamHandler("dom", "ice.pilots.domviewer.Handler");
        addStreamHandler("sitemap", "ice.pilots.sitemap.Handler");

        addStreamHandler("about", "ice.net.about.Handler");

        addStreamHandler("doc", "ice.net.doc.Handler");
    }

    public static void unload() {
        // After this, the static mutators, get and createURLStreamHandler call init again.
        // closeAllConnections does not.
        handlerStorage.clear();
        vetoedProtocols.clear();
        handlerStorage = null;
        vetoedProtocols = null;
    }

    /**
     * Returns a VetoProtocol for vetoed protocols, otherwise a new instance
     * of the registered handler class, or null if none could be created.
     */
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (handlerStorage == null)
            init();
        // The veto is checked first, so a vetoed protocol yields VetoProtocol even when a handler
        // is registered.
        if (vetoedProtocols.get(protocol) != null)
            return new VetoProtocol();

        URLStreamHandler handler = null;
        Class protoClass = getProtocolClass(protocol);
        if (protoClass != null) {
            try {
                // Needs an accessible no-argument constructor. If that fails, the result is null.
                handler = (URLStreamHandler) protoClass.newInstance();
            } catch (IllegalAccessException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
            } catch (InstantiationException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
            }
        }
        return handler;
    }

    private static Class nameToClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            if (Debug.ex) {
                Debug.ex(e);
            }
        }
        return null;
    }

    /**
     * @param        protocol        the protocol name
     * @return the handler class, null if not found. A registered class name
     * is loaded and, if found, stored in place of the name.
     */
    private static Class getProtocolClass(String protocol) {
        Class protoClass = null;
        Object o = handlerStorage.get(protocol);
        if (o instanceof Class) {
            protoClass = (Class) o;
        } else if (o != null) {
            // A name that fails to load stays stored as a name, so each later lookup tries it
            // again.
            protoClass = nameToClass((String) o);
            if (protoClass != null)
                handlerStorage.put(protocol, protoClass);
        }
        return protoClass;
    }

    public static void addStreamHandler(String protocol, String clName) {
        if (handlerStorage == null)
            init();
        // Replaces any earlier entry, including a cached Class. The name is loaded again on the
        // next lookup.
        handlerStorage.put(protocol, clName);
    }

    public static void addStreamHandler(String protocol, Class clazz) {
        if (handlerStorage == null)
            init();
        handlerStorage.put(protocol, clazz);
    }

    public static void removeStreamHandler(String protocol) {
        if (handlerStorage == null)
            init();
        handlerStorage.remove(protocol);
    }

    public static void vetoProtocol(String protocol) {
        if (handlerStorage == null)
            init();
        vetoedProtocols.put(protocol, protocol);
    }

    public static void unVetoProtocol(String protocol) {
        if (handlerStorage == null)
            init();
        vetoedProtocols.remove(protocol);
    }

    /**
     * Returns the handler class for the protocol, null if vetoed or not found
     */
    public static Class get(String protocol) {
        if (handlerStorage == null)
            init();
        if (vetoedProtocols.get(protocol) != null)
            return null;
        return getProtocolClass(protocol);
    }

    public static void closeAllConnections() {
        // Only entries already resolved to a Class are visited. Names never looked up are skipped.
        Enumeration e = handlerStorage.elements();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof Class) {
                Class clazz = (Class) o;
                try {
                    // Invoked with a null target, so closeAll must be a public static method with
                    // no parameters. A handler class without one only gets logged.
                    clazz.getMethod("closeAll", (Class[]) null).invoke(null,
                            (Object[]) null);

                } catch (Exception ex) {
                    if (Debug.ex) {
                        Debug.ex(ex);
                    }
                }
            }
        } //end while
    }
}
