package ice.util;

import java.io.IOException;

/**
 * A failure of the library, identified by three number codes: the area, the
 * operation and the cause. It carries the codes only.
 */
public class ICEException extends IOException {

    public ICEException(int area, int operation, int cause) {
        // The message is the codes joined by dots, so 3, 1, 7 gives "3.1.7".
        super(area + "." + operation + "." + cause);
    }
}
