/*
 * Maps a URL's file name to a GIF image packaged with this class and returns it as a classpath
 * resource stream.
 */
package ice.net.doc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class DocConnection extends URLConnection {

    protected DocConnection(URL url) {
        super(url);
	this.url = url;
    }

    public void connect() throws IOException {
    }

    public String getContentType() {
        return "image/gif";
    } 

    public synchronized InputStream getInputStream() 
                                             throws IOException {
        String file = url.getFile();
        file = file.replace('\\', '/');
	int index = file.lastIndexOf("/");
	if (index < 0) {
	    return null;
	}
	// Only the last segment is kept, with its slash: a\b\x.gif becomes a/b/x.gif, then
	// images/x.gif, which resolves relative to this class's package. A name with no slash yields a
	// null stream.
	String resource_name = "images" + file.substring(index);

	return getClass().getResourceAsStream(resource_name);
    }
}
