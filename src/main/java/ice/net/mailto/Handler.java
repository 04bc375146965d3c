/*
 * Stores mailto URLs with only a file part and opens them through MailConnection.
 */
package ice.net.mailto;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    public URLConnection openConnection(URL url) throws IOException {
        return new MailConnection(url);
    }

    public void parseURL(URL url, String spec, int start, int limit) {
	String protocol = url.getProtocol();
	int port = url.getPort();
	String file = "";
	
        if (start < limit) {
            file = spec.substring(start, limit);
        }
	// The host becomes empty and the reference null, so everything after the scheme becomes the
	// file: mailto:a@b has the file a@b.
	setURL(url, protocol, "", port, file, null);
    }
}
