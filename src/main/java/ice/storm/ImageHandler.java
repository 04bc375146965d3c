package ice.storm;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of the "image:" URLs that ImageCache hands to the toolkit; the connection asks the
 * cache for the real URL behind the very URL object it gets.
 */
public class ImageHandler extends URLStreamHandler {
	/**
	 * Every URL opened through this handler gets an ImageConnection, and no lookup happens here.
	 */
	protected URLConnection openConnection(URL u) {
		return new ImageConnection(u);
	}
}
