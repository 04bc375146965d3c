package ice.net;

import java.util.EventListener;

/**
 * Hears the AuthenticationManager's events; on an unknown request for
 * credentials the listener supplies them in the event.
 */
public interface AuthenticationListener extends EventListener {
    /**
     * Called for each event; for a credential request the listener fills them into e.
     */
    void onAuthenticationEvent(AuthenticationEvent e);
}
