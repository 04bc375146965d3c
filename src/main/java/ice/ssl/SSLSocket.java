package ice.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLSocketFactory;

/**
 * A TLS socket: either opened directly to a server, or layered over a socket
 * that a proxy's CONNECT has already joined to the server. The handshake
 * runs on the JVM's TLS implementation and checks the server's name.
 */
public class SSLSocket extends Socket {

    private final javax.net.ssl.SSLSocket tls;

    /** TLS over a tunnel that is already connected to host. */
    public SSLSocket(Socket tunnel, String host) throws IOException {
        // Autoclose is true, so closing the TLS socket also closes the tunnel. The host name, not
        // the tunnel's address, is what the certificate is checked against.
        this((javax.net.ssl.SSLSocket) factory().createSocket(tunnel, host, tunnel.getPort(), true));
    }

    /** A direct TLS connection; the address keeps the host name it was looked up by. */
    public SSLSocket(InetAddress address, int port) throws IOException {
        // Passing the name rather than the address lets the handshake check the certificate
        // against it.
        this((javax.net.ssl.SSLSocket) factory().createSocket(address.getHostName(), port));
    }

    private SSLSocket(javax.net.ssl.SSLSocket tls) throws IOException {
        this.tls = tls;
        javax.net.ssl.SSLParameters params = tls.getSSLParameters();
        // With HTTPS endpoint identification, the handshake fails when the certificate does not
        // match the host name.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        tls.setSSLParameters(params);
        // The handshake runs now, so a failure surfaces as an IOException from the constructor and
        // not on first use.
        tls.startHandshake();
    }

    private static SSLSocketFactory factory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /**
     * The superclass socket is never connected, so every method in use must go to the TLS socket.
     */
    public InputStream getInputStream() throws IOException {
        return tls.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return tls.getOutputStream();
    }

    public synchronized void close() throws IOException {
        tls.close();
    }

    public synchronized void setSoTimeout(int timeout) throws SocketException {
        tls.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        tls.setTcpNoDelay(on);
    }

    public InetAddress getInetAddress() {
        return tls.getInetAddress();
    }

    public int getPort() {
        return tls.getPort();
    }
}
