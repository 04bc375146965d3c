package ice.util.alg;

/**
 * Compares keys by identity, for keys such as threads and thread-local key
 * objects whose own equals/hashCode must not be used.
 */
public class SysComparator {

    public static final SysComparator instance = new SysComparator();

    public int hash(Object key) {
        // Identity hash, stable for the object's life whatever its own hashCode does.
        return System.identityHashCode(key);
    }

    public boolean equals(Object a, Object b) {
        return a == b;
    }
}
