package ice.pilots.applet;

import java.applet.AudioClip;
import java.net.URL;

/**
 * Loads the audio clips of applets for the embedding program; registered
 * with ThePilot.setAudioClipCallback.
 */
public interface AudioClipCallback {
    /**
     * Called with the URL of the clip that an applet asks for.
     */
    AudioClip getAudioClip(URL url);
}
