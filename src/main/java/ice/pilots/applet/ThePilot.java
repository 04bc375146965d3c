/*
 * Hosts one applet in a viewport. createComponent builds the BorderLayout panel and its
 * AppletViewer, which must happen before parse, since parse loads the applet and then queues its
 * start. clear, dispose and onLowMemory queue the stop, destroy and dispose sequence. Static
 * helpers map an applet back to its pilot and viewport through its applet context.
 */
package ice.pilots.applet;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;

public class ThePilot extends Pilot {
    /**
     * Shared by every pilot; AppletViewer.getAudioClip asks it before anything else.
     */
    private static AudioClipCallback audioCallback;

    AppletViewer viewer;
    private Panel appletPanel; 	  // Applet panel

    public static void setAudioClipCallback( AudioClipCallback f) {
        audioCallback = f;
    }
    public static AudioClipCallback getAudioClipCallback() {
        return audioCallback;
    }

    public Component createComponent() {
	appletPanel = new Panel();
        appletPanel.setLayout(new BorderLayout());
        viewer = new AppletViewer(this, appletPanel);
	return appletPanel;
    }

    public void clear(String reason) {
        // The pilot is kept for a new applet in this viewport: the running one goes, a fresh viewer loads the next.
        if (viewer != null && viewer.getAppletComponent() != null) {
            viewer.doStop();
            appletPanel.removeAll();
            viewer = new AppletViewer(this, appletPanel);
        }
    }

    public void parse(ContentLoader contentLoader) {
	viewer.loadApplet(contentLoader);
        try {
            // Blocks the calling thread for 200 ms between loading and queuing the start; an
            // interrupt during the pause is swallowed.
            Thread.sleep(200);
        } catch (Exception ex) {
        }
        viewer.doStart();
    }

    public void dispose() {
        viewer.doStop();
	super.dispose();
    }

    public void onLowMemory() {
        viewer.doStop();
    }

    public Applet getApplet() {
	return viewer.getAppletComponent();
    }

    AppletStub getAppletStub() {
	if (viewer != null) {
	    return viewer;
	}
	return null;
    }

    public static ThePilot getAppletPilot(Applet a) {
	AppletContext ac = a.getAppletContext();
	// Only applets whose context is an AppletViewer map back to a pilot; any other context gives
	// null.
	if (ac instanceof AppletViewer) {
	    return ((AppletViewer)ac).pilot;
	} else {
	    return null;
	}
    }

    public static Viewport getAppletView(Applet a) {
	ThePilot p = getAppletPilot(a);
	if (p != null) {
	    return p.getPilotViewport();
        } else {
	    return null;
        }
    }
}
