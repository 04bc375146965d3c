// Stand-in for the WebEQ MathML renderer's equation component (an outside library that can't be
// had): renders its box tree into an off-screen image that paint draws.
package webeq.app;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

import webeq.schema.Box;

public class PEquation extends Component {
  public Box root = new Box();
  public boolean use_controls = true;
  Handler handler;
  Color bg = Color.white, fg = Color.black;
  BufferedImage image;

  public PEquation(Handler handler) {
    this.handler = handler;
  }

  /** Takes the colours from the owner, or black on white. */
  public void initBG() {
    Component owner = handler.getOwner();
    if (owner != null && owner.getBackground() != null) bg = owner.getBackground();
    if (owner != null && owner.getForeground() != null) fg = owner.getForeground();
  }

  public void setPointSize(int size) {
    root.size = size;
  }

  /** Renders the laid-out root into an image of the current size. */
  public void directRedraw() {
    image = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    g.setColor(bg);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(fg);
    root.paint(g, 1, 0);
    g.dispose();
  }

  public Image getImage() {
    return image;
  }

  public void paint(Graphics g) {
    if (image != null) g.drawImage(image, 0, 0, null);
  }
}
