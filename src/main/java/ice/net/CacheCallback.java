package ice.net;

/**
 * What CacheManager asks of the connection whose response it caches or
 * serves from the cache.
 */
public interface CacheCallback {
    /**
     * The manager reads the request headers of the connection by name through this.
     */
    String getRequestProperty(String key);

    boolean parseHeaderLine(String line);
}
