package ice.net.about;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of about: URLs; the rest of the URL is kept whole as the file.
 */
public class Handler extends URLStreamHandler {

    protected URLConnection openConnection(URL url) throws IOException {
        return new AboutConnection(url);
    }

    protected void parseURL(URL url, String spec, int start, int limit) {
        // No host or port: "about:blank" gets the file "blank", and an empty rest an empty file.
        setURL(url, url.getProtocol(), "", -1, start < limit ? spec.substring(start, limit) : "", null);
    }
}
