package ice.net;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Extends VetoableChangeSupport so listeners can veto each cookie before it is stored.
 */
public class CookieManager extends VetoableChangeSupport {

    boolean enabled = true;

    /** 
     * Get the maximum number of bytes all Cookie's should store
     */
    public int getMaxTotalCookieSize() {
	return maxSizeOfAllCookies;
    }

    /** 
     * Set the maximum number of bytes all Cookie's should store
     * */
    public void setMaxTotalCookieSize(int maxTotal) {
	maxSizeOfAllCookies = maxTotal;
    }

    /** 
     * (Re-)set the maximum number of bytes a Cookie should store
     */
    public void setMaxCookieSize(int s) {
	maxCookieSize = s;
    }

    /** 
     * Get the maximum number of bytes a Cookie should store
     */
    public int getMaxCookieSize() {
	return maxCookieSize;
    }

    /** 
     * Set the maximum number of Cookies that should be stored
     */
    public void setMaxNumberOfCookies(int max) {
	maxNumberOfCookies = max;
    }

    /** 
     * Get the maximum number of Cookies that should be stored
     */
    public int getMaxNumberOfCookies() {
	return maxNumberOfCookies;
    }

    /** 
     * Turn Cookie handling on/off.
     * This only has an effect within HTTP(s)URLConnection's.
     */
    public void setEnabled(boolean yes) {
	enabled = yes;
    }

    /** 
     * Return true if Cookie handling is turned on.
     */
    public boolean isEnabled() {
	return enabled;
    }

    /** 
     * Return an Enumeration of all registered Cookies
     */
    public Enumeration elements() {
	return cookies.elements();
    }

    /** 
     * Return an array containing all registered Cookies
     */
    public Cookie[] getAllCookies() {
	int size = cookies.size();
	if(size == 0)
	    return null;
	Cookie[] ret = new Cookie[size];
	for(int i=0; i<size; i++) {
	    ret[i] = (Cookie)cookies.elementAt(i);
	}
	return ret;
    }

    /**
     * Get all Cookie headers from the connection. Returns true if any.
     * Returns false as soon as a cookie header is too large.
     */
    protected boolean extractAllCookies(URL url, URLConnection con) {

	if(enabled == false)
	    return false;

	boolean success = false;
	// Index 0 is the status line, whose key is null, so the scan starts at 1. It stops at the
	// first null key.
	int i = 1;
	String key = "";
	while(key != null) {
	    key = con.getHeaderFieldKey(i);
	    String value = con.getHeaderField(i);
	    if(key != null && value != null) {
		if("set-cookie".equalsIgnoreCase(key)) {
		    // An oversized header ends the whole scan. Later Set-Cookie headers are skipped, and
		    // false is returned even if earlier ones were stored.
		    if(value.length() > maxCookieSize) {
			return false; 
		    }
		    // Evicts the first stored cookie before parsing, even if the new one is then rejected
		    // or only replaces an existing entry.
		    if(cookies.size() >= maxNumberOfCookies) {
			sizeOfAllCookies -= ((Cookie)cookies.elementAt(0)).size();
			cookies.removeElementAt(0);// remove the first Cookie
		    }
		    Cookie c = Cookie.parseFromString(url, value);
		    if(c != null) {
			addCookie(c);
			success = true;
		    }
		}
	    }
	    i++;
	}
	return success;
    }

    /** 
     * Remove all entries from this Cookie Manager
     */
    public void removeAllCookies() {
	cookies.removeAllElements();
	sizeOfAllCookies = -1;
    }

    /** 
     * Remove all Session Cookie's
     * @see Cookie#isSessionCookie
     */
    public void removeAllSessionCookies() {
	Cookie cookie = null;
	int i;
	// The i-- after a removal rechecks the element shifted into slot i.
	for(i=0; i<cookies.size(); i++) {
	    cookie = (Cookie)cookies.elementAt(i);
	    if(cookie.isSessionCookie()) {
		sizeOfAllCookies -= cookie.size();
		cookies.removeElementAt(i);
		i--;
	    }
	}
    }

