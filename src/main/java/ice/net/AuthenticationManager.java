/*
 * Caches Authentication objects in two tables: a server key (protocol, host, port) mapped to a
 * realm, and a realm mapped to its Authentication. extractAuthentication parses a WWW-Authenticate
 * or Proxy-Authenticate challenge, reuses a stored entry for that realm or creates one, notifies
 * listeners so they can fill in credentials, and stores it. applyAuthentication only looks entries
 * up. Digest support is decided once, when the class loads, and both tables can be written to and
 * read from object streams.
 */
package ice.net;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AuthenticationManager {
    /**
     * Set true only if ice.net.MyMessageDigest loads, instantiates and yields an MD5 instance; any
     * Throwable, including a missing class, leaves it false, and each new Authentication gets this
     * value.
     */
    private static boolean digestEnabled;
    static {
        String digestName = "ice.net.MyMessageDigest";
        MyDigest digest = null;
        try {
            Class digestTypeCls = Class.forName(digestName);
            digest = (MyDigest) digestTypeCls.newInstance();
            digest = digest.getInstance("MD5");
            digestEnabled = true;
        }
        catch (Throwable ex) { digestEnabled = false; }
    }
    // map location to realm
    private Hashtable locToRealmMap        = new Hashtable();  // (String, String)
    // map realm to Authentication
    private Hashtable authByRealm          = new Hashtable();   // (String, Authentication)

    /**
     * Listeners are notified in the order they were added.
     */
    private Vector authListeners = new Vector();

    /**
     * Registered listeners are kept.
     */
    public void removeAllAuthentications() {
    	locToRealmMap.clear();
    	authByRealm.clear();
    }

	public Enumeration elements() {
		return authByRealm.elements();
	}

    public Authentication[] getAllAuthentications() {
    	// The order follows Hashtable enumeration, not insertion order.
    	Authentication[] response = new Authentication[authByRealm.size()];
    	int index = 0;
    	Enumeration realmObjs = authByRealm.elements();
    	Authentication auth = null;
    	while (realmObjs.hasMoreElements()) {
    		auth = (Authentication) realmObjs.nextElement();
    		response[index] = auth; index++;
    	}
    	return response;
    }

    public void setAuthentication(Authentication auth){
    	 // Entries lacking a location or a realm are dropped silently; a new realm for the same
    	 // server replaces that server's mapping.
    	 if (auth==null) return;
    	 if (auth.getLocation()==null ||
    	     auth.getRealm()==null) return;
		// stored by protocol, host and port, the key the lookups use
    	locToRealmMap.put(locKey(auth), auth.getRealm());
    	authByRealm.put(auth.getRealm(), auth);
    }


    public synchronized void removeAuthentication(Authentication auth){
    	if (auth==null) return;
		authByRealm.remove(auth.getRealm());
		locToRealmMap.remove(locKey(auth));
    }

    public void removeAuthentication(String realm) {
    	// Only the realm entry goes; a server still mapped to it then finds no stored object, and
    	// the lookups return null.
    	authByRealm.remove(realm);
    }

    public Authentication getAuthentication(String realm) {
		Authentication auth = (Authentication) authByRealm.get(realm);
		if (auth==null) return null;
		return auth;
	}

    /**
      * return the stored authentication for the url, if available
      */
    public synchronized Authentication applyAuthentication(URL url, URLConnection conn){

		// locToRealm returns realm from url host
		Authentication auth = null;
	    // conn is not used; the lookup key is the URL reduced by stripLoc.
	    String realm = (String) locToRealmMap.get(stripLoc(url));
	    if (realm!=null){
			Authentication stored = (Authentication)
				authByRealm.get(realm);
			// Server entries are returned only for the same protocol, host and port; proxy entries
			// are returned for any URL mapped to that realm.
			if (stored!=null && (stored.isProxyAuth() || sameServer(stored, url))) auth = stored;
		}
		if (auth!=null) return auth;
		return null;
    }

    public synchronized Authentication extractAuthentication(URL url,
													URLConnection conn) {
        return extractAuthentication(url, conn, null);
    }

    /**
     * When conn is null, the challenge text comes from authHeaderVal instead of response headers.
     */
    synchronized Authentication extractAuthentication(URL url,
													URLConnection conn,
													String authHeaderVal
													) {
        Authentication auth = null;
        boolean isProxy = false;

	    // The challenge is parsed only when no realm is mapped yet for this server; otherwise the
	    // else branch reuses the mapping.
	    if(!locToRealmMap.containsKey(stripLoc(url))){
			int typ = 0; // Basic
	        String hdr = null;
	        if (conn!=null)hdr =
				conn.getHeaderField("WWW-Authenticate");
			else hdr = authHeaderVal;

			/**
			  * if we have a WWW-Auth field that is missing the realm,
			  * iterate over all header fields to find one holding a realm,
			  * since some web servers put the realm in a later header field
			  */
 		if (hdr!=null && conn!=null) {
				int realmIndex = hdr.toLowerCase().indexOf("realm",0);
				if (realmIndex==-1 ){
					// Counts header fields by calling getHeaderField(n) until it returns null,
					// then takes the first value containing "realm". That value is lowercased, so
					// 'Basic realm="Intra"' yields the realm "intra".
					String hdrfld = "";
					int fieldCount = 0;
					while (hdrfld!=null){
						hdrfld = conn.getHeaderField(fieldCount);
						if (hdrfld!=null) fieldCount++;
					}
					for  (int j = 0; j < fieldCount; j++){
						String s = conn.getHeaderField(j);
						s = s.toLowerCase();
						int i = s.indexOf("realm",0);
						if (i!=-1) {
							hdr = s; j=fieldCount; // outta here, got the realm entry
						}
					}
				}
			}
			// When no WWW-Authenticate was found, Proxy-Authenticate is tried, and finding one
			// marks the result as proxy authentication.
			if (hdr==null && conn!=null ){
				hdr =
					conn.getHeaderField("proxy-authenticate");
	// proxy-authenticate: NTLM
	// proxy-authenticate: Basic realm="somewhere_else"
	// proxy-authenticate: Basic realm="you_ll_hate_me"
				if (hdr!=null && "NTLM".equalsIgnoreCase(hdr)){
					// A bare "NTLM" proxy challenge is replaced by the first Proxy-Authenticate
					// field whose value is not NTLM, such as a Basic one; if none exists, hdr
					// stays "NTLM".
					String hdrfld = "";
					int fieldCount = 0;
					while (hdrfld!=null){
						hdrfld = conn.getHeaderField(fieldCount);
						if (hdrfld!=null) fieldCount++;
					}
					for  (int j = 0; j < fieldCount; j++){
						if ("proxy-authenticate".equalsIgnoreCase(conn.getHeaderFieldKey(j))){
							if (!"NTLM".equalsIgnoreCase(conn.getHeaderField(j))){
								hdr = conn.getHeaderField(j);
								break;
							}
						}
					}
				}
				if (hdr!=null) isProxy = true;
			}

			// A challenge must have been found or supplied by now; hdr is dereferenced here
			// without a null check.
			String hdrLow = hdr.toLowerCase();
			// Any challenge without "basic" anywhere counts as Digest, so "NTLM" gives type 1.
			if(hdrLow.indexOf("basic") ==-1) {
				typ = 1; // Digest
			}
	        // EXTRACT REALM
			int iA = 0;
			String realm = null;
			{
				String realmStr= "realm";
				int iB = 0;
				// For 'Digest realm="x", nonce="n"': "realm" is at 7, iA becomes 12, the quotes at
				// 13 and 15 give "x". Unquoted 'Basic realm=x, y' takes the text between '=' at 11
				// and ',' at 13, also "x".
				iB = hdrLow.indexOf(realmStr,iA);
				if (iB!=-1) iA = iB+realmStr.length();
				iB = hdr.indexOf("\"",iA);
				if (iB == -1) { // unquoted value: from '=' to the next comma or the end
					iB = hdr.indexOf("=",iA);
					iA = hdr.indexOf(",",iB+1);
					if (iA == -1) iA = hdr.length();
				}
				else iA = hdr.indexOf("\"",iB+1);
				realm = hdr.substring(iB+1,iA);
			}

			// get the server nonce if present
			int iB = 0;
			String serverNonce = null;
			if (typ==1){
				String nonceStr = "nonce";
				// This search is case-sensitive and needs an index above 0; a failed substring is
				// swallowed and leaves the nonce null.
				iB = hdr.indexOf(nonceStr);
				if (iB > 0) {
					iB = hdr.indexOf("\"",iB);
					iA = hdr.indexOf("\"",iB+1);
					try {
						serverNonce = new String(hdr.substring(iB+1,iA));
					}
					catch ( Throwable th ) {
						// should not be here, but just in case
					}
				}
			}

			Authentication stored = (Authentication) authByRealm.get(realm);
			// A stored entry for the realm is reused without notifying listeners: a proxy entry
			// only for a proxy challenge, a server entry only for the same server.
			if (stored!=null && (stored.isProxyAuth() ? isProxy : sameServer(stored, url)))
				return stored;
			auth = new Authentication(url);
			auth.setIsProxyAuth(isProxy);
			auth.setDigestEnabled(digestEnabled);
			auth.setRealm(realm);
			auth.setType(typ);
			// Listeners fire for Basic challenges, and for Digest only when digest support exists;
			// a Digest challenge without support is marked give-up instead.
			if (typ!=1 || digestEnabled){
				AuthenticationEvent ev = new
				AuthenticationEvent(
					AuthenticationEvent.UNKNOWN_INCOMING,
					auth,
					this);
				int sz = authListeners.size();
				for (int i = 0; i < sz; i++) {
					AuthenticationListener lsr = (AuthenticationListener)
					authListeners.elementAt(i);
					lsr.onAuthenticationEvent(ev);
				}
			}
			if (typ == 1 && !digestEnabled){
				auth.setGiveUp(true);
			}
			if (typ == 1) {
				auth.setNonce(serverNonce);
				// The cast requires conn to be an HttpURLConnection whenever a Digest challenge
				// arrives with a connection.
				if (conn!=null)
					auth.setMethod(((HttpURLConnection) conn).getRequestMethod());
			}

			// stash by location
			locToRealmMap.put(locKey(auth), auth.getRealm());
			// The entry is stored whether or not a listener filled in credentials.
			authByRealm.put(auth.getRealm(), auth);
		}
		else {   // realm already known for this location
			String realm = (String) locToRealmMap.get(stripLoc(url));
			auth = (Authentication)
			authByRealm.get(realm);
			// The same-server rule as in applyAuthentication applies when the realm is already
			// mapped.
			if (auth!=null && !auth.isProxyAuth() && !sameServer(auth, url))
				auth = null;
		}
		if (auth!=null) return auth;
		return null;
    }

    /**
     * put in the list after the user confirms the outcome
     */
    public void acknowledgeAuthentication(Authentication auth) {
    	if (auth==null) return;
    	locToRealmMap.put(locKey(auth), auth.getRealm());
		authByRealm.put(auth.getRealm(), auth);
    }


    public void removeBadAuthentication(Authentication auth) {
    	if (auth==null)return;
    	// http logic needs to know it will not succeed
    	if (auth.giveUp())return;
    	if (authByRealm.containsKey(auth.getRealm())){
			authByRealm.remove(auth.getRealm());
		}
		if (locToRealmMap.containsKey(locKey(auth))){
			locToRealmMap.remove(locKey(auth));
		}
    }

    public synchronized void writeAuthentications(ObjectOutput out) {
    	try {
		// The write order must match readAuthentications; any failure is swallowed, and listeners
		// are not written.
		out.writeObject(locToRealmMap);
		out.writeObject(authByRealm);
		}catch (Exception ex){}
    }

    public synchronized void readAuthentications(ObjectInput in) {
    	try {
		// If the second read fails, the first table has already been replaced, leaving the two
		// tables out of step.
		locToRealmMap = (Hashtable) in.readObject();
		authByRealm = (Hashtable) in.readObject();
		}catch (Exception ex){}
    }

    /**
      * pass in a url, reduce it to protocol, host and port
      * such that
      http://host.example:9000/path/down/files/file.html
	  returns
	  http://host.example:9000/
      */
    private static final String stripLoc(URL loc){
		URL a = null;
		try {
			String file = loc.getFile();
			if (file ==null )file="/";
			if ("".equals(file))file="/";
			if(file.length() > 1){
				int ind = file.lastIndexOf("/");
				if(ind != file.length() - 1) {
					file.substring(0, ind+1);
				}
			}

			a = new URL(loc.getProtocol(),loc.getHost(),loc.getPort(), "/");

		}catch(Exception ex){}
		return a.toExternalForm();
    }

    /** The key an authentication is stored under: its location reduced by stripLoc. */
    private static String locKey(Authentication auth) {
		try {
			// An unparsable location is used as its own key, as the raw string.
			return stripLoc(new URL(auth.getLocation()));
		} catch (MalformedURLException ex) {
			return auth.getLocation();
		}
    }

    private static boolean sameServer(Authentication auth, URL url) {
		String loc = auth.getLocation();
		// Returns false when either side is null or cannot be parsed.
		if (loc == null || url == null) return false;
		try {
			return stripLoc(new URL(loc)).equals(stripLoc(url));
		} catch (Exception ex) {
			return false;
		}
    }



    public void addAuthenticationListener(AuthenticationListener lsr) {
    	// Duplicates are allowed, so a listener added twice is notified twice; removeElement
    	// removes only the first occurrence.
    	if (lsr != null)
			authListeners.addElement(lsr);
    }

    public void removeAuthenticationListener(AuthenticationListener lsr) {
    	if (lsr != null)
			authListeners.removeElement(lsr);
    }

    public void removeAllAuthenticationListeners() {
    	authListeners.removeAllElements();
    }

}
