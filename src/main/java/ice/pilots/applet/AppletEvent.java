package ice.pilots.applet;

import java.net.URL;

/**
 * One event of an applet's life cycle, queued for the viewer's handler
 * thread; url and targetFrame belong to a showDocument request.
 */
class AppletEvent {
    int id;
    URL url;
    String targetFrame;
    /**
     * Links the queued events into a singly linked list.
     */
    AppletEvent next;

    AppletEvent(int id) {
        this.id = id;
    }

    AppletEvent(int id, URL url, String targetFrame) {
        this.id = id;
        this.url = url;
        this.targetFrame = targetFrame;
    }
}