    /** 
     * Remove all expired Cookie's
     * @see Cookie#isExpired
     */
    public void removeAllExpiredCookies() {
	Cookie cookie = null;
	int i;
	for(i=0; i<cookies.size(); i++) {
	    cookie = (Cookie)cookies.elementAt(i);
	    if(cookie.isExpired()) {
		sizeOfAllCookies -= cookie.size();
		cookies.removeElementAt(i);
		i--;
	    }
	}
    }

    /**
     * Replace a stored cookie with the same domain, path and name by
     * the new Cookie, or add the new Cookie, if the listeners accept it.
     */
    synchronized 
    void addCookie(Cookie coo) {

	int size = cookies.size();
	for(int i=0; i<size; i++) {
	    Cookie cookie = (Cookie)cookies.elementAt(i);
	    // A cookie's identity is domain, path and name, compared case-sensitively. A match is
	    // replaced in place without any size checks. A vetoed replacement keeps the old cookie.
	    if(coo.domain.equals(cookie.domain) 
	    && coo.path.equals(cookie.path) 
	    && coo.name.equals(cookie.name)) { 
		if(checkAccept(cookie, coo)) {
		    sizeOfAllCookies += coo.size() - cookie.size();
		    cookies.setElementAt(coo, i);
		}
		return; // the old one is replaced
	    }
	}
	// For a new cookie, listeners receive (null, coo).
	if(checkAccept(null, coo)) {
	    boolean removeCookies  = false; 
	    boolean tooLarge  = false;

	    if(cookies.size() > maxNumberOfCookies)
		removeCookies = true;
	    // A single cookie over maxCookieSize is dropped silently.
	    if(coo.size() > maxCookieSize) // this cookie alone is too large
		tooLarge = true;
	    if(sizeOfAllCookies + coo.size() > maxSizeOfAllCookies)
		removeCookies = true;

	    if(tooLarge)
		return;
            // Over the count or total-size limit, the new cookie overwrites slot 0 and the total
            // is adjusted by the size difference, so the store does not grow. While the total is
            // still -1 there is no cookie to replace, so the new one is dropped. For example, a
            // first cookie of 2000 chars against a total limit of 1024 is never stored.
            if(removeCookies) {
		if(sizeOfAllCookies < 0)
		    return;// no cookie added yet
		Cookie remCookie = (Cookie)cookies.elementAt(0);

		sizeOfAllCookies -= remCookie.size();
		sizeOfAllCookies += coo.size();
		cookies.setElementAt(coo, 0);
		return;
	    }
	    // The -1 sentinel becomes 0 on the first add, so the total counts stored cookies only.
	    if(sizeOfAllCookies < 0) 
		sizeOfAllCookies = 0;// first cookie
	    sizeOfAllCookies += coo.size();
	    cookies.addElement(coo);
	}
    }

    /**
     * Unlike Cookie.domainMatches, a dotless domain is accepted here, so "com" matches "x.com".
     */
    private static boolean domainMatches(String host, String domain) {
	if(host == null || domain == null)
	    return false;
	String h = host.toLowerCase();
	String d = domain.toLowerCase();
	if(d.startsWith("."))
	    d = d.substring(1);
	if(d.length() == 0)
	    return false;
	return h.equals(d) || h.endsWith("." + d);
    }

    /**
     * A null or empty cookie path matches everything, and a null or empty request path is treated
     * as "/". Prefixes must end on a '/' boundary: "/docs" matches "/docs" and "/docs/a" but not
     * "/docsx".
     */
    private static boolean pathMatches(String reqPath, String cookiePath) {
	if(cookiePath == null || cookiePath.length() == 0)
	    return true;
	if(reqPath == null || reqPath.length() == 0)
	    reqPath = "/";
	if(!reqPath.startsWith(cookiePath))
	    return false;
	return reqPath.length() == cookiePath.length()
	    || cookiePath.endsWith("/")
	    || reqPath.charAt(cookiePath.length()) == '/';
    }

    /**
     * Only a veto is caught. Any other exception from a listener propagates.
     */
    private final boolean checkAccept(Cookie from, Cookie to) {
	try {
	    fireVetoableChange("Cookie", from, to);
	    return true;
	} catch(PropertyVetoException ex) {
	    return false;
	}
    }

