package ice.net;

import ice.ssl.SSLSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * HTTPS connection built on SSLSocket. Through a proxy, a plain socket first opens a CONNECT
 * tunnel, and the secure socket is layered on it.
 */
public class HttpsURLConnection extends HttpURLConnection
{
	protected int getDefaultPort()
	{
		return 443;
	}
	
	protected Socket getSocketTunnel(Socket s, String host)
		throws IOException
	{
		return new SSLSocket(s, host);
	}
	
	protected Socket getSocket(InetAddress host, int port)
		throws IOException 
	{
		return new SSLSocket(host, port);
	}

	/**
	 *  creates a new socket connection (SSLSocket); when a proxy is set, the
	 *  secure socket is tunnelled through the proxy with a CONNECT request
	 */
	protected Socket createSocket(InetAddress host, int port) 
		throws IOException
	 {
		Socket socket = null;
		if (getProxy() != null)
		{
			socket = null;
			// The first attempt may only collect credentials from a 407 reply. The second retries
			// with them.
			for (int i = 0; i < 2; i++) // allow a couple of tries before giving up
			{
				// make a normal socket connection
				socket = new Socket(host, port);
				OutputStream out = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				// The CONNECT target is the url's own port, falling back to 443, not the proxy
				// port this socket connects to.
				int urlPort = url.getPort();
				if (urlPort == -1)
				{
					urlPort = getDefaultPort();
				}
				// if authentication info exists, insert it into the request header
				String request = null;
				String proxyRequest = null;
				Proxy p = getProxy();
				if (p != null)
				{
					Authentication auth = p.getProxyAuthentication();
					if (auth != null)
					{
						proxyRequest = "Proxy-Authorization: " + 
							auth.getAuthString();
					}
				}
				
				if (proxyRequest == null)
				{
					request = new String("CONNECT " 
						+ url.getHost() + ":" + urlPort + " HTTP/1.0\r\n\r\n");
				}
				else
				{
					request = new String("CONNECT " 
						+ url.getHost() + ":" + urlPort + " HTTP/1.0\r\n" + proxyRequest +
						"\r\n\r\n");
				}
					
				out.write(request.getBytes());
				//get the response
				boolean authenticate = false;
				int c = -1;
				// the last four characters read, first being the newest
				char first = ' ';
				char second = ' ';
				char third = ' ';
				char fourth = ' ';
				boolean done = false;
				while (!done)
				{
					fourth = third;
					third = second;
					second = first;
					c = in.read();
					if (c == -1)
					{
						// the proxy closed the connection before its reply header ended
						socket.close();
						throw new IOException("Proxy closed the connection during CONNECT");
					}
					first = (char)c;
					if (second == '\r' && first == '\n'
						&& fourth == '\r' && third == '\n')
					{
						done = true;
					}
					// Matches "403" or "407" anywhere in the reply header, not only in the status
					// code.
					if (third == '4' && second == '0' && first == '3')
					{
						authenticate = true;
					}
					if (third == '4' && second == '0' && first == '7')
					{
						authenticate = true;
						// After a 407, one read of up to 8000 bytes is searched for
						// Proxy-Authenticate. The text after its colon up to the next CRLF goes to
						// the authentication manager.
						byte[] b = new byte[8000];
						in.read(b);
						String reply = new String(b);
						// extract header info
						int index = reply.indexOf("Proxy-Authenticate");
						index = reply.indexOf(":", index);
						int endIndex = reply.indexOf("\r\n", index);
						String challenge = reply.substring(index+1, endIndex);
						challenge = challenge.trim();
						p.setProxyAuthentication(getAuthenticationManager().
								extractAuthentication(new URL("https", this.host, urlPort, "/"), null, 
									challenge));
						done = true;
					}
				}
				if (authenticate)
				{
					// we need to authenticate, so we need to close
					// this socket to force a new one to be opened next time
					// through the loop
					socket.close();
				}
				else
				{
					break;
				}
			}
			
			return getSocketTunnel(socket, getURL().getHost());
		}
		else
			return getSocket(host, port);
	}
	
	
	/**
	 *  constructs a secure connection for the browser to use
	 */
	public HttpsURLConnection(URL url)
	{
		super(url);
		ProxyManager proxyManager = getProxyManager();
		if (proxyManager != null)
		{
			currentProxy = proxyManager.whatProxy(this.url.getHost(), "https");
		}
		if (currentProxy == null)
		{
			host = this.url.getHost();
			// Without a proxy the connection targets the url host, with 443 when the url gives no
			// port. With a proxy it targets the proxy host and port.
			port = this.url.getPort() < 0 ? getDefaultPort() : this.url.getPort();
		}
		else
		{
			host = currentProxy.getHost();
			port = currentProxy.getPort();
		}
	}
}
