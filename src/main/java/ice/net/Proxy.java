/*
 * Describes one proxy server. Host and protocol are lowercased on construction so lookups keyed by
 * them match regardless of case, and the port is kept as text and parsed on each getPort call.
 * Constructors that leave values out default to port 80, protocol http and no tunneling.
 */
package ice.net;

import java.io.Serializable;

public class Proxy implements Serializable {
	private String host;
	private String port;
	private String protocol;
    private boolean tunneling;
    private Authentication proxyAuth=null;

	public String getHost(){
		return host;
	}

    public void setProxyAuthentication(Authentication proxyAuth){
        this.proxyAuth=proxyAuth;
    }

    public Authentication getProxyAuthentication(){
        return proxyAuth;
    }

	/**
	 * Parses the stored text each time; constructors only store decimal integers, so this always
	 * succeeds.
	 */
	public int getPort(){
		return Integer.parseInt(port);
	}

	public String getProtocol(){
		return protocol;
	}

    public boolean isTunneling(){
        return tunneling;
    }

	public String toString(){
		  return getClass().getName()+"["+host+":"+port+"]";
	}

    public Proxy(String hostName) {
        host=hostName.toLowerCase();
        port="80";
        protocol="http";
        tunneling=false;
    }

	public Proxy(String hostName,int portNumber) {
		host=hostName.toLowerCase();
		port=""+portNumber;
		protocol="http";
        tunneling=false;
    }

	public Proxy(String hostName,int portNumber,String pprotocol) {
		host=hostName.toLowerCase();
		port=""+portNumber;
		protocol=pprotocol.toLowerCase();
        tunneling=false;
    }

    public Proxy(String hostName,int portNumber,String pprotocol,boolean tunneling) {
		host=hostName.toLowerCase();
		port=""+portNumber;
		protocol=pprotocol.toLowerCase();
        this.tunneling=tunneling;
	}

}
