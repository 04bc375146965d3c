/*
 * Writes pages into a fresh temporary directory, loads them through a Loading harness on awt or
 * swing, and drives the loaded ThePilot. The checks cover image sizing and painting, image map
 * navigation, link clicks and frame targets, focus, search, keyboard scrolling, marquee timers,
 * drag selection and copy, printing, wheel scrolling and worker thread counts. Each test first
 * waits for layout with box, which polls under the layout lock, then sends synthetic AWT events to
 * the DocPanel on the event thread through send, or real input through Robot. open makes the
 * directory and the image before each test, and close disposes whatever harness l holds, so tests
 * that switch toolkit close and replace l themselves.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.Loading;
import ice.storm.StormPrinter;
import java.awt.*;
import java.awt.datatransfer.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.File;
import org.junit.*;

/** Images, image maps, links, find, keyboard, print (awt) and drag selection (swing) of pages loaded through StormBase. */
public class PageJobsFrameTest {
  /**
   * Written as rb.png into each test's directory by open, so pages refer to it by relative name.
   */
  static final byte[] PNG = java.util.Base64.getDecoder().decode( // 60x40: left half red, right half blue
      "iVBORw0KGgoAAAANSUhEUgAAADwAAAAoCAIAAAAt2Q6oAAAAOklEQVR42u3OsQ0AAAyDMP5/ur0imyVm5K5GzcYXNDQ0NDQ0NDQ0NDQ0"
      + "NDQ0NDQ0NDQ0NDQ0NDT0Ev3H9FcouvvcEQAAAABJRU5ErkJggg==");
  /**
   * A new directory for every test, named by nanoTime, so a page left by an earlier test is never
   * loaded by mistake.
   */
  File dir;
  /**
   * Replaced by the tests that need swing or a second toolkit; the After method closes whichever
   * harness is current.
   */
  Loading l;

  @Before public void open() throws Exception {
    dir = new File(System.getProperty("java.io.tmpdir"), "pjf" + System.nanoTime());
    dir.mkdirs();
    Loading.file(dir, "rb.png", PNG);
    l = new Loading("awt");
  }

  @After public void close() { l.close(); }

  /**
   * Writes html as UTF-8 and returns what Loading.file gives back, which load accepts as the page
   * location.
   */
  String page(String name, String html) throws Exception { return Loading.file(dir, name, html.getBytes("UTF-8")); }

  /**
   * The named viewport must exist, and its pilot must be a ThePilot for the cast to hold.
   */
  ThePilot pilot(String vp) { return (ThePilot) l.base.findViewportByName(vp).getPilot(); }

  /**
   * Returns c itself when it is the DocPanel, otherwise the first match found depth-first among
   * its descendants, or null.
   */
  static Component docPanel(Component c) {
    if (c.getClass().getSimpleName().equals("DocPanel")) return c;
    if (c instanceof Container)
      for (Component k : ((Container) c).getComponents()) if (docPanel(k) != null) return docPanel(k);
    return null;
  }

  /** Waits until the layout gives the i-th element of the tag a box; its rectangle in document coordinates. */
  static Rectangle box(ThePilot p, String tag, int i) throws Exception {
    Rectangle r = new Rectangle();
    // Up to 200 tries at 50 ms, about ten seconds. The loop ends only once both width and height
    // are nonzero, or the tries run out and a partly empty rectangle is returned.
    for (int k = 0; k < 200 && (r.width == 0 || r.height == 0); k++) {
      Thread.sleep(50);
      // Lookup and measurement share the layout lock, so a layout pass on another thread cannot
      // change the boxes midway.
      synchronized (p.getCSSLayout().getLock()) {
        org.w3c.dom.Node n = p.getDDocument().getElementsByTagName(tag).item(i);
        if (n != null) ((TheView) p.getDDocument().getDefaultView()).findBoundingBox((DNode) n, r);
      }
    }
    return r;
  }

