package ice.util.net;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * The handler of a protocol that has been vetoed: every connection is refused.
 */
public class VetoProtocol extends URLStreamHandler {

    public VetoProtocol() {
    }

    protected URLConnection openConnection(URL u) throws IOException {
        // Refused when opened, not when the URL is made, so such URLs still parse.
        throw new IOException("protocol vetoed: " + u.getProtocol());
    }
}
