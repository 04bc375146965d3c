package ice.net;

/**
 * What FileCache keeps in its dictionary about one cached file.
 */
class FileInfo {
    /**
     * The URL of the cached file that this entry describes.
     */
    String url;
    long lastModified;
    long lastAccessed;
    long recieved;
    long expires;
    long maxAge;
}
