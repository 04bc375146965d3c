package ice.net;

import java.util.EventObject;

/**
  * an event notifing interested parties that Authentication has been set,
 * or may have otherwise changed
 *
 */
public class AuthenticationEvent extends EventObject {

    /**
     * set by AuthenticationManager when its extractAuthentication is called and it does not find
     * an existing authentication for the realm, it then fires this event and listeners
     * presumably prompt for the password interactively
     */
    public static final int UNKNOWN_INCOMING = 1;
    /**
     * Both fields are set once, in the constructor. Listeners receive the live Authentication and
     * may fill in its user name and password.
     */
    private int eventType;
    private Authentication authentication;

    public int getType() { return eventType; }
    public Authentication getAuthentication() { return authentication; }

    public AuthenticationEvent(int type, Authentication auth, Object source) {
        super (source);
        eventType = type;
        authentication = auth;
    }
}
