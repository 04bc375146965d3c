/*
 * Builds a one-page PDF with PDFBox, loads it into the PDF pilot and reads screen pixels with a
 * Robot to see the page drawn. A second test only checks that a pilot that was never loaded can be
 * disposed.
 */
package ice.pilots.pdf;

import static org.junit.Assert.*;

import ice.storm.Loading;
import java.awt.*;
import java.io.File;
import org.apache.pdfbox.pdmodel.*;
import org.junit.Test;

public class PdfPilotTest {
  /** A one-page PDF shows its page on screen: a black square at the top left, white beside it. */
  @Test(timeout = 30000)
  public void showsPage() throws Exception {
    File pdf = File.createTempFile("page", ".pdf");
    pdf.deleteOnExit();
    PDDocument doc = new PDDocument();
    PDPage page = new PDPage();
    doc.addPage(page);
    PDPageContentStream cs = new PDPageContentStream(doc, page);
    // PDF space starts at the bottom left, so y = height - 120 puts the 100x100 square 20 units
    // below the top edge, spanning x 20 to 120.
    cs.addRect(20, page.getMediaBox().getHeight() - 120, 100, 100);
    cs.fill();
    cs.close();
    doc.save(pdf);
    doc.close();
    Loading l = new Loading("awt");
    l.load(pdf.toURI().toURL().toString());
    Canvas c = null;
    // Waits for a Canvas at least 200 px wide; it has no count limit, so the test timeout bounds
    // it.
    while (c == null || c.getWidth() < 200) {
      Thread.sleep(50);
      c = canvas(l.view().getPilotComponent());
    }
    // Gives painting time to finish before pixels are read off the screen.
    Thread.sleep(500);
    Robot r = new Robot();
    Point o = c.getLocationOnScreen();
    assertEquals(Color.black, r.getPixelColor(o.x + 70, o.y + 70));
    assertEquals(Color.white, r.getPixelColor(o.x + 170, o.y + 70));
    l.close();
  }

  /** A pilot whose viewer was never made (its construction failed) disposes quietly. */
  @Test
  public void disposeWithoutViewer() {
    ThePilot p = new ThePilot();
    p.dispose();
  }

  /**
   * Depth-first search for the first Canvas; a child that holds one is searched twice, once to
   * test and once to return.
   */
  static Canvas canvas(Component c) {
    if (c instanceof Canvas) return (Canvas) c;
    Component[] cs = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    for (int i = 0; i < cs.length; i++)
      if (canvas(cs[i]) != null) return canvas(cs[i]);
    return null;
  }
}