  static void send(Component c, AWTEvent... evs) throws Exception {
    // invokeAndWait finishes each event on the event thread before the next is sent, keeping move,
    // press, drag and release in order.
    for (AWTEvent e : evs) EventQueue.invokeAndWait(() -> c.dispatchEvent(e));
  }

  static void click(Component c, int x, int y) throws Exception {
    // The move comes first so the panel knows what is under the pointer; press and release then
    // follow at the same point with click count 1.
    send(c, new MouseEvent(c, MouseEvent.MOUSE_MOVED, 0, 0, x, y, 0, false),
        new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1),
        new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
  }

  static void key(Component c, int code) throws Exception {
    // Only KEY_PRESSED is sent; no KEY_TYPED follows it.
    send(c, new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
  }

  static int scrollY(ThePilot p) throws Exception {
    for (int k = 0; k < 20; k++) Thread.sleep(50); // scrolling repaints on the event thread
    // The scroll offset is read after the wait, once pending scrolling has settled.
    return p.getScrollPosition(new Point()).y;
  }

  /** The canvas painted over a view taller than the document, into an image filled red first. */
  static int canvas(ThePilot p) {
    BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    g.setColor(Color.red);
    g.fillRect(0, 0, 400, 300);
    // The image is red everywhere, and painting is clipped to the band from y 250 to 300. The
    // pixel read at (200, 290) lies in that band, below the short page's content, so it shows what
    // the canvas paints where there is no content.
    g.setClip(0, 250, 400, 50);
    p.getCSSLayout().paint(g);
    // Masking drops the top byte so only RGB is compared.
    return img.getRGB(200, 290) & 0xffffff;
  }

  /** An img takes its box from the real image and paints its pixels; map areas navigate and scroll. */
  @Test(timeout = 60000)
  public void imagesAndMap() throws Exception {
    // The target of the first map area has a green body, checked after the map navigates there.
    page("o.html", "<body style='background:#00ff00'><p>other");
    String main = page("m.html", "<img src=rb.png><img src=rb.png usemap=#m border=0>"
        + "<map name=m><area shape=rect coords='0,0,30,40' href=o.html><area coords='30,0,60,40' href=#end></map>"
        + "<div style='height:1500px'></div><a name=end>end</a>");
    ThePilot p = (ThePilot) l.load(main);
    // The first img has no width or height attributes, so its box must take the image's own 60 by
    // 40.
    Rectangle a = box(p, "img", 0), m = box(p, "img", 1);
    assertEquals(new Dimension(60, 40), a.getSize());
    BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
    Graphics g = img.getGraphics();
    // Image data can arrive after layout, so painting repeats every 100 ms, up to 50 times, until
    // the pixel 45 pixels in (right half) reads 0xff, pure blue; 10 pixels in lies in the red
    // half.
    for (int k = 0; k < 50 && (img.getRGB(a.x + 45, a.y + 20) & 0xffffff) != 0xff; k++) {
      Thread.sleep(100);
      p.getCSSLayout().paint(g);
    }
    assertEquals(0xff0000, img.getRGB(a.x + 10, a.y + 20) & 0xffffff);
    assertEquals(0xff, img.getRGB(a.x + 45, a.y + 20) & 0xffffff);
    assertEquals("no background: a white canvas", 0xffffff, canvas(p));
    Component dp = docPanel(l.view().getPilotComponent());
    // x 45 falls in the second area (30 to 60), whose #end scrolls past the 1500px div.
    click(dp, m.x + 45, m.y + 10);
    assertTrue(scrollY(p) > 1000);
    p.setScrollPosition(0, 0);
    scrollY(p);
    // The harness's count before the click; waitEnds then waits for it to grow by exactly one.
    int n = l.ends();
    // x 10 falls in the first area (0 to 30), which loads o.html.
    click(dp, m.x + 10, m.y + 10);
    l.waitEnds(n + 1);
    assertTrue(l.view().getLocation().endsWith("o.html"));
    // Waits for the new page's p to be laid out before its canvas is painted.
    box(pilot("main"), "p", 0);
    assertEquals("the body background covers the whole view", 0x00ff00, canvas(pilot("main")));
  }

  /** A click on a link navigates (also right after a click on the page before), a target picks its frame, the cursor is a hand. */
  @Test(timeout = 60000)
  public void links() throws Exception {
    page("b.html", "<a href=c.html>to c</a>");
    page("c.html", "<p>c");
    ThePilot p = (ThePilot) l.load(page("a.html", "<a href=b.html>to b</a>"));
    Component dp = docPanel(l.view().getPilotComponent());
    Rectangle r = box(p, "a", 0);
    // Moving over the link alone, with no click, sets the panel's hand cursor.
    send(dp, new MouseEvent(dp, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 2, r.y + 2, 0, false));
    assertEquals(Cursor.HAND_CURSOR, dp.getCursor().getType());
    int n = l.ends();
    // By the check below, the first click, the load of b.html and its layout must all fit within
    // 400 ms, so the second click follows the first one closely.
    long t = System.currentTimeMillis();
    click(dp, r.x + 2, r.y + 2);
    l.waitEnds(n + 1);
    r = box(pilot("main"), "a", 0);
    assertTrue("the next click comes within 400 ms", System.currentTimeMillis() - t < 400);
    click(dp, r.x + 2, r.y + 2);
    l.waitEnds(n + 2);
    assertTrue(l.view().getLocation().endsWith("c.html"));

    page("l.html", "<a href=c.html target=r>c to the right</a>");
    page("r.html", "r");
    l.load(page("fs.html", "<frameset cols='50%,*'><frame name=l src=l.html><frame name=r src=r.html></frameset>"));
    r = box(pilot("l"), "a", 0);
    // Waits up to five seconds for the right frame's document, so the target frame exists before
    // the click.
    for (int k = 0; k < 100 && pilot("r").getDDocument() == null; k++) Thread.sleep(50);
    click(docPanel(l.base.findViewportByName("l").getPilotComponent()), r.x + 2, r.y + 2);
    // The right frame is polled by location for up to five seconds; concatenating with "" turns a
    // null location into a string.
    for (int k = 0; k < 100 && !("" + l.base.findViewportByName("r").getLocation()).endsWith("c.html"); k++) Thread.sleep(50);
    assertTrue(("" + l.base.findViewportByName("r").getLocation()).endsWith("c.html"));
    assertTrue(l.base.findViewportByName("l").getLocation().endsWith("l.html"));
  }

  /** Tab moves the focus (outlined) over the links; search selects and scrolls to the text; PgDn and arrows scroll. */
  @Test(timeout = 60000)
  public void findFocusKeys() throws Exception {
    ThePilot p = (ThePilot) l.load(page("k.html", "<a href=#1>one</a> <a href=#2>two</a>"
        + "<div style='height:2000px'></div><p>a Needle here</p><div style='height:2000px'></div>last"));
    Rectangle r = box(p, "a", 0);
    Component dp = docPanel(l.view().getPilotComponent());
    FocusManager fm = p.getCSSLayout().getFocusManager();
    // The first Tab focuses the first link.
    key(dp, KeyEvent.VK_TAB);
    assertEquals("one", fm.getFocusedElement().getTextContent());
    scrollY(p);
    Point o = dp.getLocationOnScreen();
    // Reads the real screen one pixel left of the link's box; the focus outline must make that
    // pixel something other than white.
    assertNotEquals("focus outline on screen", Color.white, new Robot().getPixelColor(o.x + r.x - 1, o.y + r.y + r.height / 2));
    key(dp, KeyEvent.VK_TAB);
    assertEquals("two", fm.getFocusedElement().getTextContent());
    box(p, "p", 0);
    Search s = p.getSearch();
    s.setSearchText("needle");
    // Matching ignores case by default, so needle finds Needle.
    assertTrue(s.findNext());
    assertEquals("Needle", p.getSelectedText());
    int y = scrollY(p);
    // The match lies below the first 2000px div, so the view scrolls past 1500.
    assertTrue(y > 1500);
    s.setMatchCase(true);
    s.setSearchPosToStart();
    // With match case on and the position back at the start, needle no longer matches.
    assertFalse(s.findNext());
    s.setSearchText("last");
    assertTrue("a match ending the document", s.findNext());
    assertEquals("last", p.getSelectedText());

    p.setScrollPosition(0, 0);
    assertEquals(0, scrollY(p));
    // Page Down moves at least 200 pixels; a Down arrow then adds exactly 20 to that.
    key(dp, KeyEvent.VK_PAGE_DOWN);
    y = scrollY(p);
    assertTrue(y >= 200);
    key(dp, KeyEvent.VK_DOWN);
    assertEquals(y + 20, scrollY(p));
  }

  /** Tab with only tabindex-0 links leaves the page; Alt and an upper-case key take the access key; search after the text shrinks. */
  @Test(timeout = 60000)
  public void tabAccessKeySearchEdges() throws Exception {
    StringBuilder big = new StringBuilder();
    // 1500 copies of "x " put the second needle far from the first.
    for (int i = 0; i < 1500; i++) big.append("x ");
    ThePilot p = (ThePilot) l.load(page("e.html", "<b>Needle</b> <a href=#1 tabindex=0 accesskey=k>one</a> "
        + "<a href=#2 tabindex=0 accesskey=''>two</a><p>" + big + "needle</p>"));
    assertTrue("laid out", box(p, "a", 1).width > 0);
    Component dp = docPanel(l.view().getPilotComponent());
    FocusManager fm = p.getCSSLayout().getFocusManager();
    key(dp, KeyEvent.VK_TAB);
    // Both links have tabindex 0, and Tab leaves no element focused.
    assertNull(fm.getFocusedElement());
    // A typed upper-case K with Alt must match accesskey k.
    send(dp, new KeyEvent(dp, KeyEvent.KEY_TYPED, 0, InputEvent.ALT_DOWN_MASK, KeyEvent.VK_UNDEFINED, 'K'));
    assertEquals("one", fm.getFocusedElement().getTextContent());

    Search s = p.getSearch();
    s.setSearchText("needle");
    assertTrue(s.findNext());
    // Two matches: Needle in the b, then needle at the end of the paragraph.
    assertTrue(s.findNext());
    org.w3c.dom.Node para = p.getDDocument().getElementsByTagName("p").item(0);
    para.getParentNode().removeChild(para);
    // Removing the paragraph leaves the last match beyond the shorter text; findPrevious must
    // still go back to Needle.
    assertTrue(s.findPrevious());
    assertEquals("Needle", p.getSelectedText());
    assertTrue("next after a match at the start", s.findNext());
  }

  /** A marquee keeps one timer thread however often it is sized. */
  @Test(timeout = 60000)
  public void marqueeTimer() throws Exception {
    ThePilot p = (ThePilot) l.load(page("mq.html", "<body><marquee>moving text</marquee><p>after"));
    box(p, "p", 0);
    // Resizing the frame lays the page out again and sizes the marquee once more; the second of
    // waiting gives any extra timer time to start.
    l.frame.setSize(500, 300);
    Thread.sleep(1000);
    int n = 0;
    // Counts every thread whose class name ends with the marquee painter's Timer class.
    for (Thread t : Thread.getAllStackTraces().keySet())
      n += t.getClass().getName().endsWith("MarqueeObjectPainter$Timer") ? 1 : 0;
    assertEquals(1, n);
  }

  /** A real drag over text in several elements of a swing page selects it; Ctrl+C copies exactly that text. */
  @Test(timeout = 60000)
  public void dragSelectCopy() throws Exception {
    // Replaces the awt harness from open, since this test selects on a swing page.
    l.close();
    l = new Loading("swing");
    ThePilot p = (ThePilot) l.load(page("s.html", "<p style='font-size:20px'>Start <i>italic</i> and <b>bold</b> end."));
    Rectangle i = box(p, "i", 0), b = box(p, "b", 0);
    Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
    // A known value is put on the clipboard first, so a stale copy cannot pass the check.
    cb.setContents(new StringSelection("none"), null);
    Point o = docPanel(l.view().getPilotComponent()).getLocationOnScreen();
    Robot r = new Robot();
    // 30 ms between Robot actions lets the panel see each move as a separate drag step.
    r.setAutoDelay(30);
    int y = o.y + i.y + i.height / 2;
    r.mouseMove(o.x + i.x + 2, y);
    r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    // Steps 10 pixels at a time from the start of italic to two pixels short of bold's right edge,
    // at mid-height of the italic line.
    for (int x = i.x + 4; x < b.x + b.width - 2; x += 10) r.mouseMove(o.x + x, y);
    r.mouseMove(o.x + b.x + b.width - 2, y);
    r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    r.keyPress(KeyEvent.VK_CONTROL);
    r.keyPress(KeyEvent.VK_C);
    r.keyRelease(KeyEvent.VK_C);
    r.keyRelease(KeyEvent.VK_CONTROL);
    r.delay(300);
    assertEquals("italic and bold", p.getSelectedText());
    assertEquals("italic and bold", cb.getData(DataFlavor.stringFlavor));
  }

  /** The printer lays out pages of the given size and paints the text; a long page takes several pages. */
  @Test(timeout = 60000)
  public void print() throws Exception {
    ThePilot p = (ThePilot) l.load(page("p.html", "<h1>Printed</h1><div style='height:1500px'></div>end"));
    box(p, "h1", 0);
    StormPrinter pr = p.createPrinter();
    // At 500 pixels per page, the 1500px div needs at least three pages.
    pr.setPageSize(400, 500);
    int pages = 0;
    boolean ink = false;
    while (pr.layoutNextPage()) {
      BufferedImage img = new BufferedImage(400, 500, BufferedImage.TYPE_INT_RGB);
      Graphics g = img.getGraphics();
      pr.printPage(g);
      if (pages++ == 0)
        for (int x = 0; x < 400; x++) for (int y = 0; y < 100; y++) ink |= (img.getRGB(x, y) & 0xff) < 100;
    }
    assertTrue("text on page 1", ink);
    assertTrue(pages >= 3);
  }

  /** A selection dragged above a view already at its top, then back onto the text, keeps its start where the press was (awt, swing). */
  @Test(timeout = 60000)
  public void dragSelectAboveTop() throws Exception {
    for (String tk : new String[] {"awt", "swing"}) {
      l.close();
      l = new Loading(tk);
      ThePilot p = (ThePilot) l.load(page("d.html", "<p>one</p><p>two</p><p>three</p><p>four</p><div style='height:1500px'></div>"));
      Rectangle one = box(p, "p", 0), two = box(p, "p", 1);
      Component dp = docPanel(l.view().getPilotComponent());
      // The press lands on the second paragraph; one drag stays in place, then the next goes to y
      // -5, above the view.
      int x = two.x + 10, y = two.y + two.height / 2, b = InputEvent.BUTTON1_DOWN_MASK;
      send(dp, new MouseEvent(dp, MouseEvent.MOUSE_PRESSED, 0, b, x, y, 1, false, MouseEvent.BUTTON1),
          new MouseEvent(dp, MouseEvent.MOUSE_DRAGGED, 0, b, x, y, 0, false),
          new MouseEvent(dp, MouseEvent.MOUSE_DRAGGED, 0, b, x, -5, 0, false));
      Thread.sleep(800); // the autoscroll repeats while the pointer rests above the view
      x = one.x + 1;
      // The drag then comes back near the left edge of the first paragraph, so the selection must
      // run from there to the press point: it holds ne from one and nothing of three.
      y = one.y + one.height / 2;
      send(dp, new MouseEvent(dp, MouseEvent.MOUSE_DRAGGED, 0, b, x, y, 0, false),
          new MouseEvent(dp, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
      String s = p.getSelectedText();
      assertTrue(tk + ": " + s, s.contains("ne") && !s.contains("three"));
      // The view was already at its top, so the autoscroll above it leaves the position at 0.
      assertEquals(0, scrollY(p));
    }
  }

  /** The wheel scrolls a swing frame that has no scroll bars. */
  @Test(timeout = 60000)
  public void wheelInFrameWithoutBars() throws Exception {
    l.close();
    l = new Loading("swing");
    page("long.html", "<p>top</p><div style='height:1500px'></div>end");
    // The left frame has scrolling=no, so it shows no scroll bars.
    l.load(page("fw.html", "<frameset cols='50%,*'><frame name=l src=long.html scrolling=no><frame name=r src=long.html></frameset>"));
    // Waits for the left viewport and its document; the viewport is null until the frameset
    // creates it.
    for (int k = 0; k < 100 && (l.base.findViewportByName("l") == null || pilot("l").getDDocument() == null); k++) Thread.sleep(50);
    box(pilot("l"), "div", 0);
    Component dp = docPanel(l.base.findViewportByName("l").getPilotComponent());
    send(dp, new MouseWheelEvent(dp, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
    // WHEEL_UNIT_SCROLL with an amount of 3 and one rotation gives 60 pixels, that is 3 units of
    // 20.
    assertEquals(60, scrollY(pilot("l")));
  }

  /** A page panel removed and added again keeps one worker thread. */
  @Test(timeout = 60000)
  public void oneWorkerAfterReadd() throws Exception {
    l.load(page("w.html", "<p>w"));
    Thread.sleep(300); // workers of closed pages end within 100 ms
    // Baseline count after any workers of earlier pages have ended.
    int n = workers();
    Component c = l.view().getPilotComponent();
    Container parent = c.getParent();
    // Removing and re-adding the panel on the event thread triggers its remove and add handling.
    EventQueue.invokeAndWait(() -> { parent.remove(c); parent.add(c); parent.validate(); });
    Thread.sleep(500);
    assertEquals(n, workers());
  }

  /**
   * Counts live threads named html4-awt.
   */
  static int workers() {
    int n = 0;
    for (Thread t : Thread.getAllStackTraces().keySet()) if (t.isAlive() && t.getName().equals("html4-awt")) n++;
    return n;
  }

  /** A page size set again breaks the pages of the new layout only. */
  @Test(timeout = 60000)
  public void printSizeSetAgain() throws Exception {
    StringBuilder t = new StringBuilder();
    // 200 words make the paragraph wrap into many lines at a width of 300.
    for (int i = 0; i < 200; i++) t.append("word ");
    ThePilot p = (ThePilot) l.load(page("pb.html", "<p>" + t + "</p><h2 style='page-break-before:always'>next</h2>"));
    box(p, "h2", 0);
    int[] pages = new int[2];
    for (int k = 0; k < 2; k++) {
      StormPrinter pr = p.createPrinter();
      // The second printer first gets a 900 width and then 300. An equal page count shows that the
      // earlier size left no page breaks behind.
      if (k == 1) pr.setPageSize(900, 3000);
      pr.setPageSize(300, 3000);
      while (pr.layoutNextPage()) pages[k]++;
    }
    // page-break-before on h2 forces at least a second page.
    assertTrue(pages[0] > 1);
    assertEquals(pages[0], pages[1]);
  }
}
