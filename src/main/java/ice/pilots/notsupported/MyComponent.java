package ice.pilots.notsupported;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;

class MyComponent
    extends Component
    implements MouseListener {
  private boolean showSaveBox = false;
  private ThePilot p;

  MyComponent(ThePilot p) {
    super();
    this.p = p;
    addMouseListener(this);
  }

  public void setShowSaveBox(boolean show) {
    showSaveBox = show;
  }

  public void paint(Graphics g) {
    Dimension dim = this.getSize();

    // Before each paint, the pilot's size is set to the component's size.
    if (dim.width != p.getWidth() || dim.height != p.getHeight()) {
      p.setSize(dim.width, dim.height);
    }

    p.paint(g);
    // The pilot sets this flag to true only for content that is not an image, so only then is the
    // save box drawn and clickable.
    if (!showSaveBox) {
      return;
    }

    // Print the save command box in case user wants to save content (some
    // content-types are produced dynamically)
    g.drawRect(10, 60, 80, 15);
    Font f1 = new Font("sans serif", Font.PLAIN, 12);
    g.setFont(f1);
    g.drawString("Save content ", 15, 72);
  }

  public void mouseEntered(MouseEvent mouseEvent) {}

  public void mouseExited(MouseEvent mouseEvent) {}

  public void mouseClicked(MouseEvent mouseEvent) {
    if (!showSaveBox) {
      return;
    }

    // If a click on save command box, save the content.
    if (mouseEvent.getX() > 10 && mouseEvent.getX() < 90 &&
        mouseEvent.getY() > 60 && mouseEvent.getY() < 75) {
      try {
        // doSave returns without writing when the content was already saved.
        p.doSave();
      }
      catch (IOException e) {
        // saving failed; nothing is reported
      }
    }
  }

  public void mousePressed(MouseEvent mouseEvent) {}

  public void mouseReleased(MouseEvent mouseEvent) {}
}
