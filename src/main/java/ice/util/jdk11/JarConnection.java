/*
 * Serves a cached jar entry as an in-memory stream; connect does nothing, and every entry reports
 * text/html.
 */
package ice.util.jdk11;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class JarConnection extends URLConnection {
    protected JarConnection (URL url) {
	super (url);
    }


    public void connect () throws IOException {
    }


    public String getContentType () {
	return "text/html";
    }


    public synchronized
    InputStream getInputStream () throws IOException {
	// The lookup key is url.toString(), so bytes are found only after JarCache_jdk11.load has read
	// the enclosing jar.
	byte bytes [] = JarCache_jdk11.getInstance ().getResource (url);
	if (bytes == null)
	    throw new FileNotFoundException (url.toString ());
	return new ByteArrayInputStream (bytes);
    }
}
