package ice.pilots.notsupported;

import ice.storm.ContentLoader;
import ice.storm.Hint;
import ice.storm.LPilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

/**
 * a pilot that notifies desirable actions when hit a content type it can't handle same class is used for
 * no-known-content (which means...images not loaded)
 */

public class ThePilot
    extends LPilot {
  MyComponent myc;
  private int width = 100, height = 50;

  private int BUFFERSIZE = 16384;
  private URL theURL;
  private String contentType;
  private ContentLoader theContentLoader;
  private boolean alreadySaved = false;
  private boolean imagesOffMode = false;
  /**
   * Sets the content type that is reported as unsupported
   */
  public void clear(String contentType) {
    this.contentType = contentType;
  }

  public ThePilot() {}

  /**
   * Takes the content and decides whether the unsupported-content notice is shown
   */
  public void parse(ContentLoader cc) throws IOException {
    theContentLoader = cc;
    theURL = cc.getURL();
    contentType = cc.getContentType();
    // shouldn't show message whenever content is image
    String check = theURL.toString();
    // The extensions are matched anywhere in the URL text, so "/a.gif?x=1" also counts as an
    // image.
    if (check.indexOf(".gif") != -1 || check.indexOf(".jpg") != -1 ||
        check.indexOf(".jpeg") != -1 || check.indexOf(".png") != -1) {
      imagesOffMode = true;
      // myc is null until createComponent runs; its flag then starts false, so no save box is
      // shown.
      if (myc != null) {
        myc.setShowSaveBox(false);
      }
    }
    else {
      if (myc != null) {
        myc.setShowSaveBox(true);
      }
    }
    // The location also serves as the title.
    firePropertyChange("location", null, cc.getLocation());
    firePropertyChange("title", null, cc.getLocation());
    if (imagesOffMode) {
      // all is handled by paint
    }
    else {
      Hint helpHint = new Hint(this, cc);
      String description = "The content of type \"" + cc.getContentType()
          + "\" is not supported";

      helpHint.setCustomDescription(description);
      firePropertyChange("hint", null, helpHint);
    }
    refreshViewport();

  }

  /**
   * Paint the content: a no-image marker for images, otherwise the
   * unsupported content type.
   */
  public void paint(Graphics g) {
    if (imagesOffMode) {
      g.setColor(Color.white);
      // The marker is a 9x9 white square with a red X from (2, 2) to (7, 7).
      g.fillRect(0, 0, NOTFOUND_WIDTH - 1, NOTFOUND_HEIGHT - 1);
      g.setColor(Color.red);
      g.drawLine(2, 2, NOTFOUND_WIDTH - 3, NOTFOUND_HEIGHT - 3);
      g.drawLine(2, NOTFOUND_HEIGHT - 3, NOTFOUND_WIDTH - 3, 2);
    }
    else {
      g.setColor(Color.lightGray);
      g.fillRect(0, 0, width, height);
      g.setColor(Color.black);

      Font f1 = new Font("Serif", Font.PLAIN, 10);

      g.setFont(f1);

      g.drawString("No pilot found for ", 10, 20);

      String cname = contentType;
      if (cname == null) {
        cname = "null";
      }

      g.drawString(cname, 10, 40);

      g.setColor(Color.black);
      g.drawRect(0, 0, width - 1, height - 1);
    }

  }

  /**
   * Create and return the component that will be the part of the GUI of the Pilot
   */
  public Component createComponent() {
    // The same component is returned on every call, so its flag and listener are kept.
    if (myc != null) {
      return myc;
    }
    else {
      myc = new MyComponent(this);
      return myc;
    }
  }

  /**
   * Does the saving according to the drawn buttons
   *
   */

  void doSave() throws IOException {
    // Content is saved at most once per pilot, and never in image mode.
    if (alreadySaved || imagesOffMode) {
      return;
    }

    String theFile = null;
    Viewport pv = getPilotViewport();
    // check whether an hfield is attached in the header for use in
    // filename

    String confield = theContentLoader.getURLConnection().getHeaderField(
        "Content-Disposition");
    if (confield != null) {
      if (confield.toLowerCase().startsWith("attachment")) {
        // The search starts after "attachment", and everything after the next "=" becomes the
        // name: "attachment; filename=a.zip" gives "a.zip".
        int filenameAt = confield.indexOf("filename", 9);
        int equalsAt = confield.indexOf("=", filenameAt);
        if ( (filenameAt != -1) && (equalsAt != -1)) {
          theFile = confield.substring(equalsAt + 1,confield.length()).trim();
        }
      }
    }

    if (theFile == null) {
      // Without that header the last path segment is used: "/dl/report.pdf" gives "report.pdf".
      theFile = theURL.getFile();
      int lastIdx = theFile.lastIndexOf('/');
      if (lastIdx >= 0) {
        theFile = theFile.substring(lastIdx + 1);
      }
    }

    theFile = chooseFile(pv, theFile);

    // chooseFile returns null when the dialog is cancelled, and then nothing is written.
    if (theFile == null) {
      return;
    }
    File f = new File(theFile);

    // Creating needed directories (if any) to save the file in
    File theDir;
    // Missing parent directories are created so the output stream can be opened.
    if (f.getParent() != null) {
      theDir = new File(f.getParent());
      if (! (theDir.exists())) {
        theDir.mkdirs();
      }
    }
    if (f != null) {
      FileOutputStream fos = new FileOutputStream(f);
      BufferedOutputStream bos = new BufferedOutputStream(fos);

      BufferedInputStream in = new BufferedInputStream(theContentLoader.
          getInputStream());

      // Count starts at 1 so the loop runs at least once; it ends when read returns 0 or -1.
      int count = 1;
      byte buffer[] = new byte[BUFFERSIZE];

      while (count > 0) {
        count = in.read(buffer, 0, BUFFERSIZE);
        if (count > 0) {
          bos.write(buffer, 0, count);
        }
      }

      // The buffered stream is flushed and closed before the file stream under it.
      bos.flush();
      bos.close();
      fos.flush();
      fos.close();
      in.close();

      // Set only after a full copy, so a failed save can be tried again.
      alreadySaved = true;
    }
  }

  public void setSize(int w, int h) {
    width = w;
    height = h;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  private String chooseFile(Viewport pv, String initFile) {
    String file;
    FileDialog fd = new FileDialog(new Frame(), "Select file to Save:",
                                   FileDialog.SAVE);
    if (initFile != null) {
      fd.setFile(initFile);
    }
    fd.show();
    file = fd.getFile();
    if (file == null) {
      return null;
    }
    else {
      return new String(fd.getDirectory() + fd.getFile());
    }
  }

  // Size of the no-image marker
  static final int NOTFOUND_WIDTH = 10;
  static final int NOTFOUND_HEIGHT = 10;

}
