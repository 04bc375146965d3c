/*
 * Runs the library's HTTP client end to end through plain java.net.URL calls, after installing the
 * library's handler factory. Most tests start a JDK HttpServer on a free loopback port. Its
 * handler writes "METHOD URI from PORT" to the shared log before replying, so a test can count the
 * requests that reached the server and see which client port sent them. slowReply instead serves
 * one raw reply in pieces 100 ms apart, to exercise parsing across reads and broken connections.
 * stop() runs after every test and resets the server and the static managers of HttpURLConnection,
 * so no test sees another's cookies, cache, credentials or proxy.
 */
package ice.net;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The HTTP client jobs, through the URL handlers the factory installs, against servers on 127.0.0.1. */
public class NetTest {

    /**
     * The running server; every test that starts one, the HTTPS test included, stores it here so
     * stop() shuts it down.
     */
    static HttpServer server;
    /**
     * Added to from the server's threads, hence the synchronized blocks around add.
     */
    static final List<String> log = new ArrayList<String>();

    @BeforeClass
    public static void install() {
        try {
            // A JVM accepts such a factory only once and throws an Error on a second call; the
            // Error is swallowed so the tests still run when the factory is already installed.
            URL.setURLStreamHandlerFactory(new ice.util.net.URLStreamHandlerFactory());
        } catch (Error alreadyInstalled) {
        }
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
        server = null;
        // The client's managers are static; clearing them keeps one test's cache, cookies,
        // credentials or proxy out of the next.
        HttpURLConnection.setCacheManager(null);
        HttpURLConnection.setCookieManager(null);
        HttpURLConnection.setAuthenticationManager(null);
        HttpURLConnection.setProxyManager(null);
        log.clear();
    }

    interface Reply { void reply(HttpExchange x) throws IOException; }

    static String start(final Reply r) throws IOException {
        // Port 0 lets the system pick a free port; the returned base names localhost, though the
        // socket is bound to 127.0.0.1.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                synchronized (log) { log.add(x.getRequestMethod() + " " + x.getRequestURI() + " from " + x.getRemoteAddress().getPort()); }
                // Announced on every reply so the client may keep the connection; the first test
                // checks this by comparing client ports in the log.
                x.getResponseHeaders().add("Connection", "keep-alive");
                r.reply(x);
                x.close();
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort();
    }

    static void send(HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        // For HttpServer a length of 0 means a chunked body and -1 means no body; a 304 must have
        // none, so its text is dropped.
        x.sendResponseHeaders(code, code == 304 ? -1 : 0); // length 0: chunked
        if (code != 304) x.getResponseBody().write(b);
    }

