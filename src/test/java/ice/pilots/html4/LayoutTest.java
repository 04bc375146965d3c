package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.Loading;
import ice.storm.StormBase;
import ice.storm.Viewport;
import java.awt.*;
import java.io.*;
import org.junit.*;

/** Box geometry of a page loaded through StormBase into a Frame. */
public class LayoutTest {
  Loading l = new Loading("awt");
  Frame f = l.frame;
  StormBase base = l.base;

  @After public void close() {
    l.close();
  }

  /**
   * Writes the page over the same p.html each time and renders it into "main". Then polls up to
   * 200 × 50 ms (10 s) until the element lastId has a box, so lastId should be the last element of
   * the page.
   */
  DDocument load(String html, String lastId) throws Exception {
    File d = new File(System.getProperty("java.io.tmpdir"), "layouttest");
    d.mkdirs();
    File p = new File(d, "p.html");
    FileOutputStream o = new FileOutputStream(p);
    o.write(html.getBytes("UTF-8"));
    o.close();
    base.renderContent(p.toURI().toString(), null, "main");
    Viewport v = base.findViewportByName("main");
    for (int i = 0; i < 200; i++) {
      Thread.sleep(50);
      if (v.getPilot() instanceof ThePilot) {
        DDocument doc = ((ThePilot) v.getPilot()).getDDocument();
        // getDDocument is null until parsing has started.
        if (doc != null && doc.getElementById(lastId) != null && box(doc, lastId).width > 0) return doc;
      }
    }
    fail("page not laid out");
    // Never reached, because fail throws; the line is there only for the compiler.
    return null;
  }

  static Rectangle box(DDocument doc, String id) {
    Rectangle r = new Rectangle();
    ((TheView) doc.getDefaultView()).findBoundingBox((DNode) doc.getElementById(id), r);
    return r;
  }

  /** Blocks stack with collapsed margins, text wraps into lines, a float takes the line's left. */
  @Test(timeout = 30000)
  public void blocksLinesFloats() throws Exception {
    DDocument doc = load("<body style='margin:0;font-size:16px'>"
        + "<div id=a style='height:30px;margin:5px 0'></div>"
        + "<div id=b style='margin-top:10px;width:100px'><span id=t>aaa bbb ccc ddd eee fff ggg</span></div>"
        + "<div id=c><div id=f style='float:left;width:80px;height:60px'></div><span id=s>beside</span></div>"
        + "<p id=e style='clear:left;text-align:right'><span id=r>x</span></p>", "r");
    Rectangle a = box(doc, "a"), b = box(doc, "b"), t = box(doc, "t"), c = box(doc, "c");
    Rectangle fl = box(doc, "f"), s = box(doc, "s"), e = box(doc, "e"), r = box(doc, "r");
    // a keeps its 5px top margin because the body margin is 0.
    assertEquals(new Rectangle(0, 5, a.width, 30), a);
    // margins 5 and 10 collapse to 10
    assertEquals(45, b.y);
    assertEquals(100, b.width);
    // the text wraps within 100px into several lines, all inside the block
    assertTrue(t.width <= 100 && t.height >= 2 * s.height);
    assertEquals(b.y, t.y);
    assertEquals(b.y + b.height, c.y);
    assertEquals(new Rectangle(0, c.y, 80, 60), fl);
    // s starts right after the 80px float.
    assertEquals(80, s.x);
    assertEquals(c.y, s.y);
    // the block under the float is not stretched by it; clear moves the paragraph below it
    assertTrue(c.height < 60);
    assertTrue(e.y >= fl.y + 60);
    // With right alignment, the right edges of the paragraph and its text meet.
    assertEquals(e.x + e.width, r.x + r.width);
  }

  /** br forces lines (two give an empty one), auto margins centre, a hit finds the text. */
  @Test(timeout = 30000)
  public void breaksCentringHits() throws Exception {
    DDocument doc = load("<body style='margin:0'><p id=p style='margin:0'><span id=a>a</span><br>"
        + "<br><span id=b>b</span></p><div id=m style='width:100px;margin:0 auto'>m</div>"
        + "<ul><li id=l><p style='margin:0'>item</p></ul>", "l");
    Rectangle a = box(doc, "a"), b = box(doc, "b"), p = box(doc, "p"), m = box(doc, "m");
    assertEquals(0, a.y);
    // Two br in a row leave an empty second line, so b sits two line heights down.
    assertEquals(2 * a.height, b.y);
    assertEquals(3 * a.height, p.height);
    // Example: with p.width 800, m.x is 350.
    assertEquals((p.width - 100) / 2, m.x);
    // cssLayout is read by reflection.
    java.lang.reflect.Field fl = ThePilot.class.getDeclaredField("cssLayout");
    fl.setAccessible(true);
    CSSLayout lay = (CSSLayout) fl.get(base.findViewportByName("main").getPilot());
    Point pt = new Point();
    // Aims one pixel inside the box of b.
    CSSBox hit = lay.getBoxAt(b.x + 1, b.y + 1, 0, 0, pt);
    assertTrue(hit instanceof TextBox);
    assertEquals("b", ((DTextNode) hit.getDomNode()).getData());
    // the list marker shares the line of the item's first paragraph
    Rectangle l = box(doc, "l");
    // The list item is one line high, so the marker does not take a line of its own.
    assertEquals(a.height, l.height);
  }

  /** An absolute box with a right offset and a width ends that far from the right; empty font list entries are skipped. */
  @Test(timeout = 30000)
  public void rightOffsetAndFontList() throws Exception {
    // The empty entries in "Nofont, , serif" and "Nofont, " must not stop layout. f is the last
    // element, so load waits for it.
    DDocument doc = load("<body style='margin:0'><div id=w>w</div>"
        + "<div id=r style='position:absolute;right:20px;top:0;width:100px;height:10px'></div>"
        + "<p style='font-family:Nofont, , serif'>a</p><p id=f style='font-family:Nofont, '>b</p>", "f");
    Rectangle w = box(doc, "w"), r = box(doc, "r");
    // w spans the body width. Example: w.width 800 gives r.x 800 − 20 − 100 = 680.
    assertEquals(w.width - 20 - 100, r.x);
    assertEquals(100, r.width);
  }
}
