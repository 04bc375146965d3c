/*
 * Serves built-in pages for this URL scheme from memory as HTML: the page named blank gets an
 * empty document, and any other page gets a fixed heading.
 */
package ice.net.about;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class AboutConnection extends URLConnection {
    private static boolean debug = false;

    protected AboutConnection(URL url) {
	super(url);
        this.url = url;
    }

    public void connect() throws IOException {
    }

    public String getContentType() {
        return "text/html";
    } 

    public synchronized InputStream getInputStream() 
                                             throws IOException {
	String cs = "";
        // The URL's file part is compared case-insensitively, so a page named BLANK also gets the
        // empty document.
        if ("blank".equalsIgnoreCase(url.getFile())) {
           cs = "<html></html>";
        } else {
           cs = "<h2>IceStorm Browser v5_1_2<br>(c) Example Software Corp</h2>";
        }

	return new ByteArrayInputStream(cs.getBytes());
    }
}
