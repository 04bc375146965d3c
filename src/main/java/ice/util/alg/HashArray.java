/*
 * Keeps values under object keys and under int indexes in one LinkedHashMap, so entries come back
 * in the order they were first added. An index is wrapped in IndexKey and, once a comparator is
 * set, an object key in ComparedKey, so the two kinds never meet in the map. Every public access
 * takes the lock field, which is this unless another object was passed in. Callers get the Entry
 * objects themselves, and put writes into an existing Entry, so a key keeps its place when its
 * value changes.
 */
package ice.util.alg;

import ice.util.Defs;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map whose keys are objects or int indexes, in insertion order. All access
 * holds the lock given to the constructor; with no lock (null or
 * Defs.NO_SYNCHRONIZATION) the map is meant for one thread and locks itself.
 * After sealObject() it can no longer be changed.
 */
public class HashArray {

    /**
     * Index entries are made with a null key and object entries with index 0; isIndex tests only
     * the key.
     */
    public static class Entry {
        public Object value;
        private final Object key;
        private final int index;

        Entry(Object key, int index) {
            this.key = key;
            this.index = index;
        }

        public Object key() {
            return key;
        }

        public int index() {
            return index;
        }

        public boolean isIndex() {
            return key == null;
        }
    }

    /** The map key of an int index, distinct from any object key. */
    private static final class IndexKey {
        final int index;

        IndexKey(int index) {
            this.index = index;
        }

        /**
         * Hashes by the index itself and equals only another IndexKey, so index 3 and an Integer 3
         * object key stay separate.
         */
        public int hashCode() {
            return index;
        }

        public boolean equals(Object o) {
            return o instanceof IndexKey && ((IndexKey) o).index == index;
        }
    }

    /** The map key of an object when a comparator decides equality. */
    private static final class ComparedKey {
        final Object key;
        final SysComparator comparator;

        ComparedKey(Object key, SysComparator comparator) {
            this.key = key;
            this.comparator = comparator;
        }

        /**
         * Both hash and equality go to the comparator; with SysComparator.instance, two equal but
         * distinct strings are different keys.
         */
        public int hashCode() {
            return comparator.hash(key);
        }

        public boolean equals(Object o) {
            return o instanceof ComparedKey && comparator.equals(key, ((ComparedKey) o).key);
        }
    }

    private final LinkedHashMap map;
    private final Object lock;
    /**
     * Null until setComparator is called; mapKey reads it on every object-key access.
     */
    private SysComparator comparator;
    private boolean sealed;

    public HashArray() {
        this(16);
    }

    public HashArray(int initialCapacity) {
        // The capacity is raised to at least 1, so a negative size does not make LinkedHashMap
        // throw.
        map = new LinkedHashMap(Math.max(initialCapacity, 1));
        lock = this;
    }

    public HashArray(Object syncLock) {
        map = new LinkedHashMap();
        // Null and NO_SYNCHRONIZATION both fall back to this, so the methods still synchronize,
        // only on the map itself.
        lock = (syncLock == null || syncLock == Defs.NO_SYNCHRONIZATION) ? this : syncLock;
    }

    public Object synchronizationLock() {
        return lock;
    }

    public void setComparator(SysComparator comparator) {
        synchronized (lock) {
            checkWritable();
            this.comparator = comparator;
        }
    }

    public void sealObject() {
        synchronized (lock) {
            sealed = true;
        }
    }

    private void checkWritable() {
        if (sealed)
            throw new IllegalStateException("sealed");
    }

    /**
     * A new wrapper is built for each lookup; equality then rests on the comparator, not on the
     * wrapper's identity.
     */
    private Object mapKey(Object key) {
        return comparator == null ? key : new ComparedKey(key, comparator);
    }

    public int size() {
        synchronized (lock) {
            return map.size();
        }
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public Entry getEntry(Object key) {
        synchronized (lock) {
            return (Entry) map.get(mapKey(key));
        }
    }

    public Entry getEntry(int index) {
        synchronized (lock) {
            return (Entry) map.get(new IndexKey(index));
        }
    }

    /**
     * Creates the entry on first use. checkWritable runs only for a new key, so on a sealed map an
     * existing key is still found while a new one throws IllegalStateException.
     */
    public Entry ensureEntry(Object key) {
        synchronized (lock) {
            Object k = mapKey(key);
            Entry e = (Entry) map.get(k);
            if (e == null) {
                checkWritable();
                e = new Entry(key, 0);
                map.put(k, e);
            }
            return e;
        }
    }

    /**
     * Takes no lock itself; its only caller, put(int, Object), already holds it.
     */
    private Entry ensureEntry(int index) {
        Object k = new IndexKey(index);
        Entry e = (Entry) map.get(k);
        if (e == null) {
            checkWritable();
            e = new Entry(null, index);
            map.put(k, e);
        }
        return e;
    }

    public Object get(Object key) {
        Entry e = getEntry(key);
        return e == null ? null : e.value;
    }

    public Object get(int index) {
        Entry e = getEntry(index);
        return e == null ? null : e.value;
    }

    /** Stores the value and returns the one it replaces. */
    public Object put(Object key, Object value) {
        // For a new key the returned previous value is null.
        synchronized (lock) {
            Entry e = ensureEntry(key);
            Object previous = e.value;
            e.value = value;
            return previous;
        }
    }

    public Object put(int index, Object value) {
        synchronized (lock) {
            Entry e = ensureEntry(index);
            Object previous = e.value;
            e.value = value;
            return previous;
        }
    }

    public void setValue(Object key, Object value) {
        put(key, value);
    }

    public void setValue(int index, Object value) {
        put(index, value);
    }

    /** Removes the key and returns its value. */
    public Object remove(Object key) {
        synchronized (lock) {
            checkWritable();
            Entry e = (Entry) map.remove(mapKey(key));
            return e == null ? null : e.value;
        }
    }

    public Object remove(int index) {
        synchronized (lock) {
            checkWritable();
            Entry e = (Entry) map.remove(new IndexKey(index));
            return e == null ? null : e.value;
        }
    }

    /** A copy of the entries, in insertion order. */
    public Entry[] getEntries() {
        synchronized (lock) {
            // toArray copies, so the result can be walked after the lock is released, even while
            // the map changes.
            return (Entry[]) map.values().toArray(new Entry[map.size()]);
        }
    }

    /** Copies the object keys into dst from off on and returns how many were copied. */
    public int getKeys(Object[] dst, int off) {
        // dst must have room from off onward for every object key; index entries are skipped. With
        // keys a, index 0 and b and off 2, dst[2] is a, dst[3] is b and 2 is returned.
        synchronized (lock) {
            int n = 0;
            for (Iterator i = map.values().iterator(); i.hasNext();) {
                Entry e = (Entry) i.next();
                if (!e.isIndex())
                    dst[off + n++] = e.key;
            }
            return n;
        }
    }
}
