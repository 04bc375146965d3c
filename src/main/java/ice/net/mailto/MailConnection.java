package ice.net.mailto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A mailto: or news: URL is not loaded: its type, application/external, tells
 * StormBase to hand it to the embedding program instead of rendering it.
 */
class MailConnection extends URLConnection {

    MailConnection(URL url) {
        super(url);
    }

    public void connect() throws IOException {
        // There is nothing to open; connect only marks the connection as done.
        connected = true;
    }

    public String getContentType() {
        return "application/external";
    }

    public InputStream getInputStream() throws IOException {
        // An empty stream, so a reader meets end of data at once.
        return new ByteArrayInputStream(new byte[0]);
    }
}