    /**
     * Sends one header such as "a=1; b=2" in store order, built from unexpired cookies whose
     * domain, path and secure flag fit the URL. Each cookie sent is marked used.
     */
    protected void applyAllCookies(URL url, URLConnection con) {

	if(enabled == false)
	    return;

	Cookie cookie;
	String host        = url.getHost();

	if(host == null)
	    return;

	String myproto     = url.getProtocol();

	if(!myproto.equals("http") && !myproto.equals("https"))
	    return;

	Vector myCookies = new Vector();
	cookie = null;
	int i;
	int size = cookies.size();
	for(i=0; i<size; i++) {
	    cookie = (Cookie)cookies.elementAt(i);
	    if(cookie.expires != null && cookie.expires.before(new Date())) {
		// just don't send over an expired one
		continue;
	    }

	    if(!domainMatches(host, cookie.domain))
		continue;

	    if(!pathMatches(url.getPath(), cookie.path))
		continue;

	    if(cookie.secure && !myproto.equals("https"))
		continue;

	    myCookies.addElement(cookie);
	}

	if(myCookies.size() < 1)
	    return;

	String cookieValue = "";

	int msize = myCookies.size();
	for(i=0; i<msize; i++) {
	    cookie = (Cookie)myCookies.elementAt(i);
	    if(i != 0)
		cookieValue +=  ("; ");
	    cookieValue +=  (cookie.name+"="+cookie.value);
	    cookie.use();
	}
	// con must be an ice.net HttpURLConnection, otherwise a ClassCastException is thrown. An open
	// connection is closed before the header is set.
	if(((HttpURLConnection)con).isConnected())
	    ((HttpURLConnection)con).disconnect();
	con.setRequestProperty("Cookie", cookieValue);
    }

    /** 
     * Write all registered session and non expired cookies to a stream.
     * Use readCookies to read all cookies 
     * @see #readCookies
     */
    public synchronized void writeCookies(ObjectOutput out) {
	// Writes one Vector holding session cookies and unexpired persistent ones. Write errors are
	// swallowed.
	if(enabled == false)
	    return;
	try {
	    Vector wrcook = new Vector();
	    for(int i=0; i<cookies.size(); i++) {
		Cookie c = (Cookie)cookies.elementAt(i);
		if(c.expires == null)
		    wrcook.addElement(c);
		if(c.expires != null 
		    && c.expires.after(new Date()))
		    wrcook.addElement(c);
	    }
	    out.writeObject(wrcook);
	} catch(Exception ex) {
	}
    }

    /** 
     * Read previously stored Cookies from a stream.
     * Use writeCookies to store Cookies.
     * @see #writeCookies
     */
    public synchronized void readCookies(ObjectInput in) {
	if(enabled == false)
	    return;
	try {
	    // Every read cookie goes through addCookie, so listeners and limits apply. Any read or
	    // cast error ends the import silently, keeping the cookies already added.
	    Vector foreignCookies = (Vector)in.readObject();
	    for(int i=0; i<foreignCookies.size(); i++) {
		Cookie fc = (Cookie)foreignCookies.elementAt(i);
		addCookie(fc);
	    }
	} catch(Exception ex) {
	}
    }

    /** 
     * Add a vetoable change listener.
     * Whenever a cookie should be added to the list of "current" cookies,
     * the listeners are asked, whether this is ok. 
     *
     * <code>vetoableChange()</code> gets <code>(null, cookie)</code>
     * if a new cookie should be registered - no old cookie was found.
     * It gets <code>(oldCookie, newCookie)</code>,
     * if a cookie was updated
     *
     * Note that "oldCookie" can be null.
     *
     * @see VetoableChangeListener#vetoableChange
     */
    public void addVetoableChangeListener(VetoableChangeListener theVcl) {
	super.addVetoableChangeListener(theVcl);
    }

    /** 
     * Use <code>setMaxTotalCookieSize(1024)</code>
     * if you want to limit the total size of stored cookies
     * @see #setMaxTotalCookieSize
     */
    public CookieManager() {
	super("Dummy");
    }

    private Vector cookies = new Vector();
    private int maxCookieSize = 1024; /* per cookie maximum */
    private int maxNumberOfCookies = 1024;
    /**
     * Stays -1 until the first cookie is stored. addCookie tests for it.
     */
    private int sizeOfAllCookies = -1; /* -1 until the first cookie is added */
    private int maxSizeOfAllCookies = 100000; /* all cookies together
	do not exceed a maximum */
}
