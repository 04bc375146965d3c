// Stand-in for the WebEQ MathML renderer's layout box (an outside library that can't be had):
// a row of token texts laid out side by side in the equation's font.
package webeq.schema;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

import webeq.fonts.FontBroker;

public class Box {
  /** Point size of the row's font. */
  public int size = 12;
  Vector texts = new Vector();
  Vector styles = new Vector();
  int[] xs;
  int width, height, ascent;

  /** Adds a token at the end of the row, in Font.PLAIN or Font.ITALIC. */
  public void addToken(String text, int style) {
    texts.addElement(text);
    styles.addElement(new Integer(style));
  }

  Font font(int i) {
    return FontBroker.getFont(((Integer) styles.elementAt(i)).intValue(), size);
  }

  /** Computes the token positions and the row's size; tokens are a quarter em apart. */
  public void layout() {
    Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
    FontMetrics fm = g.getFontMetrics(FontBroker.getFont(Font.PLAIN, size));
    int gap = size / 4;
    xs = new int[texts.size()];
    width = 0;
    for (int i = 0; i < xs.length; i++) {
      if (i > 0) width += gap;
      xs[i] = width;
      width += g.getFontMetrics(font(i)).stringWidth((String) texts.elementAt(i));
    }
    ascent = fm.getAscent();
    height = ascent + fm.getDescent();
    g.dispose();
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /** Paints the laid-out row with its top left corner at (x, y) in the current colour. */
  public void paint(Graphics g, int x, int y) {
    for (int i = 0; i < xs.length; i++) {
      g.setFont(font(i));
      g.drawString((String) texts.elementAt(i), x + xs[i], y + ascent);
    }
  }
}
