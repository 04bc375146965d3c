package ice.pilots.mathml;

import static org.junit.Assert.*;

import ice.storm.StormBase;
import ice.storm.Viewport;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;

public class MathmlPilotTest {
  /** A MathML file paints its tokens in a row, sized from the 19 pt font. */
  @Test(timeout = 30000)
  public void paintsTokenRow() throws Exception {
    File mml = File.createTempFile("equation", ".mml");
    mml.deleteOnExit();
    FileOutputStream out = new FileOutputStream(mml);
    out.write(("<math xmlns=\"http://www.w3.org/1998/Math/MathML\"><mrow><mi>x</mi><mo>\u2212</mo><mn>42</mn></mrow></math>").getBytes("UTF-8"));
    out.close();
    Frame f = new Frame();
    f.setSize(400, 300);
    f.setVisible(true);
    StormBase base = new StormBase();
    base.setContainer(f, "main");
    base.renderContent(mml.toURI().toURL().toString(), null, "main");
    Viewport v = base.findViewportByName("main");
    for (int i = 0; i < 200 && !(v.getPilot() instanceof ThePilot && ((ThePilot) v.getPilot()).getWidth() > 0); i++)
      Thread.sleep(50);
    ThePilot p = (ThePilot) v.getPilot();
    FontMetrics fm = f.getFontMetrics(new Font("Serif", Font.PLAIN, 19));
    int w = f.getFontMetrics(new Font("Serif", Font.ITALIC, 19)).stringWidth("x")
        + fm.stringWidth("\u2212") + fm.stringWidth("42") + 2 * (19 / 4) + 2;
    assertEquals(w, p.getWidth());
    assertEquals(fm.getAscent() + fm.getDescent(), p.getHeight());
    BufferedImage img = new BufferedImage(w, p.getHeight(), BufferedImage.TYPE_INT_RGB);
    v.getPilotComponent().paint(img.getGraphics());
    int dark = 0;
    for (int x = 0; x < w; x++)
      for (int y = 0; y < p.getHeight(); y++)
        if ((img.getRGB(x, y) & 0xff) < 100) dark++;
    assertTrue(dark > 20);
    base.dispose();
    f.dispose();
  }
}
