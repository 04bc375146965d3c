package ice.net;

import java.io.Serializable;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * A HTTP Cookie. This class is serializable, so instances
 * might be stored on disk.
 *
 * The basic idea is thus to create an instance of the using 
 * CookieManager .
 * A Cookie can be parsed from a String. The name and value
 * field can be then retrieved.
 *
 * NB: Although this class is public, the constructor is at the moment
 * package default.
 *
 * @see Connection
 */
public class Cookie implements Serializable
{

    public String toString() {
	return "Cookie: " + name + "=" + value
	    + "; domain=" + domain 
	    + "; path=" + path;
    }
    String name;
    String value;

    String domain;
    String path;
    boolean secure; // only sent over https
    Date expires;
    // if null, a session cookie
    private int size = 0;

    /**
     * Create a Cookie from a String like
     * foo=bar; domain=.foo.com; path=/;
     * return a Cookie, if it contains a name=value pair,
     * return null otherwise.
     */
    public static Cookie parseFromString
	(URL url, String str) {
	    // Domain and path default to the URL host and directory. Attributes found in str override
	    // them.
	    Cookie cookie = new Cookie(url);

	    StringTokenizer tokenizer = new StringTokenizer(str, ";", false);
	    while(tokenizer.hasMoreTokens()) {
		String token = tokenizer.nextToken();
	    
		String name= "", value = "";
		// k > 0 needs a non-empty name. A token without '=' becomes a name with an empty value,
		// e.g. "secure".
		int k = token.indexOf('=');
		if(k > 0) {
		    name = token.substring(0, k);
		    value = token.substring(k  + 1);
		} else
		    name = token;
		name  = name.trim();
		value = value.trim();

		// Attribute names are matched case-insensitively, and an empty domain keeps the host
		// default. The first other token is the cookie's name=value; later unknown attributes,
		// such as HttpOnly, are ignored.
		if(name.equalsIgnoreCase("domain")) {
		    if(value.length() > 0)
			cookie.domain = value;
		} else
		    if(name.equalsIgnoreCase("path"))
			cookie.path = value;
		    else
			if(name.equalsIgnoreCase("expires"))
			    cookie.expires = Util.parseDate(value);
			else
			    if(name.equalsIgnoreCase("secure"))
				cookie.secure = true;
			    else if(cookie.name == null) {
				cookie.name = name;
				cookie.value = value;
			    }
	    }

	    // Any name token leaves value at "" rather than null, so this rejects only strings made
	    // entirely of attributes.
	    if(cookie.name == null || cookie.value == null)
		cookie = null;

	    if(cookie != null && !domainMatches(url.getHost(), cookie.domain))
		cookie = null;

	    if(cookie != null) {
		// Size is the length of the whole header string, attributes included.
		cookie.setSize(str.length());
	    }

	    return cookie;
    }

    private final void setSize(int size) {
	this.size = size;
    }

    private static boolean domainMatches(String host, String domain) {
	if(host == null || domain == null)
	    return false;
	String h = host.toLowerCase();
	String d = domain.toLowerCase();
	if(h.equals(d))
	    return true;
	if(d.startsWith("."))
	    d = d.substring(1);
	if(d.length() == 0)
	    return false;
	if(h.equals(d))
	    return true;
	if(d.indexOf('.') < 0)
	    return false;
	return h.endsWith("." + d);
    }

    /** 
     * Has an expire date and this expire date is reached today.
     *
     * @see #isSessionCookie
     */
    public boolean isExpired() {
	// Session cookies never count as expired.
	if(expires == null)
	    return false;

	return expires.before(new Date());
    }


    /** 
     * If this Cookie does not have a expire date.
     * Whether a Cookie is a session cookie is set from the ice.net.Cookie 
     * class and cannot be changed from the outside.
     */
    public boolean isSessionCookie() {
	return expires == null;
    }

    /** 
     * Use this cookie. Returns name=value and records the time
     * of this call as lastUsed.
     * @see #lastUsed
     */
    public String use() {
	lastAccess = System.currentTimeMillis();
	return name + "=" + value;
    }

    /** 
     * @see #use
     */
    public long lastUsed() {
	return lastAccess;
    }

    private long lastAccess;

    /** 
     * The size of this cookie in characters, measured as the length
     * of the string it was parsed from.
     */
    public int size() {
	return size;
    }

    public Date expirationDate() {
	// Precondition: not a session cookie. A null expires throws NullPointerException.
	return new Date(expires.getTime());
    }

    public String getName() {
	return name;
    }

    public String getValue() {
	return value;
    }

    public String getPath() {
	return path;
    }

    public String getDomain() {
	return domain;
    }

    public boolean getSecure() {
	return secure;
    }

    /**
     * Create an empty cookie object
     */
    Cookie() {
	value = name = null;
	secure = false;
	expires = null;
    }

    /**
     * Initialize the cookie using URL information
     */
    Cookie(URL url) {
	value = name = null;
	secure = false;
	expires = null;

	domain = url.getHost();
	path   = url.getFile();

	/* a path like /foo/bar.html is too specific */
	if(!path.endsWith("/")) {
	    // Trims to the last '/', e.g. "/foo/bar.html" becomes "/foo/".
	    int k = path.lastIndexOf('/');
	    if(k >= 0)
		path = path.substring(0, k+1);
	}
    }
}
