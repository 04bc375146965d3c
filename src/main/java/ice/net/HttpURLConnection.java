package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.security.BoxedCode;
import ice.util.security.ProxyException;
import ice.util.security.SecurityKit;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class HttpURLConnection extends java.net.HttpURLConnection implements CacheCallback {
	
	public static final String PRODUCT_NAME = "Birdstep-net/1.0a";
	
	private static final int VERSION_1_0 = 10;
	private static final int VERSION_1_1 = 11;
	/**
	 * 10 stands for HTTP/1.0 and 11 for HTTP/1.1.
	 */
	private static int HTTPVersion = VERSION_1_1;
	
	public static final String VERSION = "v103p16";
	
	private static Hashtable defaultRequestProperties = new Hashtable();

	private static DateFormat RFC1123Date;

	protected static ProxyManager proxyMgr = null;
	protected static CookieManager cookieMgr = null;
	protected static AuthenticationManager authManager = null;
	protected static CacheManager cacheMgr = null;
	protected static ConnectionManager connectionMgr = new ConnectionManager();
	
	protected static boolean followRedirects = true;
	protected static boolean isPersistent = false;

	private static int so_Timeout = 0;
	/**
	 * When true (the default), Nagle's algorithm stays on; when set to
	 * false, proxy sockets are created with TCP_NODELAY.
	 */
	private static boolean enableNagle = true;

	/**
	 * getConnectionManager recreates a connection manager on demand; the other managers stay null
	 * until set again.
	 */
	public static void unload() {
		cacheMgr = null;
		proxyMgr = null;
		cookieMgr = null;
		authManager = null;
		connectionMgr = null;
	}


	/**
	 * Sets the cache manager used to transparently cache documents.
	 * <p>
	 * If this property is not set, documents will be downloaded each time
	 * they are requested. This may lead to undesirable network traffic.
	 * <p>
	 * @param c The CacheManager to use
	 */
	public static void setCacheManager(CacheManager c) {
		cacheMgr = c;
	}
	
	/**
	 * Sets the connection manager used to make connections to servers on the Internet.
	 * @param mgr The connection manager to use 
	 */
	public static void setConnectionManager(ConnectionManager mgr) {
		connectionMgr = mgr;
	}

	/**
	 * Returns the current connection manager used to make connections to servers on the Internet.
	 * @return The current connection manager used to make connections to servers on the Internet
	 */
	public static ConnectionManager getConnectionManager() {
		if (connectionMgr == null) {
			connectionMgr = new ConnectionManager();
		}
		return connectionMgr;
	}
	
	/**
	 * @return Returns the current CacheManager.
	 */
	public static CacheManager getCacheManager() {
		return cacheMgr;
	}
	
	/**
	 * Sets the authentication manager used to authenticate to servers.
	 *
	 * @param mgr The AuthenticationManager to use
	 */

	public static void setAuthenticationManager(AuthenticationManager mgr) {
		authManager = mgr;
	}

	public static AuthenticationManager getAuthenticationManager() {
		return authManager;
	}
	
	/**
	 * Sets the cookie manager used to retrieve and store cookies.
	 * @param mgr The CookieManager to use.
	 */
	public static void setCookieManager(CookieManager mgr) {
		cookieMgr = mgr;
	}

	/**
	 * @return The current instance of the CookieManager.
	 */
	public static CookieManager getCookieManager() {
		return cookieMgr;
	}

	/**
	 * Removes the current cookie manager.
	 */
	public static void removeCookieManager() {
		setCookieManager(null);
	}


	protected String host;
	protected int port;
	
	protected boolean wasPosted;

	//Since URLConnection.output is private and non static, the
	//following must be used
	private ByteArrayOutputStream cachedOutput;
	/**
	 * Parallel to headerValues: index i holds the lower-cased name of value i.
	 */
	private Vector headerValues;
	private Vector headerKeys;
	private Hashtable requestProperties;

	protected Proxy currentProxy;

	private boolean endHeaders;
	private boolean returnedError;
	private int responseMajorHttpVersion;
	private int responseMinorHttpVersion;
	private Connection conn;
	private InputStream inputStream;
	private boolean done;
	private boolean badreq;
	private Vector fallbackURLs;
	private boolean multipleURLS;

	private boolean pendingProxyAuth;
	CachedObject theCachedObject;
	private IOException pendingException;
	boolean hasHeader;
	int statuslineIndex;

	/**
	 * Gets the current status of the connection.
	 *
	 * @return True if connected, False otherwise.
	 */
	public boolean isConnected() {
		return connected;
	}

	private final void fixAddress(URL url) {
		String protocol = "http://";
		String tempString = url.toString();
		URL fallbackUrl = null;
		int position = tempString.lastIndexOf(protocol);
		int query = tempString.indexOf("?");
		if (!(position <= 0 || query != -1)) {
			multipleURLS = true;
			if (fallbackURLs == null) {
				fallbackURLs = new Vector();
			} else {
				fallbackURLs.removeAllElements();
			}
			int oldPosition = 0;
			while (!(position == -1)) {
				position = tempString.indexOf(protocol, oldPosition + 1);
				if (position == -1) {
					try {
						fallbackUrl = new URL(tempString.substring(oldPosition, tempString.length()));
						fallbackURLs.addElement(fallbackUrl);
						fallbackURLs.addElement(new URL(tempString));
					} catch (Exception e) {
						;
					}
				} else {
					try {
						if (oldPosition != position) {
							fallbackUrl = new URL(tempString.substring(oldPosition, position));
							fallbackURLs.addElement(removeAnchor(fallbackUrl));
						}
					} catch (Exception e) {
						;
					}
				}
				oldPosition = position;
			}
			url = (URL) fallbackURLs.elementAt(fallbackURLs.size() - 1);
			fallbackURLs.removeElementAt(fallbackURLs.size() - 1);
			this.url = url;
		} else {
			this.url = removeAnchor(this.url);
		}
	}
	// Anchors are kept; the URL is returned unchanged
	private final URL removeAnchor(URL oldUrl) {
		return oldUrl;
	}
	
	/**
	 * Gets the current content type of the document being downloaded /requested.
	 */
	public String getContentType() {
		// A connect failure is kept in pendingException and null returned.
		try {
			if (!connected) {
				getInputStream();//Connect!
			}
		} catch (IOException e) {
			pendingException = e;
			return null;
		}
		int i = headerKeys.indexOf("content-type");
		if (i == -1) {
			return null; //Not found
		}
		return (String) headerValues.elementAt(i);
	}
	
	/**
	 * The run bodies below declare no checked exceptions, so they wrap IOException in the
	 * unchecked ProxyException and this unwraps it. The cast holds only while ProxyException
	 * carries IOExceptions alone.
	 */
	private static final Object runAsTrustedForProxy(BoxedCode toRun) throws IOException {
		try {
			return SecurityKit.doPrivileged(toRun);
		} catch (ProxyException e) {
			throw (IOException) e.getTarget();
		}
	}

	/**
	 * The security check uses the target URL's host and port even when a proxy is configured.
	 */
	public void connect() throws IOException {
		if (connected) {
			return;
		}
		SecurityManager security = System.getSecurityManager();
		if (security != null) {
			security.checkConnect(url.getHost(), url.getPort());
		}
		connected = true;
		if (multipleURLS) {
			boolean valid = false;
			InetAddress ia = null;
			// A host that fails to resolve is replaced by the next fallback URL, which is removed
			// from the list; when none remain, the UnknownHostException reaches the caller.
			while (!valid) {
				try {
					ia = getConnectionManager().getByName(host);
					valid = true;
				} catch (UnknownHostException uhe) {
					if (Debug.ex) {
						Debug.ex(uhe);
					}
					if (fallbackURLs != null && fallbackURLs.size() > 0) {
						url = (URL) fallbackURLs.elementAt(0);
						host = url.getHost();
						fallbackURLs.removeElementAt(0);
					} else {
						//Re-throw the exception to the caller
						throw uhe;
					}
				}
			}
			conn = getConnectionManager().getConnection(this, url, ia, port);
		} else {
			ConnectionManager connectionMgr = getConnectionManager();
			final InetAddress addr;
			// With a proxy the lookup runs under SecurityKit.doPrivileged.
			if (usingProxy()) {
				addr = (InetAddress) runAsTrustedForProxy(new BoxedCode() {
					public final Object run() {
						try {
							return connectionMgr.getByName(host);
						} catch (IOException ioe) {
							throw new ProxyException(ioe);
						}
					}
				});
			} else {
				addr = connectionMgr.getByName(host);
			}
			conn = connectionMgr.getConnection(this, url, addr, port);
		}
	}

	protected Socket createSocket(final InetAddress dest, final int port) throws IOException {
		return internal_createSocket(dest, port);
	}

	/**
	 * Only proxy sockets get so_Timeout and the Nagle setting; direct sockets come back as the
	 * connection manager made them.
	 */
	protected Socket internal_createSocket(final InetAddress dest, final int port) throws IOException {
		if (!usingProxy()) {
			return getConnectionManager().createSocket(dest, port);
		} else {
			final Socket s =
				(Socket) runAsTrustedForProxy(new BoxedCode() {
					public final Object run() {
						try {
							return getConnectionManager().createSocket(dest, port);
						} catch (IOException ioe) {
							throw new ProxyException(ioe);
						}
					}
				});
			s.setSoTimeout(so_Timeout);
			s.setTcpNoDelay(!enableNagle);
			return s;
		}
	}

	/**
	 * 443 for https, 80 for every other protocol.
	 */
	protected int getDefaultPort() {
		if (url.getProtocol().equals("https")) {
			return 443;
		} else {
			return 80;
		}
	}

	/**
	 * Closes this URLConnection.
	 */
	public void disconnect() {
		// inputStream is cleared so getInputStream cannot hand back a closed stream. If closing
		// fails, the error is logged and connected stays true.
		try {
			if (conn != null) {
				conn.disconnect();
			}
			if (inputStream != null) { //We may have closed the input stream!
				inputStream.close();
				inputStream = null;
			}
			connected = false;
		} catch (IOException e) {
			if (Debug.ex) {
				Debug.ex(e);
			}
		}
	}



	/**
	 * Applies cookies and credentials, connects and follows redirects and
	 * authentication challenges until a document is obtained.
	 */
	public InputStream getInputStream() throws IOException {
		// A failure stored by getContentType is rethrown here instead of connecting again.
		if (pendingException != null) {
			throw pendingException;
		}
		Authentication a = null;
		int redirectCount = 0;
		//Break point in the loop ... to return the document
		boolean breakPoint = false;
		int badreqCount = 0;
	
		if (inputStream != null) {
			return inputStream;
		}
	
		if (!doInput) {
			throw new ProtocolException("Cannot read from URLConnection if doInput=false (call setDoInput(true))");
		}
	
		// Each pass rebuilds the request for the current url. The loop ends when there is no
		// redirect or authentication retry to follow; a fresh cache hit or a 304 returns from
		// inside it.
		while (!breakPoint) {
	
			CookieManager mgr = getCookieManager();
			if (mgr != null) {
				try {
					mgr.applyAllCookies(url, this);
				} catch (Throwable e) {
					;
				}
			}

			AuthenticationManager am = getAuthenticationManager();
			if (am != null) {

				// Credentials are looked up only while a is null, so one extracted from a 401/407
				// challenge at the end of a pass is the one sent on the next pass.
				if (a == null) {
					a = am.applyAuthentication(url, this);
					if (a != null) {
						a.giveUp();
					}
				}

				if (a != null) {
					// setRequestProperty throws once connected, so the connection is dropped
					// before the header is replaced.
					if (connected) {
						disconnect();
					}
					setRequestProperty("Authorization", a.getAuthString());
				}
			}
			/*end authentication check*/
			Authentication pa = null;
			if (currentProxy != null) {
				pa = currentProxy.getProxyAuthentication();
				if (pa != null) {
					// as above: getOutputStream may have connected already
					if (connected) {
						disconnect();
					}
					setRequestProperty("Proxy-Authorization", pa.getAuthString());
					pendingProxyAuth = true;
				}
			}
	
			//Check cache
			InputStream cachedStream = cacheProcessing();
			if (cachedStream != null) {
				return cachedStream;
			}
			connect();
	
			if (conn != null) {
				inputStream = conn.getInputStream(this);
			}
	
			// postCacheProcessing expects theCachedObject set by cacheProcessing on this pass; without
			// one (the caller asked with its own If-Modified-Since) the 304 reply is handed back as is.
			if (responseCode == HTTP_NOT_MODIFIED && theCachedObject != null) { //Not modified! Use cached.
				return postCacheProcessing();
			}
	
			//Check for nasty responses - we do not output these.
			//403 is forbidden
			if (responseCode == HTTP_FORBIDDEN) {
				boolean isHtml = false;
				int contentTypeIndex = headerKeys.indexOf("content-type");
				if (contentTypeIndex != -1) { //Any content type specified?
					String ct = (String) headerValues.elementAt(contentTypeIndex);
					if (ct != null && ct.toLowerCase().startsWith("text/html")) {
						isHtml = true;
					}
				}
				if (isHtml == false) {
					throw new ForbiddenException("Server refuses to serve document");
				}
			}
			//404 is NOT FOUND
			if (responseCode == HTTP_NOT_FOUND) {
				boolean isHtml = false;
				int contentTypeIndex = headerKeys.indexOf("content-type");
				if (contentTypeIndex != -1) { //Any content type specified?
					String ct = (String) headerValues.elementAt(contentTypeIndex);
					if (ct != null && ct.toLowerCase().startsWith("text/html")) {
						isHtml = true;
					}
				}
				if (isHtml == false) {
					throw new URLNotFoundException("Document not found on server");
				}
			}
	
			int responseClass = responseCode / 100;
			if (multipleURLS) {
				// With fallback URLs, any reply other than 200, 3xx or 400 moves to the next
				// fallback: proxy, host and port are recomputed for it, the connection is
				// dropped and the next pass requests it.
				if (responseCode != HTTP_OK && responseClass != 3 && responseCode != HTTP_BAD_REQUEST) {
					if (fallbackURLs.size() > 0) {
						//do a proxy check
						url = (URL) fallbackURLs.elementAt(0);
						fallbackURLs.removeElementAt(0);
						headerKeys.removeAllElements();
						headerValues.removeAllElements();
						ProxyManager proxyManager = getProxyManager();
						if (proxyManager != null) {
							currentProxy = proxyManager.whatProxy(url.getHost());
						}
						if (currentProxy == null) {
							host = url.getHost();
							port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
						} else {
							host = currentProxy.getHost();
							port = currentProxy.getPort();
						}
						if (port == -1) {
							port = 80;
						}
						disconnect();
						continue;
					}
				}
			}
	
			// Proxy credentials become confirmed once a request using them succeeds.
			if (responseCode == HTTP_OK) {
				if (pendingProxyAuth) {
					pendingProxyAuth = false;
					pa.setConfirmed(true);
				}
			}
	
			//Process any cookies that may apply -remember what was set with setRequestProperty.
			CookieManager cmgr = getCookieManager();
			if (cmgr != null) { //Only if there is a cookie manager
				cmgr.extractAllCookies(url, this);
			}
	
			int response = responseCode;
			// At most five 400 replies per call set badreq, clear the parsed headers, drop the
			// connection and send the request again; the sixth is handed back.
			if (response == HTTP_BAD_REQUEST && badreqCount < 5) {
				badreq = true;
				badreqCount++;
				headerKeys.removeAllElements();
				headerValues.removeAllElements();
				disconnect();
				continue;
			}
	
			//Check for refresh
			String refresh = getHeaderField("refresh");
			if (refresh != null) {
				boolean invalid = true;
				try {
					int refreshValue = Integer.parseInt(refresh);
					if (refreshValue > 0) {
						invalid = false;
					}
				} catch (NumberFormatException nfe) {
					;
	
				}
	
				if (invalid) { //Immediate or unparsable refresh is treated as a redirect
					int index = refresh.indexOf('=');
					String url = refresh.substring(index + 1);
					parseHeaderLine("Location:" + url);
					response = HTTP_MOVED_PERM; //Shift status code to 301 so as it may be processed
				}
			}
	
			boolean isRedirect =
				(response >= HTTP_MULT_CHOICE) && (response <= HTTP_USE_PROXY) && (response != HTTP_NOT_MODIFIED) && (followRedirects);
	
			if (isRedirect) {
				String newLocation = getHeaderField("Location");
				// At most ten redirects are followed per call; a missing Location ends the loop.
				if (newLocation != null && redirectCount < 10) {
					boolean error = false;
					URL previousUrl = url;
					try {
						try {
							if (newLocation.indexOf(" ") != -1) {
								newLocation = encode(newLocation);
							}
							url = new URL(getURL(), newLocation);
						} catch (MalformedURLException e) {
							// see if newLocation will form a valid URL with old path
							try {
								String currLct = url.toString();
								currLct = currLct.substring(0, currLct.indexOf("?"));
								String temp = currLct.substring(0, currLct.lastIndexOf("/") + 1);
								url = new URL(temp + newLocation);
							} catch (Exception ex2) {
								throw e;
							}
						}
						ProxyManager proxyManager = getProxyManager();
						if (proxyManager != null) {
							currentProxy = proxyManager.whatProxy(url.getHost());
						}
						if (currentProxy == null) {
							host = url.getHost();
							port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
	
							if (url.getPort() == -1 && "http".equals(url.getProtocol()) && port == 443) {
								port = 80;
							}
						} else {
							host = currentProxy.getHost();
							port = currentProxy.getPort();
						}
						if (port == -1) {
							port = 80;
						}
	
						headerKeys.removeAllElements();
						headerValues.removeAllElements();
	
						disconnect();
						// Proxy credentials go only to the proxy of the next pass, which sets them again.
						requestProperties.remove("proxy-authorization");
						pendingProxyAuth = false;
						// Authorization is dropped when scheme, host or effective port change, and
						// a is cleared so the next pass looks up credentials for the new URL.
						if (!sameOrigin(previousUrl, url)) {
							//Credentials belong to the original server only
							requestProperties.remove("authorization");
							requestProperties.remove("Authorization");
							a = null;
						}
						boolean movedPermanently = (response == HTTP_MOVED_PERM);
						boolean movedTemporarily = (response == HTTP_MOVED_TEMP);
						if (movedPermanently | movedTemporarily || response == HTTP_SEE_OTHER) { //301, 302 and 303 are followed with GET and no body
							cachedOutput = null;
							wasPosted = false;
							method = "GET";
							// Properties from setRequestProperty are lower-case, but
							// writeHTTPRequest stores "Content-length" and "Content-type" with
							// capitals, so every spelling is removed.
							requestProperties.remove("content-length");
							requestProperties.remove("Content-Length");
							requestProperties.remove("Content-length");
							requestProperties.remove("content-type");
							requestProperties.remove("Content-Type");
							requestProperties.remove("Content-type");
							requestProperties.remove("Cookie");
							requestProperties.remove("cookie");
	
						}
						//Check to avoid infinite looping.
						redirectCount++;
					} catch (MalformedURLException e) {
						error = true;
					}
					if (error) {
						breakPoint = true;
					}
				} else { //Redirect count exceeded or location invalid
					breakPoint = true;
				}
			} else { //No redirect
				breakPoint = true;
			}
	
			// The rejected credential is discarded and a new one built from the challenge. For 407
			// it is attached to the proxy as unconfirmed. The loop repeats with cleared headers
			// until giveUp reports true.
			if (response == HTTP_UNAUTHORIZED || response == HTTP_PROXY_AUTH) {
				//401 is Unauthorized, 407 is Proxy Authorization Required
				AuthenticationManager authMgr = getAuthenticationManager();
				if (authMgr != null) {
					authMgr.removeBadAuthentication(a); //Remove from repository if saved
					a =
						authMgr.extractAuthentication(this.url,
							this);
					if (response == HTTP_PROXY_AUTH) {
						if (currentProxy != null) {
							currentProxy.setProxyAuthentication(a);
							a.setConfirmed(false);
						}
					}
					// Enquire if we should keep on asking for tries or give up.
					if (!a.giveUp()) {
						breakPoint = false;
						headerKeys.removeAllElements();
						headerValues.removeAllElements();
						disconnect();
					} else {
						breakPoint = true;
						authMgr.removeAuthentication(a);
					}
	
				}
			} else if (a != null) {
				//The credentials were accepted, remember them
				am.acknowledgeAuthentication(a);
			}
	
		}
		return inputStream;
	}

	private static boolean sameOrigin(URL a, URL b) {
		if (a == null || b == null) {
			return false;
		}
		int portA = (a.getPort() < 0) ? a.getDefaultPort() : a.getPort();
		int portB = (b.getPort() < 0) ? b.getDefaultPort() : b.getPort();
		return a.getProtocol().equalsIgnoreCase(b.getProtocol())
			&& a.getHost().equalsIgnoreCase(b.getHost())
			&& portA == portB;
	}

	/**
	 * Returns a stream only for a fresh cache entry; otherwise null, so the caller goes to the
	 * network.
	 */
	private final InputStream cacheProcessing() {
		InputStream cachedStream = null;
		CacheManager cacheManager = getCacheManager();
		if (cacheManager != null) {
			theCachedObject = cacheManager.getCachedObject(url, this);
			if (theCachedObject != null) {
				if (theCachedObject.isFresh()) { //Cache still valid
					cachedStream = new ByteArrayInputStream(theCachedObject.data);
					//Copy retrieved headers over to local buffers
					for (int i = 0; i < theCachedObject.headerKeys.length; i++) {
						parseHeaderLine(new String(theCachedObject.headerKeys[i] + ':' + theCachedObject.headers[i]));
					}
					//Status codes have special header keys so we need to set it
					this.responseCode = HTTP_OK;
					this.responseMessage = "OK";
	
					return cachedStream;
				} else { //We need to check if the current document can be cached.
					//Check etags
					String eTag = theCachedObject.findHeader("etag");
					if (eTag != null) {
						//Found etag so add a request property
						setRequestProperty("If-None-Match", eTag);
	
					} else {
						//No etag added so check if modified if such a header exists
						String modDate = theCachedObject.findHeader("Last-modified");
						//Check if the caching process did not extract it correctly.
						if (modDate == null) {
							modDate = new String("");
						}
						setRequestProperty("If-Modified-Since", modDate);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Called on 304. Refreshes the received and last-modified times of the cached entry and serves
	 * its stored body as 200 OK.
	 */
	private final InputStream postCacheProcessing() {
		//Copy retrieved headers over to local buffers
		theCachedObject.setRecieved(System.currentTimeMillis());
		Date lastModified = Util.parseDate(getHeaderField("Last-Modified"));
		if (lastModified != null) theCachedObject.setLastModified(lastModified.getTime());
		InputStream cachedStream = new ByteArrayInputStream(theCachedObject.data);

		for (int i = 0; i < theCachedObject.headerKeys.length; i++) {
			parseHeaderLine(new String(theCachedObject.headerKeys[i] + ':' + theCachedObject.headers[i]));
		}
		this.responseCode = HTTP_OK;
		this.responseMessage = "OK";
		return cachedStream;
	}

	/**
	 * The body is buffered in memory and sent only by writeHTTPRequest together with the headers.
	 * Switches the method to POST and must come before getInputStream.
	 */
	public OutputStream getOutputStream() throws IOException {
		if (!doOutput) {
			throw new ProtocolException("cannot write to a URLConnection if doOutput=false - call setDoOutput(true)");
		}
		this.method = "POST";
		if (inputStream != null) {
			throw new ProtocolException("Cannot write output after reading input.");
		}
		connect();

		if (cachedOutput == null) {
			cachedOutput = new ByteArrayOutputStream();
		}
		wasPosted = true;
		return cachedOutput;
	}

	public InputStream getErrorStream() {
		if (endHeaders && connected) {
			if (returnedError) {

				return inputStream;
			}
		}
		return null;
	}

	/**
	 * Sets a HTTP header with the given value
	 * @param key The name of the HTTP Header to set
	 * @param value The Value of the HTTP Header
	 * @see #getRequestProperty
	 */
	public void setRequestProperty(String key, String value) {
		// Keys are stored lower-case; changing headers after connecting throws IllegalAccessError.
		if (connected) {
			throw new IllegalAccessError("Already connected");
		}
		requestProperties.put(key.toLowerCase(), value);
	}

	/**
	 * Sets a HTTP header with the date as value
	 * @param key The name of the HTTP Header to set
	 * @param dt The Date to set the header to
	 * @see #getRequestProperty
	 */
	public void setRequestProperty(String key, Date dt) {
		// Dates use the RFC 1123 format fixed to US English and GMT.
		if (connected) {
			throw new IllegalAccessError("Already connected");
		}
		requestProperties.put(key.toLowerCase(), RFC1123Date.format(dt));
	}

	/**
	 * Gets the value of a HTTP Header specified in the parameter.
	 * @return The value of the specified request property, or <code>null</code> if no value has been set.
	 * @see #setRequestProperty
	 */
	public String getRequestProperty(String key) {
		return (String) requestProperties.get(key.toLowerCase());
	}

	/**
	 * Sets the default value for all the HTTP request headers. (statically).
	 * @see #setRequestProperty
	 */
	public static void setDefaultRequestProperty(String key, String value) {
		defaultRequestProperties.put(key.toLowerCase(), value);
	}

	/**
	 * Gets the default value for all the HTTP request headers. (statically)
	 * @see #setRequestProperty
	 */
	public static String getDefaultRequestProperty(String key) {
		return (String) defaultRequestProperties.get(key.toLowerCase());
	}

	public void setIfModifiedSince(long l) {
		if (connected) {
			throw new IllegalAccessError("Already connected");
		}
		ifModifiedSince = l;
		setRequestProperty("if-modified-since", RFC1123Date.format(new Date(ifModifiedSince)));
	}

	/**
	 * Gets a HTTP(S) Header field of a specific key
	 * @return The field of the specified key, <code>null</code> if the field doesnt exist.
	 */
	public String getHeaderField(String key) {
		// Connects on demand; a failure yields null here and is rethrown by getInputStream.
		if (!connected) {
			try {
				connect();
			} catch (IOException e) {
				pendingException = e;
			}
		}
		int i = headerKeys.indexOf(key.toLowerCase());
		if (i > -1) {
			return (String) headerValues.elementAt(i);
		}
		return null;
	}

	/**
	 * Get the number of HTTP headers
	 * @return The number of HTTP Header Fields returned by the server
	 */
	public int getHeaderCount() {
		return headerKeys.size();
	}

	/**
	 * Gets the value of a returned header field, indexed by the parameter
	 * @param field The index of the field
	 * @return The value of the specified field, or <code>null</code> if the index is invalid.
	 */
	public String getHeaderField(int field) {
		if (field >= headerValues.size()) {
			return null;
		}
		return (String) headerValues.elementAt(field);
	}

	/**
	 * Gets the key of the header field, indexed by the parameter
	 * @param field The index of the field
	 * @return The key of the specified field, or <code>null</code> if the index specified, is invalid.
	 */
	public String getHeaderFieldKey(int field) {
		if (field >= headerKeys.size()) {
			return null;
		}
		return (String) headerKeys.elementAt(field);
	}

	/**
	 * Sets if this connection will follow 30X redirects. By default it is true.
	 * @param b <code>True</code>, enables redirects, <code>False</code> disables redirects.
	 */
	public static void setFollowRedirects(boolean b) {
		SecurityManager sec = System.getSecurityManager();
		if (sec != null) {
			sec.checkSetFactory();
		}
		followRedirects = b;
	}

	/**
	 * Gets the current setting of the redirect handler for this connection
	 * @return <code>True</code> if redirects are enabled, <code>False</code> if they are disabled.
	 */
	public static boolean getFollowRedirects() {
		return followRedirects;
	}

	void writeHTTPRequest(OutputStream os) throws IOException {
		boolean proxyTunneling = false;
		if (currentProxy != null) {
			proxyTunneling = currentProxy.isTunneling();
		}
		StringBuffer initialLine = new StringBuffer();

		//Write the first line of the data
		if (currentProxy != null && !proxyTunneling) {
			//If we are using a proxy which is NOT in tunneling mode
			String newUrl = url.toString();
			if (newUrl.indexOf(" ") != -1) {
				newUrl = encode(newUrl);
			}

			if (HTTPVersion == VERSION_1_0) {
				initialLine.append(method + ' ' + newUrl + " HTTP/1.0\r\n");
			} else {
				initialLine.append(method + ' ' + newUrl + " HTTP/1.1\r\n");
			}
		} else {
			//No proxy, or a proxy in tunneling mode
			String file = url.getFile();
			// An empty path becomes "/" and url itself is updated to match.
			if ("".equals(file)) {
				file = "/";
				try {
					url = new URL(url, file);
				} catch (MalformedURLException e) {
					;
				}
			} else {
				if (file.indexOf(" ") != -1) {
					file = encode(file);
				}
			}
			// https requests are always sent as HTTP/1.0 here.
			if (HTTPVersion == VERSION_1_0 || url.getProtocol().equals("https")) {
				initialLine.append(method + ' ' + file + " HTTP/1.0\r\n");
			} else {
				initialLine.append(method + ' ' + file + " HTTP/1.1\r\n");
			}
		}

		// The port appears in Host only when given explicitly and not 80, e.g. "Host: h:8080"; an
		// explicit 443 is written too.
		if (url.getPort() != 80 && url.getPort() >= 0) {
			initialLine.append("Host: " + url.getHost() + ':' + (url.getPort() < 0 ? getDefaultPort() : url.getPort()) + "\r\n");
		} else {
			initialLine.append("Host: " + url.getHost() + "\r\n");
		}

		//First prepare the body, set headers if necessary.
		byte[] body = null;

		// Content-length comes from the buffered body and is rewritten on every call. A type is
		// guessed from the bytes only if neither "content-type" nor "Content-type" is set.
		if (cachedOutput != null) {
			body = cachedOutput.toByteArray();

			//Do it unconditionally - it may be corrected later
			requestProperties.put("Content-length", new String() + body.length);

			if (requestProperties.get("content-type") == null && requestProperties.get("Content-type") == null) { //Don't change
				String guessedContentType =
					URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(body));
				if (guessedContentType != null) {
					requestProperties.put("Content-type", guessedContentType);
				}
			}
		}
		//Update for persistent connections here
		//Optional condition would be (http1.1 && socket connected && socket keep alive true)

		if (HTTPVersion != VERSION_1_0 && isPersistent == false) {
			requestProperties.put("Connection", "Close");
		}

		if (url.getProtocol().equals("https")) {
			//An SSL tunnel is on!.
			//Hence, the connection is not persistent.
			requestProperties.put("Connection", "Close");
		}

		if (isPersistent && !url.getProtocol().equals("https")) {
			if (currentProxy != null) {
				requestProperties.put("Proxy-Connection", "Keep-Alive");
			} else {
				requestProperties.put("Connection", "Keep-Alive");
			}
		}

		requestProperties.put("Accept", "*/*");

		// Names are written as stored, so most go out lower-case and only "cookie" is
		// re-capitalized. Hashtable order is unspecified, so header order varies.
		Enumeration enumeration = requestProperties.keys();
		while (enumeration.hasMoreElements()) {
			String key = (String) enumeration.nextElement();
			String value = (String) requestProperties.get(key);
			if (key.equals("cookie")) {
				initialLine.append("Cookie: " + value + "\r\n");
			} else {
				initialLine.append(key + ": " + value + "\r\n");
			}

		}

		initialLine.append("\r\n");

		//Time to contruct the request from parts
		byte[] request = initialLine.toString().getBytes();
		
		// Headers and body go out in a single write.
		if (cachedOutput != null) {
			//Headers are in header, body is in body - it only needs to be combined
			byte[] header = initialLine.toString().getBytes();
			request = new byte[header.length + body.length];
			System.arraycopy(header, 0, request, 0, header.length);
			System.arraycopy(body, 0, request, header.length, body.length);
		}

		//All done, flush the result through to the remote server
		os.write(request, 0, request.length);
	}

	public boolean usingProxy() {
		boolean result = false;
		if (currentProxy != null) {
			result = true;
		}
		return result;
	}

	public void setProxy(Proxy proxy) {
		if (connected) {
			throw new IllegalAccessError("Already connected");
		}
		this.currentProxy = proxy;
		if (currentProxy == null) {
			host = url.getHost();
			port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
		} else {
			host = currentProxy.getHost();
			port = currentProxy.getPort();
		}
	}

	public Proxy getProxy() {
		return this.currentProxy;
	}

	public static ProxyManager getProxyManager() {
		return proxyMgr;
	}

	public static void setProxyManager(ProxyManager mgr) {
		proxyMgr = mgr;
	}

	public boolean wasPosted() {
		return wasPosted;
	}

	/**
	 * Parses e.g. "HTTP/1.1 404 Not Found" into major 1, minor 1, code 404 and message "Not
	 * Found", and sets returnedError. Version digits are read until the first non-digit, which
	 * must be '.' and then ' '.
	 */
	void parseStatusLine(String line) throws ProtocolException {
		if (!line.startsWith("HTTP/")) {
			//Corrupted reply
			throw new ProtocolException("Wrong status line: http version missing");
		}

		char currChar = 0;
		int index = 5;

		//Get http version major
		int majorVersion = 0;
		do {
			currChar = line.charAt(index++);
			if (Character.isDigit(currChar)) {
				majorVersion = majorVersion * 10 + Integer.parseInt(new Character(currChar).toString());
			}
		} while (Character.isDigit(currChar));

		responseMajorHttpVersion = majorVersion;

		//Next should be a '.'
		if (currChar != '.') {
			throw new ProtocolException("Wrong status line: wrong http version");
		}

		//Get http version minor
		int minorVersion = 0;
		do {
			currChar = line.charAt(index++);
			if (Character.isDigit(currChar)) {
				minorVersion = minorVersion * 10 + Integer.parseInt(new Character(currChar).toString());
			}
		} while (Character.isDigit(currChar));

		responseMinorHttpVersion = minorVersion;

		//Next should be a " " (space)
		if (currChar != ' ') {
			throw new ProtocolException("Wrong status line: wrong http version");
		}

		//OK, we can get to the reply status code

		this.responseCode = 0;
		try {
			// Exactly three characters form the code, and a non-digit among them becomes a
			// ProtocolException. After the first digit responseCode holds that digit alone, so 4
			// or 5 marks a 4xx or 5xx reply.
			for (int i = 0; i < 3; i++) {
				currChar = line.charAt(index++);
				responseCode = responseCode * 10 + Integer.parseInt(new Character(currChar).toString());
				if (i == 0 && (responseCode == 4 || responseCode == 5)) {
					//Any 4xx or 5xx reply is an error
					returnedError = true;
				}
			}
		} catch (NumberFormatException nfe) {
			throw new ProtocolException("Wrong status line: wrong status code");
		}

		//OK. Only the "boring" part now...
		if (line.length() > index + 1) {
			//Next should be a " " (space)
			currChar = line.charAt(index++);
			if (currChar != ' ') {
				throw new ProtocolException("Wrong status line: wrong status code");
			}
		}
	
		this.responseMessage = line.substring(index, line.length()).trim();
	
		/*
		 * Replace status line in headers storage with the complete status line
		 */
		if (hasHeader && headerKeys.size() > 0) {
			headerValues.setElementAt(line, statuslineIndex);
		} else {
			String slHeader = "statusline";
			headerKeys.addElement(slHeader);
			headerValues.addElement(line);
			hasHeader = true;
			statuslineIndex = headerKeys.indexOf(slHeader);
		}
	}

	public boolean parseHeaderLine(String line) {
		int indexOfColon = line.indexOf(":");
		if (indexOfColon > 0) {
			//Its not true that these two strings will not be empty here
			boolean isValid =
				checkHeaderValidity(line.substring(0, indexOfColon).trim().toLowerCase(), line.substring(indexOfColon + 1).trim());
			if (isValid) {
				headerKeys.addElement(line.substring(0, indexOfColon).trim().toLowerCase());
				headerValues.addElement(line.substring(indexOfColon + 1).trim());
			}

			//Had a ":" so valid
			return true;
		} else {
			//Invalid header - just ignore it ...
			return false;
		}
	}

	/**
	 * Keeps at most one content-type. A repeated one overwrites the stored value in place, and an
	 * empty first one is stored as "unknown/unknown". In both cases the caller must not append, so
	 * false is returned.
	 */
	private final boolean checkHeaderValidity(String header, String value) {
		boolean isValid = true;

		//check if content type - multiple content types not allowed
		if ("content-type".equalsIgnoreCase(header)
			&& headerKeys.indexOf("content-type") != -1) {
			isValid = false;
				int i = headerKeys.indexOf("content-type");
				String contentType = getHeaderField("content-type");
				int j = headerValues.indexOf(contentType);
				headerKeys.setElementAt(header, i);
				headerValues.setElementAt(value, j);
		} else if ("".equals(value) && "content-type".equalsIgnoreCase(header)) {
				//really should default and assume that content type is unknown/unknown
				isValid = false;
				headerKeys.addElement("content-type");
				headerValues.addElement("unknown/unknown");			
		}
		return isValid;
	}

	/**
	 * Does nothing without a cookie manager, and an unparsable cookie is dropped.
	 */
	public static void hidden_addCookie(URL url, String header) {
		CookieManager mgr = getCookieManager();
		if (mgr != null) {
			Cookie c = Cookie.parseFromString(url, header);
			if (Debug.trace) {
				Debug.trace("Cookie(" + url + ")=" + c);
			}
			//Will only do something if the cookie is OK
			if (c != null) {
				//Just add it :-)
				mgr.addCookie(c);
			}
		}
	}

	// Replaces spaces with %20
	private static final String encode(String urlString) {
		// Only spaces are encoded: "a b" becomes "a%20b".
		int len = urlString.length();
		StringBuffer theCode = new StringBuffer();
		for (int i = 0; i < len; i++) {
			char currChar = urlString.charAt(i);
			if (currChar == ' ') {
				theCode.append("%20");
			} else {
				theCode.append(currChar);
			}
		}
		return theCode.toString();
	}

	/**
	 * Resets per-connection state. The constructor calls it before fixAddress, which then fills
	 * fallbackURLs and multipleURLS.
	 */
	private final void initState() {
		wasPosted = false;
		headerValues = new Vector();
		headerKeys = new Vector();

		requestProperties = new Hashtable();

		done = false;
		badreq = false;
		fallbackURLs = null;
		multipleURLS = false;
		//A proxy authentication is still pending
		pendingProxyAuth = false;
		//The characteristics of the cached item
		theCachedObject = null;
		pendingException = null;
		hasHeader = false;
		statuslineIndex = -1;
	}

	public HttpURLConnection(URL url1) {
		super(url1);
		initState();

		String agent = Defs.sysProperty("ice.browser.http.agent");

		if (agent == null) {
			agent = Defs.sysProperty("http.agent", PRODUCT_NAME);
		}
		// User-Agent goes into the static defaults, so it applies to every connection created
		// afterwards.
		defaultRequestProperties.put("User-Agent", agent);
		fixAddress(url);

		//Clone from default list
		requestProperties = (Hashtable) defaultRequestProperties.clone();
		ProxyManager mgr = getProxyManager();
		if (mgr != null) {
			currentProxy = mgr.whatProxy(url.getHost());
		}
		if (currentProxy == null) {
			host = url.getHost();
			port = (url.getPort() < 0) ? getDefaultPort() : url.getPort();
		} else {
			host = currentProxy.getHost();
			port = currentProxy.getPort();
		}
	}

	static {
		if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
			System.out.println("ICEhttp " + VERSION);
			System.out.println("(c) Example Software, Inc.");
		}

		RFC1123Date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", new Locale("en", "US"));
		RFC1123Date.setTimeZone(TimeZone.getTimeZone("GMT"));

		String httpVersion = Defs.sysProperty("ice.net.httpVersion");
		
		// Values other than "1.0" and "1.1" keep HTTP/1.1.
		if (httpVersion != null) {
			if (httpVersion.equals("1.0")) {
				HTTPVersion = VERSION_1_0;
			} else if (httpVersion.equals("1.1")) {
				HTTPVersion = VERSION_1_1;
			}
		}

		isPersistent = getConnectionManager().getPersistent();
		// so_Timeout is in milliseconds, and 0 means reads never time out.
		so_Timeout = Defs.sysPropertyInt("ice.net.so_timeout", so_Timeout);
		enableNagle = Defs.sysPropertyBoolean("ice.net.enablenagle", true);
	}
}
