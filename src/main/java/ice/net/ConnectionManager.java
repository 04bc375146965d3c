package ice.net;

import ice.util.Defs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class provides Connection's for the HTTP(S)URLConnection.
 *
 * @see Connection
 * @see HttpURLConnection
 * @see HttpsURLConnection
 */
public 
class ConnectionManager {

    /**
     * Wraps the given slice of recbuf (from off, len bytes) in a new CachedInputStream on every
     * call.
     */
    public CachedInputStream createInputStream(
	java.net.HttpURLConnection con, CacheManager cm, Connection sock, 
	byte[] recbuf, int off, int len) {
	return new CachedInputStream(con, cm, sock, recbuf, off, len);
    }

    private static boolean isPersistent = false;
    private static volatile int instancesInUse = 0;
    private static int maxInstances = 4;
    private static int CLEAN_INTERVAL = 10000;
    private static boolean useLimits = false; /* ice.net.limit <limit> */
    private static Object instancesLock = new Object();
    private static Object countLock = new Object();
    private static Object cleanLock = new Object();
    private static int so_Timeout = 0; /* socket timeout */
    private static boolean enableNagle = true;

    /**
     * Read once at class load. A missing or negative ice.net.limit leaves limits off and
     * maxInstances at 4. Any value of 0 or more, including 0, turns limits on with that count.
     */
    static 
    {
	/* is the connection persistent ? */
	isPersistent = Defs.sysPropertyBoolean("ice.net.persistent", true);

	/* Use connection limits */
	int d = Defs.sysPropertyInt("ice.net.limit", -1);
	if(d >= 0) {
	    useLimits = true;
	    maxInstances = d;
	}

	so_Timeout = Defs.sysPropertyInt("ice.net.so_timeout", so_Timeout);

	enableNagle = Defs.sysPropertyBoolean("ice.net.enablenagle", true);
    }

    /**
     * The count is raised before waiting, so a waiting caller already counts itself. It then polls
     * every 100 ms until freeInstance brings the count back within maxInstances. freeInstance does
     * not take instancesLock, so it can lower the count while a waiter holds the lock; both change
     * the count under countLock. Interrupts are ignored and the wait goes on.
     */
    static void allocateInstance() {
	if(!useLimits)
	    return;

	synchronized(instancesLock) {
	    synchronized(countLock) { instancesInUse++; }
	    while(instancesInUse > maxInstances) {
		try {
		    Thread.sleep(100);
		} catch(InterruptedException ex) {
		}
	    }
	}
    }

    /**
     * Pairs with allocateInstance. Both do nothing while limits are off.
     */
    static void freeInstance() {
	if(!useLimits)
	    return;

	synchronized(countLock) { instancesInUse--; }
    }

    /** 
     * Set true to enable Connection limit.
     * This can also be done by setting the system property ice.net.limit  
     * e.g. on command line: <code>ice.net.limit=3</code>.
     * This (or the property) limit would overwrite any previous used limit.
     * @see #setConnectionLimit
     */
    public static void setLimits(boolean on) {
	// Changes only the flag. maxInstances keeps its current value, which is 4 unless set.
	useLimits = on;
    }

    /** 
     * Set the number of Connection's to limit to.
     * @see #setLimits
     */
    public static void setConnectionLimit(int no) {
	// getConnection also uses this as the per-address pool size, whether or not limits are on.
	maxInstances = no;
    }

    /**
     * Set if a Connection (socket) should be reused. Default is true.
     *
     * Can be called during execution.
     *
     * Can also be controlled by the system property ice.net.persistent .
     *
     * @see HttpURLConnection
     */
    public void setPersistent(boolean onoff) {
	// Writes a static flag, so this affects every ConnectionManager.
	isPersistent = onoff;
    }

    /** 
     * returns whether a Connection (socket) is reused.
     * If persistent connection is true this might be the case.
     * Please note that this is a property for the whole class and
     * not specific to this instance.
     *
     * @see #setPersistent
     * @see HttpURLConnection
     */
    public boolean getPersistent() {
	return isPersistent;
    }

