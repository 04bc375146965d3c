/*
 * Opens every URL it is given through a new HttpsURLConnection, and reports port 443 for a URL
 * that names no port.
 */
package ice.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler that URLStreamHandlerFactory registers for Https URLs.
 */
public class HttpsURLStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL u) throws IOException {
        return new HttpsURLConnection(u);
    }

    protected int getDefaultPort() {
        return 443;
    }
}
