/*
 * Declares the byte source that CachedInputStream reads to fill its buffer, and closes when that
 * stream is closed.
 */
package ice.net;

import java.io.IOException;
import java.io.InputStream;

/** Connection interface for URLConnection
 */
public interface Connection
{
	/**
	 * CachedInputStream treats a result of zero or less as having no more data.
	 */
	public abstract int read(byte data[], int offset, int numbytes) throws IOException;
	public abstract void close() throws IOException;
	public abstract void disconnect() throws IOException;
	public abstract InputStream getInputStream(HttpURLConnection connect) throws IOException;
}
