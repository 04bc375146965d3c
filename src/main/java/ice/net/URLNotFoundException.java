package ice.net;

import java.io.FileNotFoundException;

/**
 * The server has no document at the URL (status 404).
 */
public class URLNotFoundException extends FileNotFoundException {
    /**
     * As a FileNotFoundException, it is caught by handlers of that type too.
     */
    public URLNotFoundException(String url) {
        super(url);
    }
}
