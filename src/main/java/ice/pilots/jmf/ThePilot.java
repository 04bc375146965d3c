package ice.pilots.jmf;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.media.CachingControl;
import javax.media.CachingControlEvent;
import javax.media.ControllerClosedEvent;
import javax.media.ControllerErrorEvent;
import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Duration;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.MediaLocator;
import javax.media.NoPlayerException;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.SizeChangeEvent;
import javax.media.StartEvent;
import javax.media.Time;

/**
 * The class implementing a Pilot for audio and video files; it is supposed to
 * work for all possible file formats as long as they can be decoded by the
 * installed JMF decoders
 */
public class ThePilot
    extends Pilot
    implements ControllerListener {
  protected Player player;
  protected Component visualComponent;
  protected Component controlComponent;
  protected Component progressBar;
  protected int controlPanelHeight;
  protected int videoWidth;
  protected int videoHeight;
  protected String mediaFile;
  protected boolean deallocateSync = false;

  protected Panel panel;

  /*
   * Returns the Pilot if the request is for the property "pilot" at Viewport or
   * Shell level
   */

  public Object getDynamicValueOnWindow(DynamicObject dynObj, String key,
                                        DynEnv de) {
    if (key.equals("pilot")) {
      return this;
    }
    else {
      return super.getDynamicValueOnWindow(dynObj, key, de);
    }
  }

  /** Create the Panel that will be shown by the Viewport */

  public Component createComponent() {
    panel = new Panel();
    panel.setLayout(new BorderLayout());
    return panel;
  }

  public void parse(ContentLoader cloader) {

    // A player left from earlier content is stopped and closed first, so only one player ever
    // feeds the panel and the listener.
    if (player != null) {
      dispose();
      player = null;
    }

    MediaLocator ml = null;

    mediaFile = cloader.getLocation();

    int indexOfLocalHost = mediaFile.indexOf("//localhost");
    if (indexOfLocalHost > 0) {
      mediaFile = mediaFile.substring(0, indexOfLocalHost)
          + mediaFile.substring(indexOfLocalHost + 11);
    }

    firePropertyChange("location", null, mediaFile);
    firePropertyChange("title", null, "Loading " + mediaFile);

    try {
      ml = new MediaLocator(mediaFile);
      if (ml == null) {
        Fatal("Can't build URL for " + mediaFile);
      }

      // Create an instance of a player for this media
      try {
        player = Manager.createPlayer(ml);
      }
      catch (NoPlayerException e) {
        Fatal("Could not create player for " + ml);
      }

      // Add ourselves as a listener for player's events
      player.addControllerListener(this);
    }
    catch (MalformedURLException e) {
      Fatal("Invalid media file URL!");
    }
    catch (IOException e) {
      Fatal("IO exception creating player for " + ml);
    }
    // Starting an unrealized player takes it through realize and prefetch, and each step reports
    // back through controllerUpdate.
    if (player != null) {
      player.start();
    }
  }

  /** Does some cleanup */

  public void dispose() {
    super.dispose();
    if (player != null) {
      deallocateSync = true;
      player.stop();
      player.deallocate();
      deallocateSync = false;

      player.close();
      controlComponent = null;
      visualComponent = null;
      progressBar = null;
    }
  }

  /**
   * Fatal always throws, so nothing after a call to it runs; if createPlayer fails, no listener is
   * added and start is not reached. Thrown from parse, the loader reports it as a content error.
   */
  protected void Fatal(String str) {
    throw new RuntimeException(str);
  }

  /** Do the right things when an event from the player is generated */

  public synchronized void controllerUpdate(ControllerEvent event) {

    // Events that arrive after dispose or after an error find player null and are ignored.
    if (player == null) {
      return;
    }

    if (event instanceof RealizeCompleteEvent) {

      if (progressBar != null) {
        panel.remove(progressBar);
        progressBar = null;
      }

      // default panel size when there is no visual component
      int panelWidth = 320;
      int panelHeight = 0;

      if (controlComponent == null) {
        if ( (controlComponent = createControlBar()) != null) {
          controlPanelHeight = controlComponent.getPreferredSize().height;
          panel.add(controlComponent, BorderLayout.SOUTH);
          panelHeight += controlPanelHeight;
        }
      }

      if (visualComponent == null) {
        if ( (visualComponent = player.getVisualComponent()) != null) {
          panel.add(visualComponent, BorderLayout.CENTER);
          Dimension size = visualComponent.getPreferredSize();
          videoWidth = size.width;
          videoHeight = size.height;
          panelWidth = videoWidth;
          panelHeight += videoHeight;
          visualComponent.setSize(videoWidth, videoHeight);
        }
      }

      panel.setSize(panelWidth, panelHeight);

      if (controlComponent != null) {
        // The control bar sits directly under the video, starting at y = videoHeight.
        controlComponent.setBounds(0, videoHeight, panelWidth,
                                   controlPanelHeight);
        controlComponent.invalidate();
      }

      // Validating the parent makes the surrounding layout pick up the new panel size.
      if (panel.getParent() != null) {
        panel.getParent().validate();
      }
      firePropertyChange("jmfEvent", mediaFile, "playerRealized");
      return;
    }

    else if (event instanceof PrefetchCompleteEvent) {
      return;
    }
    else if (event instanceof StartEvent) {
      firePropertyChange("title", null, "Playing " + mediaFile);
      return;
    }
    else if (event instanceof CachingControlEvent) {
      CachingControl cc = ( (CachingControlEvent) event).getCachingControl();
      long progress = cc.getContentProgress();
      long length = cc.getContentLength();
      String s = "loading ";
      // An unknown length (Long.MAX_VALUE or 0) shows only the byte count, which also keeps the
      // division below from dividing by zero.
      if (length == Long.MAX_VALUE || length == 0) {
        s = s + "(" + progress + " bytes)";
      }
      else if (length == progress) {
        s = s + "done";
      }
      else {
        // 512 bytes of 2048 gives "loading (25%)".
        s = s + "(" + (progress * 100) / length + "%)";
      }
      firePropertyChange("statusLine", null, s);
      return;
    }
    else if (event instanceof EndOfMediaEvent) {
      firePropertyChange("jmfEvent", mediaFile, "endOfMedia");
      return;
    }
    else if (event instanceof ControllerErrorEvent) {
      // Player is cleared before the Error is thrown, so later events from this player are dropped
      // by the null check.
      player = null;
      Fatal( ( (ControllerErrorEvent) event).getMessage());
      return;
    }
    else {
      if (event instanceof ControllerClosedEvent) {
        // A closed player leaves no components in the panel.
        panel.removeAll();
        return;
      }
    }

    // This is reached only by events that no branch above returned on.
    try {
      // SizeChangeEvent is only handled when the Sun implementation is present
      @SuppressWarnings("unused")
      Class dummy = Class.forName("com.sun.media.SizeChangeEvent");
      if (event instanceof SizeChangeEvent) {
        SizeChangeEvent sce = (SizeChangeEvent) event;
        int width = sce.getWidth();
        int height = sce.getHeight();

        if (width != videoWidth || height != videoHeight) {
          videoWidth = width;
          videoHeight = height;
        }

        // The panel is resized to the new video size plus the control bar height.
        panel.setSize(videoWidth, videoHeight + controlPanelHeight);
        visualComponent.setBounds(0, 0, videoWidth, videoHeight);

        if (controlComponent != null) {
          controlComponent.setBounds(0, videoHeight, videoWidth,
                                     controlPanelHeight);
          controlComponent.invalidate();
        }

        panel.validate();
      }
    }
    catch (ClassNotFoundException e) {
      return;
    }
  }

  /**
   * JMF's own control panel calls Component.getPeer, which JDKs after 8 no longer have; there a
   * bar of play and pause buttons takes its place, where play after the end starts over.
   */
  protected Component createControlBar() {
    try {
      Component.class.getMethod("getPeer");
      return player.getControlPanelComponent();
    }
    catch (NoSuchMethodException e) {
      Panel bar = new Panel(new FlowLayout(FlowLayout.LEFT));
      ActionListener l = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
          if (ae.getActionCommand().equals("Pause")) {
            playerStop();
            return;
          }
          Time d = player.getDuration();
          if (d != Duration.DURATION_UNKNOWN
              && player.getMediaNanoseconds() >= d.getNanoseconds()) {
            player.setMediaTime(new Time(0L));
          }
          playerStart();
        }
      };
      String[] names = {"Play", "Pause"};
      for (int i = 0; i < names.length; i++) {
        Button b = new Button(names[i]);
        b.addActionListener(l);
        bar.add(b);
      }
      return bar;
    }
  }

  public void playerStart() {
    player.start();
  }


  public void playerStop() {
    player.stop();
  }
}
