package ice.pilots.mathml;

import static org.junit.Assert.*;

import ice.storm.Loading;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import org.junit.Test;

public class MathmlPilotTest {
  /** A MathML file (UTF-8) paints its tokens in a row, sized from the 19 pt font. */
  @Test(timeout = 30000)
  public void paintsTokenRow() throws Exception {
    Loading l = new Loading("awt");
    ThePilot p = (ThePilot) l.load(Loading.file(Files.createTempDirectory("mml").toFile(), "e.mml",
        ("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mrow><mi>x</mi><mo>\u2212</mo>"
            + "<mn>42</mn></mrow></math>").getBytes("UTF-8")));
    FontMetrics fm = l.frame.getFontMetrics(new Font("Serif", Font.PLAIN, 19));
    int w = l.frame.getFontMetrics(new Font("Serif", Font.ITALIC, 19)).stringWidth("x")
        + fm.stringWidth("\u2212") + fm.stringWidth("42") + 2 * (19 / 4) + 2;
    assertEquals(w, p.getWidth());
    assertEquals(fm.getAscent() + fm.getDescent(), p.getHeight());
    BufferedImage img = new BufferedImage(w, p.getHeight(), BufferedImage.TYPE_INT_RGB);
    l.view().getPilotComponent().paint(img.getGraphics());
    int dark = 0;
    for (int x = 0; x < w; x++)
      for (int y = 0; y < p.getHeight(); y++)
        if ((img.getRGB(x, y) & 0xff) < 100) dark++;
    assertTrue(dark > 20);
    l.close();
  }
}
