package ice.util.memory;

import ice.util.Defs;

/**
 * Process-wide instance, created lazily without locking; setInstance replaces it.
 */
public class MemoryManager {
    private static MemoryManager instance;

    public static void setInstance(MemoryManager manager) {
        instance = manager;
    }
    public static MemoryManager getInstance() {
        if (instance ==null) {
            instance =new MemoryManager();
        }
        return instance;
    }

    /**
     * The runtime whose memory figures are queried.
     */
    protected final Runtime runtime = Runtime.getRuntime();

    /**
     * The minimum amount of free memory before iceBrowser can be expected to
     * run reasonably fast
     */
    protected long minMemory = 300000;

    /**
     * The maximum amount of memory that iceBrowser can use
     */
    protected long maxMemory = 64000000;

    // Reads a size property, accepting a 'k' or 'm' suffix; -1 if unset
    private static final int parse(String name ){
        String text = Defs.sysProperty(name);
        if (text==null) {
            return -1;
        }
        int multiplier = 1;
        // An empty value throws here. The constructor catches this and keeps the defaults.
        char c = text.charAt(text.length()-1);
        if (c =='k'||c =='K') {
            multiplier = 1024;
            text = text.substring(0, text.length()-1);
        }
        if (c =='m'||c =='M') {
            multiplier = 1024*1024;
            text = text.substring(0, text.length()-1);
        }

        // "512k" gives 524288 and "64m" gives 67108864. The arithmetic is int, so "2048m" wraps to
        // a negative value and the constructor ignores it.
        return multiplier * Integer.parseInt(text);
    }

    public void setMinMemory(long memory) {
        minMemory = memory;
    }

    public long getMinMemory() {
        return minMemory ;
    }

    public void setMaxMemory(long max) {
        maxMemory = max;
    }

    public long getMaxMemory() {
        return maxMemory;
    }

    /**
     * @param bytes - the number of bytes the caller would like to commit
     * to allocating
     * @return true if the memory is available, false if it is not. In this
     * case the system attempts to garbage collect and run finalizers
     * to free as much memory as possible.
     */

    public boolean canAllocate (final int bytes) {
        long freeMem = runtime.freeMemory();
        if (freeMem - bytes  > minMemory) {
            return true;
        }

        // Heap the runtime may still grow into, up to maxMemory, counts as free. E.g. free
        // 1000000, total 32000000, max 64000000, bytes 10000000: 23000000 exceeds 300000, so the
        // answer is true without a GC.
        long totalMem = runtime.totalMemory();
        if (maxMemory > totalMem &&
            freeMem + (maxMemory - totalMem) - bytes > minMemory) {

            return true ;
        }
        // The checks escalate: first a plain GC, then finalization followed by another GC.
        System.gc();

        if (runtime.freeMemory() - bytes > minMemory) {
            return true;
        }
        System.runFinalization();
        System.gc();

        return runtime.freeMemory() - bytes > minMemory;
    }

    public boolean isLowMemory () {
        return !canAllocate(0);
    }

    protected MemoryManager() {
        try{
            int parsed = parse("ice.browser.minMemory");
            if (parsed>0) {
                minMemory = parsed;
            }
            parsed = parse("ice.browser.maxMemory");
            // A maximum is taken only if it exceeds the minimum.
            if (parsed>minMemory) {
                maxMemory = parsed;
            }
        } catch (RuntimeException e) {
            // malformed property values leave the remaining defaults in place
        }
    }
}
