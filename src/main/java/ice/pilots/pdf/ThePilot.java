/*
 * Shows PDF content by handing the loader's location or stream to one Viewer, which is made at
 * init and is also the pilot's visible component. parse feeds the document in and announces
 * location and title, and setZoom maps the pilot's 256-based zoom onto the viewer's scale. dispose
 * deactivates the viewer and drops it. Viewer errors are logged through Debug, and only parse
 * turns them into an IOException.
 */
package ice.pilots.pdf;

import com.adobe.acrobat.Viewer;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.Pilot;

import java.awt.Component;
import java.io.IOException;

public class ThePilot extends Pilot {
  Viewer acrobat;

  public void init(String tk) {
    super.init(tk);
    // The null check makes a repeated init reuse the existing viewer; if construction or
    // activation throws, acrobat stays null.
    if (acrobat == null) {
      try {
        acrobat = new Viewer(true);
        acrobat.activate();
      } catch (Exception e) {
        if (Debug.ex) Debug.ex(e);
      }
    }
  }

  public Component createComponent() {
    return acrobat;
  }

  public void clear(String url) {
  }

  public void parse(ContentLoader loader) throws IOException {
    try {
      // A location wins over a stream: the stream is used only when there is no location and a
      // stream exists.
      if (loader.getLocation() != null || loader.getInputStream() == null) {
        acrobat.setDocumentURL(loader.getLocation());
      } else {
        acrobat.setDocumentInputStream(loader.getInputStream());
      }
    } catch (Exception e) {
      if (Debug.ex) Debug.ex(e);
      throw new IOException("Acrobat: Could not load "+loader.getLocation());
    }
    firePropertyChange("location", null, loader.getLocation());
    firePropertyChange("title", null, "Displaying "+loader.getLocation());
  }

  public void setZoom(int zoomFactor) {
    super.setZoom(zoomFactor);
    double level = zoomFactor;
    try {
      // Zoom 256 means a scale of 1.0, so 384 gives 1.5 and 128 gives 0.5.
      acrobat.zoomTo(level / 256);
    } catch (Exception e) {
      if (Debug.trace) Debug.trace("Acrobat: cannot zoom");
      if (Debug.ex) Debug.ex(e);
    }
  }
  
  public void dispose() {
    try {
      acrobat.deactivate();
    } catch (Exception e) {
      if (Debug.ex) Debug.ex(e);
    }
    // deactivate is called again here outside the try, so an exception from it is not caught;
    // with no viewer made there is nothing to deactivate.
    super.dispose();
    if (acrobat != null) acrobat.deactivate();
    acrobat = null;
  }
}
