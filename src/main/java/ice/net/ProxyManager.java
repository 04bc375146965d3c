/*
 * Chooses the proxy for a host and protocol. proxyDomains holds domain proxies under the
 * lowercased domain joined with the protocol, globalProxies holds one proxy per protocol, and
 * noProxyList holds host patterns that bypass proxies. whatProxy applies them in order: none when
 * proxy use is off or the host is excluded, else the domain entry, else the global one. The
 * constructor fills these tables from the standard Java proxy system properties, and writeProxies
 * and readProxies persist them.
 */
package ice.net;

import ice.util.Defs;

import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ProxyManager {
	private static Proxy defaultGlobalProxy;
	private static Hashtable defaultProxyDomains=new Hashtable();

	private boolean useProxies;

    private Hashtable globalProxies=new Hashtable();


	private Hashtable proxyDomains=new Hashtable();





	private Vector noProxyList=new Vector();




    /**
     * Registers an http proxy from http.proxyHost and a tunneling https proxy from
     * https.proxyHost, each on port 80 unless a port is set; an empty host counts as unset. Any
     * registered proxy turns proxy use on, and http.nonProxyHosts is split on '|' into no-proxy
     * entries.
     */
    private final void readProperties(){
        String value=Defs.sysProperty("http.proxyHost");
        if("".equals(value)){
            value=null;
        }
        int port=Defs.sysPropertyInt("http.proxyPort",80);
        if(value!=null){
            setGlobalProxy(new Proxy(value,port,"http"));
            setProxyUse(true);
        }
        value=Defs.sysProperty("https.proxyHost");
        if("".equals(value)){
            value=null;
        }
        port=Defs.sysPropertyInt("https.proxyPort",80);
        if(value!=null){
            setGlobalProxy(new Proxy(value,port,"https",true));
            setProxyUse(true);
        }
        String nonProxyHosts=Defs.sysProperty("http.nonProxyHosts");
        if(nonProxyHosts!=null){
            StringTokenizer strtok=new StringTokenizer(nonProxyHosts,"|");
            while(strtok.hasMoreTokens()){
                setNoProxy(strtok.nextToken());
            }
        }
    }


    /**
     * Adds what the properties now name: existing entries stay, and a protocol's global proxy is
     * replaced.
     */
    public void rereadProperties(){

        readProperties();
    }


	public boolean getProxyUse(){
		return useProxies;
	}


	public void setProxyUse(boolean pproxyuse){
		this.useProxies=pproxyuse;
	}

	public void removeAllProxies() {
		proxyDomains.clear();
        globalProxies.clear();
	}


	/**
	 * One global proxy per protocol; a new one for the same protocol replaces the old, and null is
	 * ignored.
	 */
	public void setGlobalProxy(Proxy pproxy) {
        if (pproxy != null) {
            globalProxies.put(pproxy.getProtocol(), pproxy);
        }
	}

    public Proxy getGlobalProxy() {
        return getGlobalProxy("http");
    }

    public Proxy getGlobalProxy(String protocol) {
        return (Proxy) globalProxies.get(protocol);
    }

    public Proxy[] getAllGlobalProxies() {
        Proxy[] result = new Proxy[globalProxies.size()];
        Enumeration proxies = globalProxies.elements();
        int pos = 0;
        for (; proxies.hasMoreElements(); ) {
            Proxy e = (Proxy) proxies.nextElement();
            result[pos] = e;
            pos++;
        }
        return result;
    }

	public void setProxyDomain(String pdomain,Proxy pproxy) {
		// The key is the domain plus the protocol with no separator, e.g. Example.com with an http
		// proxy gives example.comhttp.
		proxyDomains.put(pdomain.toLowerCase()+pproxy.getProtocol(),pproxy);
	}

	public void removeProxy(String pdomain){
	     removeProxy(pdomain,"http");
	}

	public void removeProxy(String pdomain,String pprotocol){
		proxyDomains.remove(pdomain.toLowerCase()+pprotocol);
	}

	/**
	 * Matches by identity, so only this exact Proxy object is removed, under every protocol it is
	 * stored for.
	 */
	public void removeGlobalProxy(Proxy proxy2remove){
		Enumeration keys=globalProxies.keys();
		while(keys.hasMoreElements()){
			String k=(String)keys.nextElement();
			Proxy v=(Proxy)globalProxies.get(k);
			if(v==proxy2remove){
				globalProxies.remove(k);
			}
		}
	}

	public Proxy getProxyForDomain(String pdomain){
		return getProxyForDomain(pdomain,"http");
	}

	public Proxy getProxyForDomain(String pdomain,String pprotocol){
		return (Proxy)proxyDomains.get(pdomain.toLowerCase()+pprotocol.toLowerCase());
	}

	public Proxy getProxy(String pDomain){
		return getProxyForDomain(pDomain);
	}


	/**
	 * Returns null, not an empty array, when no domain proxy exists.
	 */
	public Proxy[] getAllProxies(){
		int len=proxyDomains.size();
    	if(len==0){
    		return null;
    	}
    	Proxy[] result=new Proxy[len];
    	Enumeration keys=proxyDomains.keys();
    	for(int i=0;i<len;i++){
    		result[i]=(Proxy)proxyDomains.get(keys.nextElement());
    	}
    	return result;
	}



	public String[] getAllProxyDomainsByProtocol(String protocol){
		int len=proxyDomains.size();
    	if(len==0){
    		return null;
    	}
    	Vector resultVector=new Vector();
    	Enumeration keys=proxyDomains.keys();
    	for(int i=0;i<len;i++){
    		String entry=(String)keys.nextElement();
    		// Stripping the protocol suffix gives back the domain, e.g. example.comhttps gives
    		// example.com for https.
    		if(entry.endsWith(protocol)){
    			resultVector.addElement(entry.substring(0,entry.length()-protocol.length()));
    		}
    	}
    	String[] result=new String[resultVector.size()];
    	resultVector.copyInto(result);
    	return result;
    }

	public Enumeration elements(){
		if(proxyDomains!=null){
			return proxyDomains.keys();
		}

		return null;
	}



	public void setNoProxy(String pnoProxie) {
		if(!noProxyList.contains(pnoProxie.toLowerCase())){
			noProxyList.addElement(pnoProxie.toLowerCase());
		}
	}

	/**
	 * Replaces the whole list rather than adding to it.
	 */
	public synchronized void setNoProxy(String[] pNoProxieAr) {
		noProxyList=new Vector(pNoProxieAr.length);
		for(int i=0;i<pNoProxieAr.length;i++){
			noProxyList.addElement(pNoProxieAr[i].toLowerCase());
		}
	}

	public String[] getNoProxy(){
		String[] noproxies=new String[noProxyList.size()];
		noProxyList.copyInto(noproxies);
		return noproxies;

	}

	public boolean isNoProxy(String pdomain){
		String domain=pdomain.toLowerCase();
		// an entry may start or end with the wildcard '*', as in http.nonProxyHosts
		for(int i=0;i<noProxyList.size();i++){
			String entry=(String)noProxyList.elementAt(i);
			if(entry.equals(domain)
			   || entry.startsWith("*") && domain.endsWith(entry.substring(1))
			   || entry.endsWith("*") && domain.startsWith(entry.substring(0,entry.length()-1))){
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the three tables in a fixed order that readProxies reads back; failures are dropped,
	 * and useProxies is not written.
	 */
	public synchronized void writeProxies(ObjectOutput pout) {
			 try {
					 pout.writeObject(proxyDomains);
					 pout.writeObject(noProxyList);
                 pout.writeObject(globalProxies);
			 } catch (Exception e) {
			}
	}

	/**
	 * A failure partway leaves the tables read before it replaced and the rest unchanged.
	 */
	public synchronized void readProxies(ObjectInput pin) {
		try {
			 proxyDomains=(Hashtable)pin.readObject();
			 noProxyList=(Vector)pin.readObject();
             globalProxies=(Hashtable)pin.readObject();
		 } catch (Exception e) {
		 }
	}

	public Proxy whatProxy(String domain) {
		if (useProxies) {
		if(!isNoProxy(domain)){
			return whatProxy(domain,"http");
		}
	}
		return null;
	}


    public Proxy whatProxy(String domain,String protocol){
        if (useProxies) {
            if (!isNoProxy(domain)) {
                Proxy proxy = getProxyForDomain(domain, protocol);
                if (proxy == null) {
                    // With no domain entry for this protocol, the global proxy for it is used,
                    // which may also be null.
                    proxy = (Proxy) globalProxies.get(protocol);
                }
                return proxy;
            }
        }
        return null;
    }

	public ProxyManager() {
            readProperties();
	}
}
