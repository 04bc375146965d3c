/*
 * Holds the credentials and challenge data for one realm and builds the matching authorization
 * header value. Type 0 gives "Basic " plus user:password passed through Htuu.encode. Type 1 builds
 * a digest response as MD5 of HA1:nonce:HA2, where HA1 hashes user:realm:password and HA2 hashes
 * method:path. userName and password, plus realm, nonce and method for digest, must be set before
 * getAuthString is called.
 */
package ice.net;

import java.io.Serializable;
import java.net.URL;

public class Authentication implements Serializable{

	private int type;
	/**
	 * Transient and not restored by deserialization, where field initialisers do not run, so a
	 * read-back object holds false and type 1 yields "Digest disabled".
	 */
	private transient boolean digestEnabled=true;
	private String realm; // realm on which authentication applies
	private URL location; // if for client; what url to get
	private String userName=null; // username
	private String password =null; // generated from prompt stuff
	private String nonce; // server nonce, only use for digest
	private boolean giveUpNow = false;
	private String method = null; // GET, POST, used only for digest auth
	private boolean isProxyAuth = false; // server or proxy auth
	private boolean isConfirmed;

	protected void setDigestEnabled(boolean digestEnabled) {
		this.digestEnabled = digestEnabled;
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean confirmed) {
		isConfirmed = confirmed;
	}

	public void setIsProxyAuth(boolean isProx)
	{
		isProxyAuth = isProx;
	}

	public boolean isProxyAuth() { return isProxyAuth; }

	/**
	 * The digest URI is location.getFile(), which is the path plus any query, and it is used both
	 * in HA2 and in the uri field.
	 */
	public String getAuthString() {
		/**
		  * RFC 2617 section 2, Basic Authentication Scheme
		  */
		if (type==0){
			// For type 0, realm, nonce and method are not used at all.
			return "Basic " +
	Htuu.encode(userName+":"+password);
		}
		if (!digestEnabled) return "Digest disabled";
		/**
		  * derived from section 3.2.2.1, Request-Digest
		  */
        String colon=":";
        String response;
		// A1
		String userRealmPass = new String(
			userName + ":" + realm + ":" + password);
		// A2
		String methodUri = new String (method+":"+location.getFile());

		MyDigest userRealmPassDigest = null;
		MyDigest methodUriDigest = null;
		MyDigest md  = null;
			try {
				// Three separate instances are obtained, each replaced by its own
				// getInstance("MD5") result, so every hash starts from empty input.
				Class digestTypeCls =
					Class.forName("ice.net.MyMessageDigest");
				userRealmPassDigest = (MyDigest) digestTypeCls.newInstance();
				methodUriDigest = (MyDigest) digestTypeCls.newInstance();
				md = (MyDigest) digestTypeCls.newInstance();
				userRealmPassDigest = userRealmPassDigest.getInstance("MD5");
				methodUriDigest = methodUriDigest.getInstance("MD5");
				md = md.getInstance("MD5");
			}catch (Throwable ex) { }

		userRealmPassDigest.update(userRealmPass.getBytes());
		methodUriDigest.update(methodUri.getBytes());
		userRealmPassDigest.digest();
		methodUriDigest.digest();
		// toString is read only after digest() has run; getDigestAsHex then keeps the text between
		// its '<' and '>'.
		String ha1 = getDigestAsHex(userRealmPassDigest.toString());
		String ha2 = getDigestAsHex(methodUriDigest.toString());
		// set up the caller's digest input
		md.update(new String(ha1 + colon + nonce + colon + ha2).getBytes());
		md.digest();
		// get the digest as MD5(HA1:nonce:HA2)
		response = getDigestAsHex(md.toString());

		// The header carries realm, username, uri, nonce and response, each quoted, and no other
		// parameters.
		return new String("Digest realm=\"" + realm
			+ "\",username=\"" + userName
		    + "\",uri=\"" + location.getFile()
		    + "\",nonce=\"" + nonce
			+ "\",response=\"" + response + "\"");

	}

	// return just the text between '<' and '>'
	private final String getDigestAsHex(String digested) {
		// If there is no '<', indexOf gives -1 and the substring starts at 0; if there is no '>',
		// substring throws.
		return digested.substring(digested.indexOf("<")+1,digested.indexOf(">"));
	}

	public String getType() {
		// setType keeps type at 0 or 1, so any nonzero value here means Digest.
		if (type==0) return "Basic";
		return "Digest";
	}

	public String getLocation() {
		if (location==null)return null;
		return location.toString();
	}
	public String getRealm() {
		return realm;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword(){
		return password;
	}

	protected String getNonce() {
		// Gives an empty string where no nonce was set.
		if (nonce==null) return "";
		return nonce;
	}

	protected String getMethod() {
		return method;
	}


	public boolean giveUp() {
		return giveUpNow;
	}

	public void setGiveUp(boolean giveUp){
		giveUpNow=giveUp;
	}

	public void setRealm(String realm){
		this.realm=realm;
	}

	public void setMethod(String method){
		this.method=method;
	}

	protected void setType(int type){
		// Out-of-range values fall back to Basic: setType(5) and setType(-1) both store 0.
		if (type > 1) type = 0;
		if (type < 0) type = 0;
		this.type=type;
	}

	protected void setNonce(String nonce) {
		this.nonce=nonce;
	}

	public void setUserName(String userName) {
		this.userName=userName;
	}

	public void setPassword(String password) {
		this.password=password;
	}

	public String toString(){
		// The password is left out of the text.
		return (new String("Authentication "+realm+" "+location+" "+userName));
	}

	/**
	  * Used by client
	  */
	public Authentication (URL location) {
		// type starts at 0, so a new instance is Basic until setType changes it.
		this.location = location;
	}

}
