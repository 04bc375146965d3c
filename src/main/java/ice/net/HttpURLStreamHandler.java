/*
 * Opens every URL it is given through a new HttpURLConnection, and reports port 80 for a URL that
 * names no port.
 */
package ice.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler that URLStreamHandlerFactory registers for Http URLs.
 */
public class HttpURLStreamHandler extends URLStreamHandler {

    protected URLConnection openConnection(URL u) throws IOException {
        return new HttpURLConnection(u);
    }

    protected int getDefaultPort() {
        return 80;
    }
}
