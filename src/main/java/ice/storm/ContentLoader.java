/*
 * Describes one resource to load: a URL or an already made URLConnection, an optional content type
 * and stream, and request extras such as a referer, a post body and params. The connection is
 * opened lazily: getContentType, getURL and getInputStream call make() only when their value is
 * still missing. make() opens the connection, sends the Referer and any post body, then fills in
 * the stream and type and replaces url with the connection's URL. Failures are stored with
 * setException instead of thrown, so callers must check getException().
 */
package ice.storm;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class ContentLoader {

	private URL url;
	private URLConnection uc;

	private String type;
	private InputStream inputStream;
	private Hashtable params;
	private String referer;
	private String postType;
	private byte[] postData;
	private InputStream postStream;
	private boolean fromHistory = false;
	private boolean iframe = false;
	private Exception exceptionObject;
	private boolean lazyMake = false;
	private boolean redirected = false;

	/**
	 * Passes no referer and no type, so location must be an absolute URL; a malformed one leaves
	 * url null with the exception recorded.
	 */
	ContentLoader(String location, boolean fromHistory) {
		this(null, location, null);
		this.fromHistory = fromHistory;
	}

	public void setRedirected(boolean r) {
		redirected = r;
	}

	public boolean getRedirected() {
		return redirected;
	}

	public ContentLoader(URL url, String type) {
		this.url = url;
		this.type = type;
	}

	public ContentLoader(URL referer, String location, String type) {
		try {
			if (referer != null) {
				url = new URL(referer, location);

			} else {
				url = new URL(location);
			}
		} catch (MalformedURLException e) {
			setException(e);
		}
		this.type = type;
	}

	public ContentLoader(URLConnection uc, String type) {
		this.uc = uc;
		this.type = type;
	}

	public ContentLoader(URL url, InputStream inputStream, String type) {
		this.url = url;
		this.inputStream = inputStream;
		this.type = type;
	}

	/**
	 * Does nothing if there is nothing to open or an earlier exception was recorded, so the first
	 * failure is the one kept.
	 */
	private void make() {
		if (url == null && uc == null)
			return;
		if (getException() != null)
			return;
		try {
			// lazyMake means getURLConnection opened uc without sending this request setup, so the
			// headers and body must still be written.
			if ((uc == null) || lazyMake) {
				if (uc == null)
					uc = url.openConnection();
				try {
					if (referer != null) {
						int i = referer.indexOf("#");
						if (i != -1) {
							referer = referer.substring(0, i);
						}
						uc.setRequestProperty("Referer", referer);
					}
					// setDoOutput must come before getOutputStream, and the body must be written
					// before getInputStream is called below.
					if (postType != null && postData != null) {
						uc.setDoOutput(true);
						uc.setRequestProperty("Content-type", postType);
						OutputStream ostream = uc.getOutputStream();
						ostream.write(postData);
						ostream.flush();
						ostream.close();
					}
					if (postType != null && postStream != null) {
						uc.setDoOutput(true);
						uc.setRequestProperty("Content-type", postType);
						OutputStream ostream = uc.getOutputStream();
						byte[] buf = new byte[8192];
						boolean done = false;
						int i = 0;
						// Copies postStream in 8192-byte chunks until read returns -1; postStream
						// itself is not closed here.
						while (!done) {
							i = postStream.read(buf);
							if (i != -1) {
								ostream.write(buf, 0, i);
							} else {
								done = true;
							}
						}
						ostream.flush();
						ostream.close();
					}
				} catch (Exception e) {
					// A failure while sending is recorded, but the method still goes on to read
					// the response.
					setException(e);
				}
				// Cleared so that a later make() does not send the headers and body again.
				lazyMake = false;
			}
			// A stream given to the constructor is kept; the connection's stream is fetched only
			// when none was given.
			if (inputStream == null)
				inputStream = uc.getInputStream();
			// A type the caller supplied wins over the server's Content-Type header.
			if (type == null)
				type = uc.getContentType();
			// In case of redirect refresh base url
			url = uc.getURL();
		} catch (Exception e) {
			setException(e);
		}
	}
	
	public void setIframe(boolean iframe) {
		this.iframe = iframe;
	}

	boolean isIframe() {
		return iframe;
	}

	public boolean isFromHistory() {
		return fromHistory;
	}

	void setContentType(String type) {
		this.type = type;
	}

	public void setReferer(String refer) {
		referer = refer;
	}

	/**
	 * A null type defaults to URL-encoded form data.
	 */
	public void setPostData(String postType, byte[] postData) {
		if (postType == null)
			postType = "application/x-www-form-urlencoded";
		this.postType = postType;
		this.postData = postData;
	}

	/**
	 * A null type defaults to multipart form data.
	 */
	public void setPostStream(String postType, InputStream postStream) {
		if (postType == null)
			postType = "multipart/form-data";
		this.postType = postType;
		this.postStream = postStream;
	}

	public byte[] getPostData() {
		return postData;
	}

	/**
	 * Falls back to "content/unknown" when neither the caller nor the connection gives a type, and
	 * stores it so later calls do not try again.
	 */
	public String getContentType() {
		if (type == null)
			make();
		if (type == null)
			type = "content/unknown";
		return type;
	}

	void setURL(URL url) {
		this.url = url;
	}

	/**
	 * url is null only when built from a URLConnection or after a failed parse; make() then takes
	 * it from the connection.
	 */
	public URL getURL() {
		if (url == null)
			make();
		return url;
	}

	/**
	 * Opens without connecting; a null url throws inside the try, so the exception is recorded and
	 * null is returned.
	 */
	public URLConnection getURLConnection() {
		if (uc == null) {
			try {
				uc = url.openConnection();
				lazyMake = true;
			} catch (Exception e) {
				setException(e);
			}
		}
		return uc;
	}

	/**
	 * Can still return null after make(); getException() then holds the cause.
	 */
	public InputStream getInputStream() {
		if (inputStream == null) {
			make();
		}
		return inputStream;
	}

	public String getLocation() {
		if (url != null) {
			return url.toExternalForm();
		}
		return null;
	}

	public void setParams(Hashtable params) {
		this.params = params;
	}

	public Hashtable getParams() {
		return params;
	}

	public void setException(Exception e) {
		this.exceptionObject = e;
	}

	public Exception getException() {
		return exceptionObject;
	}

	public String toString() {
		final StringBuffer sb = new StringBuffer(50);
		sb.append('{');
		boolean first = true;
		if (url != null) {
			sb.append(url.toExternalForm());
			first = false;
		}
		if (type != null) {
			if (first) {
				first = false;
			} else {
				sb.append(' ');
			}
			sb.append("type=").append(type);
		}
		if (exceptionObject != null) {
			if (first) {
				first = false;
			} else {
				sb.append(' ');
			}
			sb.append("excepton=").append(exceptionObject);
		}
		sb.append('}');
		return sb.toString();
	}
}
