package ice.util;

/**
 * Static helpers shared by the whole library: system properties that may be
 * refused by a security manager, reflective construction and a few shared
 * constants.
 */
public final class Defs {

    private Defs() {
    }

    /** Unique value meaning "no such slot"; re-exported by DynamicObject. */
    public static final Object NOT_FOUND = new Object() {
        public String toString() {
            return "NOT_FOUND";
        }
    };

    /** Lock argument of HashArray meaning that the map is not synchronized. */
    public static final Object NO_SYNCHRONIZATION = new Object();

    public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    public static String sysProperty(String name) {
        try {
            return System.getProperty(name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String sysProperty(String name, String def) {
        String value = sysProperty(name);
        return value != null ? value : def;
    }

    public static boolean sysPropertyBoolean(String name) {
        return sysPropertyBoolean(name, false);
    }

    public static boolean sysPropertyBoolean(String name, boolean def) {
        String value = sysProperty(name);
        if (value == null)
            return def;
        // Trimmed and lower-cased, so " Yes " is true. Any other word keeps the default.
        value = value.trim().toLowerCase();
        if (value.equals("true") || value.equals("on") || value.equals("yes") || value.equals("1"))
            return true;
        if (value.equals("false") || value.equals("off") || value.equals("no") || value.equals("0"))
            return false;
        return def;
    }

    public static int sysPropertyInt(String name, int def) {
        String value = sysProperty(name);
        if (value == null)
            return def;
        try {
            // Surrounding spaces are allowed. An empty value or "12abc" gives the default.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static Object newClassInstance(String className) throws Exception {
        return Class.forName(className).newInstance();
    }

    /** The class of that name, or null when it cannot be loaded. */
    public static Class getClass(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object[] newObjectArray(int length) {
        // All empty requests share one array; with no elements, nothing in it can be changed.
        return length == 0 ? EMPTY_OBJECT_ARRAY : new Object[length];
    }
}