    /**
     * Reads to end of stream and decodes the bytes as UTF-8; every reply in these tests is ASCII
     * text.
     */
    static String read(URLConnection c) throws IOException {
        InputStream in = c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) out.write(b);
        in.close();
        return out.toString("UTF-8");
    }

    static String body(HttpExchange x) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = x.getRequestBody();
        for (int b; (b = in.read()) != -1;) out.write(b);
        return out.toString("UTF-8");
    }

    /** A one-request server that writes each chunk's data and the CRLF that ends it in separate packets. */
    static String slowChunks(final String... chunks) throws IOException {
        // For the chunks hello, world and ! the parts are the header block, 5\r\nhello, \r\n,
        // 5\r\nworld, \r\n, 1\r\n!, \r\n and the last chunk 0\r\n\r\n: eight writes, about 800 ms
        // in all.
        List<String> parts = new ArrayList<String>();
        parts.add("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n");
        for (String c : chunks) {
            parts.add(Integer.toHexString(c.length()) + "\r\n" + c);
            parts.add("\r\n");
        }
        parts.add("0\r\n\r\n");
        return "http://127.0.0.1:" + slowReply(false, parts.toArray(new String[0])) + "/";
    }

    /** A one-request server that writes the given parts of its reply 100 ms apart, then closes, with a reset if asked. */
    static int slowReply(final boolean reset, final String... parts) throws IOException {
        // accept is called once, so only one client is ever served.
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        new Thread() {
            public void run() {
                // Try-with-resources closes the accepted socket and then the server socket once
                // the parts are written; any failure, such as the client going away, is ignored.
                try (ServerSocket close = ss; Socket s = ss.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // Skips the request up to its blank line; a request body is never read, and
                    // none of these clients send one.
                    while (!r.readLine().isEmpty()) { }
                    for (String p : parts) {
                        s.getOutputStream().write(p.getBytes());
                        s.getOutputStream().flush();
                        Thread.sleep(100);
                    }
                    // Turning linger on with a timeout of 0 makes the close that follows reset the
                    // connection instead of ending it normally.
                    if (reset) s.setSoLinger(true, 0);
                } catch (Exception e) {
                }
            }
        }.start();
        // The socket is already bound and listening, so a client may connect as soon as the port
        // is returned, before the thread reaches accept.
        return ss.getLocalPort();
    }

    /** An authentication manager that answers ann/pw to every request and notes the realms asked for. */
    static AuthenticationManager answering(final List<String> asked) {
        // Every event gets the same user and password, and its realm is recorded in asked, so
        // tests can check how often the listener was consulted.
        AuthenticationManager am = new AuthenticationManager();
        am.addAuthenticationListener(new AuthenticationListener() {
            public void onAuthenticationEvent(AuthenticationEvent e) {
                asked.add(e.getAuthentication().getRealm());
                e.getAuthentication().setUserName("ann");
                e.getAuthentication().setPassword("pw");
            }
        });
        return am;
    }

    @Test
    public void getChunkedKeptAliveRedirectAndPost() throws Exception {
        String base = start(new Reply() {
            public void reply(HttpExchange x) throws IOException {
                String p = x.getRequestURI().getPath();
                if (p.equals("/old")) {
                    x.getResponseHeaders().add("Location", "/new");
                    x.sendResponseHeaders(302, -1);
                } else if (x.getRequestMethod().equals("POST"))
                    send(x, 200, "got " + body(x) + " as " + x.getRequestHeaders().getFirst("Content-Type"));
                else
                    send(x, 200, "chunk of " + p + " for " + x.getRequestHeaders().getFirst("User-Agent"));
            }
        });
        // /old answers 302 to /new, so reading it yields the body of /new: the client follows the
        // redirect itself.
        URLConnection c = new URL(base + "/old").openConnection();
        assertTrue(c instanceof HttpURLConnection);
        assertTrue(read(c).startsWith("chunk of /new for "));
        // Only the first 20 characters are compared, since the rest is whatever User-Agent the
        // client sends.
        assertEquals("chunk of /again for ", read(new URL(base + "/again").openConnection()).substring(0, 20));

        HttpURLConnection post = (HttpURLConnection) new URL(base + "/form").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Writing a body before reading makes this a POST; the server echoes the body and its
        // Content-Type.
        post.getOutputStream().write("a=1&b=2".getBytes());
        assertEquals("got a=1&b=2 as application/x-www-form-urlencoded", read(post));

        // There are four requests: /old, /new, /again and /form. Every log line must show the
        // first client port, so the kept-alive connection served them all.
        assertEquals(4, log.size());
        String port = log.get(0).replaceAll(".* from ", "");
        for (String line : log) assertEquals(log.toString(), port, line.replaceAll(".* from ", ""));

        URLConnection slow = new URL(slowChunks("hello", "world", "!")).openConnection();
        byte[] b = new byte[100];
        int n = slow.getInputStream().read(b, 0, 100); // takes all that is buffered
        // A zero-length read must answer 0 rather than block for more data or report end of
        // stream.
        assertEquals(0, slow.getInputStream().read(b, n, 0)); // as readAllBytes asks once its buffer is full
        // What the first read took plus the rest must be exactly helloworld!, so no chunk data is
        // lost or doubled and no chunk framing leaks into the body.
        assertEquals("helloworld!", new String(b, 0, n) + read(slow));
    }

    @Test
    public void proxyFromSystemProperties() throws Exception {
        start(new Reply() {
            public void reply(HttpExchange x) throws IOException {
                send(x, 200, "proxied " + x.getRequestURI());
            }
        });
        // The proxy properties point at the test server; the ProxyManager made afterwards is
        // expected to pick them up.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
        try {
            HttpURLConnection.setProxyManager(new ProxyManager());
            // far.invalid never resolves, so the reply can only come from the proxy, and the
            // echoed URI shows that the request line carried the absolute URL.
            assertEquals("proxied http://far.invalid/page", read(new URL("http://far.invalid/page").openConnection()));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void cookieSetThenSentBackByPath() throws Exception {
        String base = start(new Reply() {
            public void reply(HttpExchange x) throws IOException {
                if (x.getRequestURI().getPath().equals("/app/login")) {
                    // The first cookie is limited to /app; the second expired long ago, so it must
                    // not be stored at all.
                    x.getResponseHeaders().add("Set-Cookie", "sid=42; path=/app; HttpOnly");
                    x.getResponseHeaders().add("Set-Cookie", "old=1; path=/; expires=Thu, 01-Jan-1998 00:00:00 GMT");
                }
                send(x, 200, "cookie=" + x.getRequestHeaders().getFirst("Cookie"));
            }
        });
        HttpURLConnection.setCookieManager(new CookieManager());
        // The login request itself carries no cookie; the next request under /app sends only
        // sid=42, and /other, outside that path, sends none.
        assertEquals("cookie=null", read(new URL(base + "/app/login").openConnection()));
        assertEquals("cookie=sid=42", read(new URL(base + "/app/page").openConnection()));
        assertEquals("cookie=null", read(new URL(base + "/other").openConnection()));
    }

    @Test
    public void cachedPageRevalidatedAndKeptAcrossRestart() throws Exception {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        // changed half a minute ago: the cache keeps it, but asks the server again before using it
        final String modified = f.format(new Date(System.currentTimeMillis() - 30000));
        String base = start(new Reply() {
            public void reply(HttpExchange x) throws IOException {
                x.getResponseHeaders().add("ETag", "\"v1\"");
                x.getResponseHeaders().add("Last-Modified", modified);
                // A request that carries the ETag as If-None-Match is answered 304 with no body;
                // any other request gets 200.
                int code = "\"v1\"".equals(x.getRequestHeaders().getFirst("If-None-Match")) ? 304 : 200;
                // Each request adds two log lines, the request line from start's handler and this
                // status, so the statuses sit at odd indexes.
                synchronized (log) { log.add("status " + code); }
                send(x, code, "fresh body");
            }
        });
        File dir = Files.createTempDirectory("filecache").toFile();
        CacheManager cm = new CacheManager();
        cm.addCache(new FileCache(dir.getPath()));
        cm.useCache(true);
        HttpURLConnection.setCacheManager(cm);
        // The first read fills the cache from a 200; the second is revalidated and served from the
        // cache after a 304.
        assertEquals("fresh body", read(new URL(base + "/doc").openConnection()));
        assertEquals("fresh body", read(new URL(base + "/doc").openConnection()));
        ((FileCache) cm.getCache(0)).saveDictionary();
        // A new manager on the same directory must find the entry that saveDictionary wrote;
        // otherwise the third request would be a plain 200 instead of a 304.
        cm = new CacheManager();
        cm.addCache(new FileCache(dir.getPath()));
        cm.useCache(true);
        HttpURLConnection.setCacheManager(cm);
        assertEquals("fresh body", read(new URL(base + "/doc").openConnection()));
        // Six log lines for three requests: a 200, then two 304s.
        assertEquals(log.toString(), 6, log.size());
        assertEquals("status 200", log.get(1));
        assertEquals("status 304", log.get(3));
        assertEquals("status 304", log.get(5));
    }

    static String md5(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lower-case hex, two digits per byte, the form Digest responses are written in.
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes())) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    @Test
    public void basicAndDigestAnsweredThroughTheListener() throws Exception {
        String base = start(new Reply() {
            public void reply(HttpExchange x) throws IOException {
                String auth = x.getRequestHeaders().getFirst("Authorization");
                boolean digest = x.getRequestURI().getPath().startsWith("/d");
                try {
                    // The Digest answer expected is
                    // MD5(MD5(user:realm:password):nonce:MD5(method:uri)), the form without qop;
                    // Basic expects ann:pw in base64.
                    String expect = digest
                        ? md5(md5("ann:dr:pw") + ":n0nce:" + md5("GET:" + x.getRequestURI()))
                        : "Basic " + java.util.Base64.getEncoder().encodeToString("ann:pw".getBytes());
                    // Paths under /d demand Digest in realm dr and all others Basic in realm br; a
                    // request without the right answer gets 401 and a challenge.
                    if (auth == null || !auth.contains(expect)) {
                        x.getResponseHeaders().add("WWW-Authenticate", digest
                            ? "Digest realm=\"dr\", nonce=\"n0nce\"" : "Basic realm=\"br\"");
                        x.sendResponseHeaders(401, -1);
                        return;
                    }
                    send(x, 200, "welcome");
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        });
        List<String> asked = new ArrayList<String>();
        HttpURLConnection.setAuthenticationManager(answering(asked));
        // /b/page costs two requests, the 401 and the retry with credentials; /b/next needs only
        // one.
        assertEquals("welcome", read(new URL(base + "/b/page").openConnection()));
        assertEquals("welcome", read(new URL(base + "/b/next").openConnection()));
        assertEquals(log.toString(), 3, log.size()); // the second page sends the known credentials at once
        assertEquals("welcome", read(new URL(base + "/d/page").openConnection()));
        // The listener is asked once per realm: br only for the first page, then dr.
        assertEquals("[br, dr]", asked.toString());
    }

    @Test
    public void httpsGet() throws Exception {
        File ks = new File(Files.createTempDirectory("tls").toFile(), "ks.p12");
        // keytool from the running JDK makes a self-signed RSA key for localhost, with a matching
        // subject alternative name, valid for two days, in a PKCS12 store.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-keyalg", "RSA", "-alias", "srv", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", ks.getPath(), "-storepass", "secret")
            .redirectErrorStream(true).start();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(ks), "secret".toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as key store and trust store, so this context trusts the
        // self-signed certificate.
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Made the JVM default, so code that takes the default SSL context trusts the test
        // certificate.
        SSLContext.setDefault(ctx);

        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ctx));
        // Stored in server so that stop() shuts this one down as well.
        server = s;
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange x) throws IOException {
                send(x, 200, "secret page");
                x.close();
            }
        });
        s.start();
        // The host is localhost, the name in the certificate, even though the server is bound to
        // 127.0.0.1.
        URLConnection c = new URL("https://localhost:" + s.getAddress().getPort() + "/").openConnection();
        // The factory hands https URLs to this package's HttpsURLConnection.
        assertTrue(c instanceof HttpsURLConnection);
        assertEquals("secret page", read(c));
    }

    @Test(timeout = 20000)
    public void repliesHandedBackAsSent() throws Exception {
        final int[] count = new int[1];
        String base = start(new Reply() {
            public void reply(HttpExchange x) throws IOException {
                String p = x.getRequestURI().getPath();
                // A request to /since with If-Modified-Since gets 304; /bad fails with 400 only
                // the first time; paths not listed get 500.
                if (p.equals("/since") && x.getRequestHeaders().getFirst("If-Modified-Since") != null)
                    send(x, 304, "");
                else if (p.equals("/bad"))
                    send(x, ++count[0] == 1 ? 400 : 200, "try " + count[0]);
                else if (p.equals("/up"))
                    send(x, 200, "up");
                else if (p.equals("/empty"))
                    x.sendResponseHeaders(200, -1);
                else if (p.equals("/plain") && x.getRequestHeaders().getFirst("Authorization") == null) {
                    x.getResponseHeaders().add("WWW-Authenticate", "Basic realm=plain");
                    x.sendResponseHeaders(401, -1);
                } else if (p.equals("/plain"))
                    send(x, 200, "welcome");
                else
                    send(x, 500, "down " + p);
            }
        });
        HttpURLConnection since = (HttpURLConnection) new URL(base + "/since").openConnection();
        // Set to now, so the server answers 304, and getInputStream must pass that status on as
        // the response code rather than throw.
        since.setIfModifiedSince(System.currentTimeMillis());
        since.getInputStream();
        assertEquals(304, since.getResponseCode());
        // The first /bad request gets 400 with the body try 1; the body read here is try 2, so the
        // client asked again after the 400.
        assertEquals("try 2", read(new URL(base + "/bad").openConnection()));
        // the addresses after the first are fallbacks, tried in turn while the reply fails
        assertEquals("up", read(new URL(base + "/down/" + base + "/up").openConnection()));

        // The connection manager is static and stop() does not reset it, so persistence is turned
        // back on in finally.
        HttpURLConnection.getConnectionManager().setPersistent(false);
        try {
            assertEquals("", read(new URL(base + "/empty").openConnection())); // Content-length 0, kept open
        } finally {
            HttpURLConnection.getConnectionManager().setPersistent(true);
        }

        List<String> asked = new ArrayList<String>();
        HttpURLConnection.setAuthenticationManager(answering(asked));
        // The realm in this challenge is unquoted, yet the listener is still asked with the realm
        // plain.
        assertEquals("welcome", read(new URL(base + "/plain").openConnection()));
        assertEquals("[plain]", asked.toString());

        URLConnection lost = new URL("http://nohost.invalid/").openConnection();
        // Asking for a header of a host that cannot be found gives null; only reading the body
        // reports the failure.
        assertNull(lost.getHeaderField("Server"));
        try {
            lost.getInputStream();
            fail("the lookup failure is reported");
        } catch (java.net.UnknownHostException expected) {
        }
    }

    @Test(timeout = 20000)
    public void proxyCredentialsStayWithTheProxy() throws Exception {
        start(new Reply() {
            public void reply(HttpExchange x) throws IOException {
                String pa = x.getRequestHeaders().getFirst("Proxy-Authorization");
                if (!x.getRequestURI().isAbsolute())
                    send(x, 200, "direct, proxy credentials " + pa);
                else if (pa == null) {
                    x.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"pr\"");
                    x.sendResponseHeaders(407, -1);
                } else if (x.getRequestMethod().equals("POST"))
                    send(x, 200, "posted " + body(x));
                else {
                    x.getResponseHeaders().add("Location", "http://127.0.0.1:" + server.getAddress().getPort() + "/landed");
                    x.sendResponseHeaders(302, -1);
                }
            }
        });
        ProxyManager pm = new ProxyManager();
        // Every request goes to the test server as proxy, except hosts matching 127.*, which are
        // reached directly.
        pm.setGlobalProxy(new Proxy("localhost", server.getAddress().getPort()));
        pm.setProxyUse(true);
        pm.setNoProxy("127.*");
        HttpURLConnection.setProxyManager(pm);
        HttpURLConnection.setAuthenticationManager(answering(new ArrayList<String>()));
        assertEquals("direct, proxy credentials null", read(new URL("http://far.invalid/page").openConnection()));

        HttpURLConnection post = (HttpURLConnection) new URL("http://other.invalid/form").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write("a=1".getBytes());
        // A POST through the same proxy must still arrive with its body a=1 whole.
        assertEquals("posted a=1", read(post));
    }

    @Test(timeout = 20000)
    public void httpsProxyClosingEarlyIsAnError() throws Exception {
        // The fake proxy sends only a status line, never the blank line that ends the headers, and
        // then closes.
        int port = slowReply(false, "HTTP/1.0 200 Connection established\r\n");
        ProxyManager pm = new ProxyManager();
        pm.setGlobalProxy(new Proxy("127.0.0.1", port, "https", true));
        pm.setProxyUse(true);
        HttpURLConnection.setProxyManager(pm);
        try {
            // The https request goes through that proxy; the closed tunnel must come out as an
            // IOException rather than as a reply.
            new URL("https://far.invalid/").openConnection().getInputStream();
            fail("the closed tunnel is reported");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 20000)
    public void chunkedBodyCutByAResetIsAnError() throws Exception {
        // Two cut bodies: a chunk announced as 10 bytes (hex a) of which only 5 arrive, and a
        // whole 5-byte chunk with no last chunk after it. Both end in a reset.
        for (String body : new String[] { "a\r\nhello", "5\r\nhello\r\n" }) {
            try {
                read(new URL("http://127.0.0.1:" + slowReply(true, "HTTP/1.1 200 OK\r\nConnection: keep-alive\r\n"
                    + "Transfer-Encoding: chunked\r\n\r\n", body) + "/").openConnection());
                fail("the reset is reported for " + body);
            } catch (IOException expected) {
            }
        }
    }

    static String headers(HttpURLConnection h) {
        StringBuilder sb = new StringBuilder();
        // Starts at index 1, past the status line, and stops at the first null key.
        for (int i = 1; h.getHeaderFieldKey(i) != null; i++) sb.append(h.getHeaderFieldKey(i) + "=" + h.getHeaderField(i) + " ");
        return sb.toString();
    }

    @Test(timeout = 20000)
    public void connReadsRepliesSplitAcrossReads() throws Exception {
        // Header B's value arrives as 2 in one packet and 2 in the next, and the blank line is
        // split into \r and \n. The expected b=22, with lower-case names, shows the headers are
        // joined across reads.
        int port = slowReply(false, "HTTP/1.1 200 OK\r\nA: 1\r\nB: 2", "2\r\n\r", "\nbo", "dy");
        HttpURLConnection h = new HttpURLConnection(new URL("http://127.0.0.1:" + port + "/"));
        // Conn is driven directly on a raw socket, filling h's headers and returning the body
        // stream without going through URL.
        InputStream in = new Conn(new Socket("127.0.0.1", port)).getInputStream(h);
        assertEquals("a=1 b=22 ", headers(h));
        byte[] b = new byte[100];
        assertEquals(2, in.read(b, 0, 100)); // what is buffered, without waiting for more
        // With no Content-Length and no chunking, the body runs until the connection closes: bo
        // came with the end of the headers, and d and y are read one at a time from the last
        // packet.
        assertEquals("body", new String(b, 0, 2) + (char) in.read() + (char) in.read());

        // Here the headers arrive whole and the body later; reading to end of stream, which comes
        // when the server closes, gives all of the body.
        port = slowReply(false, "HTTP/1.1 200 OK\r\nA: 1\r\n\r\n", "body");
        h = new HttpURLConnection(new URL("http://127.0.0.1:" + port + "/"));
        in = new Conn(new Socket("127.0.0.1", port)).getInputStream(h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != -1;) out.write(c);
        assertEquals("body", out.toString("UTF-8"));
    }

    @Test
    public void aboutServedAndMailtoHandedOn() throws Exception {
        assertEquals("<html></html>", read(new URL("about:blank").openConnection()));
        URLConnection mail = new URL("mailto:ann@example.invalid").openConnection();
        // mailto is not fetched: the connection gives a marker content type and an empty stream.
        assertEquals("application/external", mail.getContentType());
        assertEquals(-1, mail.getInputStream().read());
        // The three HTTP date forms, RFC 850, RFC 1123 and asctime, must parse to the same
        // instant; text that is no date gives null.
        Date d = Util.parseDate("Sunday, 06-Nov-94 08:49:37 GMT");
        assertEquals(Util.parseDate("Sun, 06 Nov 1994 08:49:37 GMT"), d);
        assertEquals(d, Util.parseDate("Sun Nov  6 08:49:37 1994"));
        assertNull(Util.parseDate("yesterday"));
    }

    @Test
    public void cookieTotalFollowsRemovals() throws Exception {
        URL u = new URL("http://localhost/");
        CookieManager cm = new CookieManager();
        cm.setMaxTotalCookieSize(100);
        cm.addCookie(Cookie.parseFromString(u, "keep=1; expires=Fri, 01-Jan-2100 00:00:00 GMT")); // 45
        cm.addCookie(Cookie.parseFromString(u, "sid=123456789012345678901234567890; path=/")); // 42
        // With a limit of 100, keep (45) and sid (42) make 87. Once the session cookie sid is
        // removed, b (39) fits beside keep, 84 in all; had sid's size stayed counted, the total
        // would be 126, past the limit.
        cm.removeAllSessionCookies();
        cm.addCookie(Cookie.parseFromString(u, "b=1234567890123456789012345678901234567")); // 39
        assertEquals(2, cm.getAllCookies().length); // 45 + 39 fit: "keep" is not overwritten
        assertEquals("keep", cm.getAllCookies()[0].getName());
        // After every cookie is removed the total starts from zero again, so sid and b, 81
        // together, both fit.
        cm.removeAllCookies();
        cm.addCookie(Cookie.parseFromString(u, "sid=123456789012345678901234567890; path=/"));
        cm.addCookie(Cookie.parseFromString(u, "b=1234567890123456789012345678901234567"));
        assertEquals(2, cm.getAllCookies().length);
    }

    @Test
    public void refusedCacheGrowthSubmitsNoTruncatedCopy() throws Exception {
        final List<byte[]> submitted = new ArrayList<byte[]>();
        // Records what would be handed to the cache instead of storing it.
        CacheManager cm = new CacheManager() {
            public synchronized void submit(byte[] data, java.net.HttpURLConnection conn) {
                submitted.add(data);
            }
        };
        cm.addCache(new MemoryCache());
        cm.useCache(true);
        final InputStream body = new ByteArrayInputStream(new byte[20000]);
        Connection net = new Connection() {
            // Serves 20000 zero bytes, at most 3000 per read.
            public int read(byte[] b, int off, int n) throws IOException { return body.read(b, off, Math.min(n, 3000)); }
            public void close() { }
            public void disconnect() { }
            public InputStream getInputStream(HttpURLConnection c) { return null; }
        };
        // A stub page connection: nothing connects, and the body comes only from net.
        java.net.HttpURLConnection page = new java.net.HttpURLConnection(new URL("http://localhost/big")) {
            public void connect() { }
            public void disconnect() { }
            public boolean usingProxy() { return false; }
        };
        ice.util.memory.MemoryManager.setInstance(new ice.util.memory.MemoryManager() {
            public boolean canAllocate(int bytes) { return bytes < 8000; } // the first 4096 only
        });
        try {
            CachedInputStream in = new CachedInputStream(page, cm, net, new byte[0], 0, 0);
            byte[] b = new byte[4096];
            int refused = 0;
            // Reads until end of stream. A refused allocation throws ICEException, which is
            // counted, while n keeps its last value so the loop goes on.
            for (int n = 0; n >= 0;) {
                try { n = in.read(b, 0, b.length); } catch (ice.util.ICEException e) { refused++; }
            }
            in.close();
            assertTrue(refused > 0);
            // At least one growth was refused, and no partial body reached submit.
            assertEquals(0, submitted.size());
        } finally {
            // MemoryManager's instance is static, so it is cleared here and later tests do not
            // inherit the 8000-byte limit.
            ice.util.memory.MemoryManager.setInstance(null);
        }
    }

    @Test
    public void staleByAgeOrUnreadableDateAskedAgain() throws Exception {
        String base = start(new Reply() {
            public void reply(HttpExchange x) throws IOException {
                // /aged is fresh for 60 seconds but already an hour old on arrival; /odd has a
                // Last-Modified that cannot be parsed. Neither may be served from the cache.
                if (x.getRequestURI().getPath().equals("/aged")) {
                    x.getResponseHeaders().add("Cache-Control", "max-age=60");
                    x.getResponseHeaders().add("Age", "3600"); // kept an hour by a shared cache already
                } else
                    x.getResponseHeaders().add("Last-Modified", "some day");
                send(x, 200, "body");
            }
        });
        CacheManager cm = new CacheManager();
        cm.addCache(new MemoryCache());
        cm.useCache(true);
        HttpURLConnection.setCacheManager(cm);
        for (String p : new String[] { "/aged", "/aged", "/odd", "/odd" })
            assertEquals("body", read(new URL(base + p).openConnection()));
        // Four log lines: each of the four reads reached the server.
        assertEquals(log.toString(), 4, log.size());
        CachedObject o = cm.getCache(0).get(base + "/odd");
        // 172800000 ms is 48 hours; with both times moved back that far, isExpired must report the
        // cached /odd as stale.
        o.recieved -= 172800000; // as if received two days ago
        o.lastModified -= 172800000;
        assertTrue(cm.isExpired(o));
    }

    @Test
    public void handlersAfterUnload() throws Exception {
        ice.util.net.URLStreamHandlerFactory f = new ice.util.net.URLStreamHandlerFactory();
        // A factory made before the static unload must still hand out the about handler.
        ice.util.net.URLStreamHandlerFactory.unload();
        assertTrue(f.createURLStreamHandler("about") instanceof ice.net.about.Handler);
    }
}
