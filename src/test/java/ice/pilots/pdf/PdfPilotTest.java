package ice.pilots.pdf;

import static org.junit.Assert.*;

import ice.storm.StormBase;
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
    cs.addRect(20, page.getMediaBox().getHeight() - 120, 100, 100);
    cs.fill();
    cs.close();
    doc.save(pdf);
    doc.close();
    Frame f = new Frame();
    f.setSize(500, 500);
    f.setVisible(true);
    StormBase base = new StormBase();
    base.setContainer(f, "main");
    base.renderContent(pdf.toURI().toURL().toString(), null, "main");
    Canvas c = null;
    for (int i = 0; i < 200 && (c == null || c.getWidth() < 200); i++) {
      Thread.sleep(50);
      c = canvas(base.findViewportByName("main").getPilotComponent());
    }
    Thread.sleep(500);
    Robot r = new Robot();
    Point o = c.getLocationOnScreen();
    assertEquals(Color.black, r.getPixelColor(o.x + 70, o.y + 70));
    assertEquals(Color.white, r.getPixelColor(o.x + 170, o.y + 70));
    base.dispose();
    f.dispose();
  }

  static Canvas canvas(Component c) {
    if (c instanceof Canvas) return (Canvas) c;
    Component[] cs = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
    for (int i = 0; i < cs.length; i++)
      if (canvas(cs[i]) != null) return canvas(cs[i]);
    return null;
  }
}