    /**
     * Drops timed-out entries in place and returns how many were dropped. The i-- after a removal
     * rechecks the element that shifted into slot i.
     */
    private int checkTimeout(Vector conTab) {
        PersistentConnection con = null;
        int remCons = 0;

	for(int i=0; i<conTab.size(); i++) {
	    con = (PersistentConnection) conTab.elementAt(i);
	    if(con.hasTimedOut()) {
		conTab.removeElementAt(i);
		remCons++;
		i--;
	    }
	}
	return remCons;
    }

    /**
     * Scratch array reused by waitfor. It grows to the pool size when a pool exceeds 20 entries
     * and never shrinks.
     */
    private PersistentConnection[] connectionCache 
	= new PersistentConnection[20];  
    
    /**
     * Returns the first inactive connection. Returns null for an empty table, or when waitForever
     * is false and none is idle. With waitForever it polls every 200 ms and does not return until
     * something is idle or timed out.
     */
    private PersistentConnection waitfor
	(Vector conTab, boolean waitForever) {


	PersistentConnection con = null;
	int timeout = 0;
	boolean done = false;
	int max = conTab.size();
    
        if(max == 0)
	    return null;
	if (connectionCache.length < max) {
	    connectionCache 
		= new PersistentConnection[max];  
	}
	// copy to an array
	for(int i=0; i<max; i++) {
	    connectionCache[i] = (PersistentConnection)conTab.elementAt(i);
	}
	// The idle scan reads the snapshot taken above. Only the timeout scan below rereads conTab.
	while(!done) {
	    for(int i=0; i<max; i++) {
		con = connectionCache[i];
		if(! con.isActive()) {
		    return con;
		}
	    }
	    if(!waitForever)
	        return null;
	    try {
		Thread.sleep(200);
	    } catch(java.lang.InterruptedException ex) {
	    }
	    // Every 10 rounds of 200 ms (about 2 s) a timed-out entry is also returned, so the caller
	    // can replace it.
	    if(++timeout == 10) {
		timeout = 0;
		for(int i=0; i<conTab.size(); i++) {
		    con = (PersistentConnection) conTab.elementAt(i);
		    if(con.hasTimedOut()) {
			return con;
		    }
		}
	    }
	}
	return null;
    }

    private static Hashtable theConnections = new Hashtable();

    /**
     * Closes every kept-alive connection that is not in use and forgets it.
     */
    public static void clearAll() {
	synchronized (cleanLock) {
	    for (Enumeration keys = theConnections.keys(); keys.hasMoreElements();) {
		Object key = keys.nextElement();
		Vector conTab = (Vector) theConnections.get(key);
		synchronized (conTab) {
		    for (int i = conTab.size() - 1; i >= 0; i--) {
			PersistentConnection con = (PersistentConnection) conTab.elementAt(i);
			if (!con.isActive()) {
			    con.closeIdle();
			    conTab.removeElementAt(i);
			}
		    }
		    if (conTab.size() == 0)
			theConnections.remove(key);
		}
	    }
	}
    }
    private Object createLock = new Object();
    private static long lastCleanedAt = 0;

