package ice.pilots.mathml;

import static org.junit.Assert.*;

import ice.storm.Loading;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class MathmlPilotTest {
  /** Loads a MathML file (UTF-8) with the row's tokens and gives the width of the ink the pilot paints. */
  static int inkWidth(Loading l, File dir, String name, String tokens) throws Exception {
    // The same Loading is reused; each load replaces the page in "main".
    l.load(Loading.file(dir, name, ("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mrow>" + tokens
        + "</mrow></math>").getBytes("UTF-8")));
    BufferedImage img = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(Color.white);
    g.fillRect(0, 0, 400, 200);
    l.view().getPilotComponent().paint(g);
    // With no ink the result is -1 - 400 + 1 = -400.
    int left = 400, right = -1;
    for (int x = 0; x < 400; x++)
      for (int y = 0; y < 200; y++)
        if ((img.getRGB(x, y) & 0xff) < 100) {
          left = Math.min(left, x);
          right = Math.max(right, x);
        }
    return right - left + 1;
  }

  /** The formula's tokens are painted in a row: a longer formula paints wider. */
  @Test(timeout = 30000)
  public void paintsTokenRow() throws Exception {
    Loading l = new Loading("awt");
    File dir = Files.createTempDirectory("mml").toFile();
    int one = inkWidth(l, dir, "x.mml", "<mi>x</mi>");
    int three = inkWidth(l, dir, "e.mml", "<mi>x</mi><mo>\u2212</mo><mn>42</mn>");
    assertTrue("x painted: " + one, one > 3);
    // Three tokens, one of them two digits, must paint more than three times the ink width of x.
    assertTrue(one + " then " + three, three > 3 * one);
    l.close();
  }
}
