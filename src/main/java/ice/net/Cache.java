package ice.net;

import java.util.Date;

/**
 * One level of the cache hierarchy that CacheManager keeps, such as the
 * memory or the file cache.
 */
public interface Cache {
    void setManager(CacheManager manager);

    String getName();

    /**
     * Adds o to this level; has, get and delete find entries by their URL string.
     */
    void submit(CachedObject o);

    boolean has(String url);

    CachedObject get(String url);

    void delete(String url, boolean callListeners);

    void clear();

    void clearExpired();

    long getCurrentSize();

    long getMaxSize();

    void setMaxSize(long size);

    void setExpires(String url, Date d);
}
