package ice.net;

import java.io.IOException;

/**
 * The server refused the request (status 403).
 */
public class ForbiddenException extends IOException {
    /**
     * The message is the refused URL, so it can be reported.
     */
    public ForbiddenException(String url) {
        super(url);
    }
}