    /** 
     * Create a new Connection to <code>serverIP</code> using
     * port <code>serverPort</code>. 
     *
     * The HttpURLConnection argument is used for creating a socket
     * using the serverIP and serverPort.
     *
     * @param serverIP the address of the host this application wants
     *        to connect to.
     * @param serverPort which port
     */
    public Connection getConnection(HttpURLConnection con, URL url, 
            InetAddress serverIP, int serverPort) throws IOException {

	// Pooling applies only to plain http with persistence on. https always falls through to a new
	// BasicConnection below.
	if (isPersistent && !("https".equals(url.getProtocol()))) {
	    // At most once per CLEAN_INTERVAL (10 000 ms), all pools are swept and empty keys are
	    // removed. lastCleanedAt is static, so the sweep is shared by all managers.
	    if (System.currentTimeMillis() - lastCleanedAt > CLEAN_INTERVAL) {
		synchronized (cleanLock) {
		    lastCleanedAt = System.currentTimeMillis();
		    for (Enumeration keys  
			    = theConnections.keys(); keys.hasMoreElements();) {
			String key = (String)keys.nextElement();
			Vector conTab = (Vector)theConnections.get(key);
			for(int i = 0; i < conTab.size(); i++) {
			    checkTimeout(conTab);
			}
			if (conTab.size() == 0) {
			    theConnections.remove(key);
			} 

		    }
		}
	    }
	    synchronized (createLock) {
		// Keyed by numeric address and port, so host names resolving to one address share a pool.
		String key = new String(serverIP.getHostAddress() + ":" 
					+ serverPort);
		if (theConnections.containsKey(key)) {
		    Vector conTab 
			= (Vector)theConnections.get(key);
		    checkTimeout(conTab);
		    // The pool is full, so block until a connection is idle or timed out. A timed-out one
		    // is swapped for a fresh socket, which keeps the pool size unchanged.
		    if (conTab.size() >= maxInstances) {
			PersistentConnection ret 
			    = waitfor(conTab, true);
			if (!ret.hasTimedOut()) {
			    ret.reInit();
			    return ret;
			} else {
			    conTab.removeElement(ret);
			    PersistentConnection newCon 
				= new PersistentConnection(
                                HttpURLConnection.getCacheManager(),
                                con.createSocket
                                (serverIP,serverPort));
			    conTab.addElement(newCon);
			    return newCon;
			}
		    } else {
			// There is room in the pool: reuse an idle connection if there is one, otherwise add a
			// new one.
			PersistentConnection ret 
			    = waitfor(conTab, false);
			if (ret != null) {
			    if (!ret.hasTimedOut()) {
				ret.reInit();
				return ret;
			    } else {
				conTab.removeElement(ret);
				PersistentConnection newCon 
				    = new PersistentConnection(
                                    HttpURLConnection.getCacheManager(), 
                                    con.createSocket
                                    (serverIP,serverPort));
				conTab.addElement(newCon);
				return newCon;
			    }
			} else {
			    PersistentConnection newCon 
				= new PersistentConnection(
                                HttpURLConnection.getCacheManager(), 
                                con.createSocket
                                (serverIP,serverPort));
			    conTab.addElement(newCon);
			    return newCon;
			}
		    }
		} else {
		    // First connection to this address and port creates its pool.
		    Vector conTab = new Vector();
		    PersistentConnection newCon 
			= new PersistentConnection(
                        HttpURLConnection.getCacheManager(),
                        con.createSocket(serverIP,serverPort));
		    conTab.addElement(newCon);

		    theConnections.put(key, conTab);
		    return newCon;
		}
	    }
	}

	java.net.Socket sock;

	if( con instanceof HttpURLConnection ) {
	    String protocol = url.getProtocol();
	    String clname = con.getClass().getName();
	    // When the URL scheme does not match the connection class, a matching connection is opened
	    // from the URL. Only the exact default port is swapped (80 to 443 and back); other ports
	    // are kept.
	    if( protocol.equals("https") 
		&& !clname.equals("ice.net.HttpsURLConnection") ) {

		con = (HttpURLConnection) url.openConnection();
		if(serverPort == 80)
		    serverPort = 443;
	    } else if( protocol.equals("http") 
		&& !clname.equals("ice.net.HttpURLConnection") ) {

		con = (HttpURLConnection) url.openConnection();
		if(serverPort == 443)
		    serverPort = 80; 
	    }
	    sock = con.createSocket(serverIP,serverPort);
	} else {
	    sock = con.createSocket(serverIP,serverPort);
	}

	// Not pooled, so each call opens its own socket.
	return
	    new BasicConnection(HttpURLConnection.getCacheManager(), sock);
    }

    protected InetAddress getByName(String host) throws UnknownHostException {
	return InetAddress.getByName(host);
    }

    /**
     * so_Timeout 0 means reads never time out. TCP_NODELAY is the inverse of enableNagle, so Nagle
     * stays on by default.
     */
    protected java.net.Socket createSocket(InetAddress serverIP, int serverPort)
    throws IOException {
	java.net.Socket ret = new java.net.Socket(serverIP, serverPort);
	ret.setSoTimeout(so_Timeout);
	ret.setTcpNoDelay(!enableNagle);
	return ret;
    }
}
