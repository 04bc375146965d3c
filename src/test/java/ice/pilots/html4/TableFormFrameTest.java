/*
 * Drives the HTML pilot end to end in a 400x300 frame. It checks table cell boxes, frameset sizes,
 * form submission to a local HTTP server, typing with a real Robot, Swing lists and the file
 * chooser, and the multipart encoder. Each test gets its own Loading through the instance fields,
 * and @After closes it. Layout and loading run on other threads, so the tests poll in 50 ms steps,
 * at most 200 times (about 10 s), before asserting. The recursive searches button and showing
 * return the first showing match in a depth-first walk. serve, find and click chain together:
 * render a served page, wait for it to finish, then press a button and wait for the recorded
 * request.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import ice.storm.Loading;
import ice.storm.StormBase;
import ice.storm.Viewport;
import java.awt.*;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.*;
import java.net.InetSocketAddress;
import java.util.Vector;
import org.junit.*;

public class TableFormFrameTest {
  /**
   * JUnit makes a new instance for each test method, so each test starts with a fresh frame and
   * base; swingListsAndUpload replaces l and f, which is why they are not final.
   */
  Loading l = new Loading("awt");
  Frame f = l.frame;
  StormBase base = l.base;

  @After public void close() {
    l.close();
  }

  /**
   * Writes html as UTF-8 into tmpdir/tff, overwriting any earlier file, and returns its file: URI.
   * All pages share that directory, so a relative src such as a.html resolves to a sibling written
   * by the same test.
   */
  static String file(String name, String html) throws IOException {
    File d = new File(System.getProperty("java.io.tmpdir"), "tff");
    d.mkdirs();
    FileOutputStream o = new FileOutputStream(new File(d, name));
    o.write(html.getBytes("UTF-8"));
    o.close();
    return new File(d, name).toURI().toString();
  }

  /**
   * Asks the document's default view, cast to TheView, to fill r with the node's bounding box;
   * tableCellGeometry calls it while holding the CSS layout lock.
   */
  Rectangle box(DNode n) {
    Rectangle r = new Rectangle();
    ((TheView) n.doc.getDefaultView()).findBoundingBox(n, r);
    return r;
  }

  /** Columns take the cells' widths; a rowspan takes its column in the next row; a colspan covers both. */
  @Test(timeout = 30000)
  public void tableCellGeometry() throws Exception {
    // With cellspacing 2 the expected boxes trace as follows: b.x = a.x + 100 + 2; c sits under b
    // at b.y + b.height + 2; a spans both rows, so its bottom equals c's bottom; d spans both
    // columns, so its width is 100 + 2 + 50 = 152.
    base.renderContent(file("t.html", "<table cellspacing=2 cellpadding=0 border=0><tr><td width=100 rowspan=2>a"
        + "<td width=50>b<tr><td>c<tr><td colspan=2>d</table>"), null, "main");
    Viewport v = base.findViewportByName("main");
    Rectangle[] r = null;
    // Repeats until the fourth cell, d, has a non-zero width, since a box can exist before layout
    // has sized it.
    for (int i = 0; i < 200 && (r == null || r[3].width == 0); i++) {
      Thread.sleep(50);
      if (v.getPilot() instanceof ThePilot && ((ThePilot) v.getPilot()).getDDocument() != null) {
        org.w3c.dom.NodeList td = ((ThePilot) v.getPilot()).getDDocument().getElementsByTagName("td");
        if (td.getLength() == 4)
          synchronized (((ThePilot) v.getPilot()).getCSSLayout().getLock()) {
            r = new Rectangle[4];
            for (int k = 0; k < 4; k++) r[k] = box((DNode) td.item(k));
          }
      }
    }
    Rectangle a = r[0], b = r[1], c = r[2], d = r[3];
    assertEquals(100, a.width);
    assertEquals(50, b.width);
    assertEquals(a.x + 102, b.x);
    assertEquals(a.y, b.y);
    assertEquals(new Rectangle(b.x, b.y + b.height + 2, 50, c.height), c);
    assertEquals(c.y + c.height, a.y + a.height);
    assertEquals(new Rectangle(a.x, a.y + a.height + 2, 152, d.height), d);
  }

  /** Child viewports get the frameset's column sizes. */
  @Test(timeout = 30000)
  public void framesetSizes() throws Exception {
    file("a.html", "a");
    file("b.html", "b");
    // cols '100,*' gives the first frame 100 px and the star frame the rest of the frame's inner
    // width.
    base.renderContent(file("fs.html", "<frameset cols='100,*'><frame name=l src=a.html>"
        + "<frame name=r src=b.html></frameset>"), null, "main");
    Component l = null, r = null;
    for (int i = 0; i < 200 && (r == null || r.getWidth() == 0); i++) {
      Thread.sleep(50);
      Viewport vl = base.findViewportByName("l"), vr = base.findViewportByName("r");
      l = vl == null ? null : vl.getPilotComponent();
      r = vr == null ? null : vr.getPilotComponent();
    }
    // The frame's insets (border and title bar) come off the 400 px width, so r's expected width
    // is 400 - left - right - 100.
    Insets in = f.getInsets();
    assertEquals(100, l.getWidth());
    assertEquals(400 - in.left - in.right - 100, r.getWidth());
    assertEquals(l.getHeight(), r.getHeight());
  }

  /**
   * Returns null when nothing matches; label must not be null, because label.equals is called on
   * it.
   */
  static Button button(Container c, String label) {
    for (Component k : c.getComponents()) {
      if (k instanceof Button && label.equals(((Button) k).getLabel()) && k.isShowing()) return (Button) k;
      Button b = k instanceof Container ? button((Container) k, label) : null;
      if (b != null) return b;
    }
    return null;
  }

  /** Waits until n pages have finished rendering, then for the showing button with the label. */
  Button find(String label, int[] done, int n) throws Exception {
    Button b = null;
    // Short-circuiting means the button is searched for only once done[0] has reached n; after 200
    // tries the method returns whatever b holds, possibly null.
    for (int i = 0; i < 200 && (done[0] < n || (b = button(f, label)) == null); i++) Thread.sleep(50);
    return b;
  }

  /** Presses less than 400 ms apart make a double click, so the clicks are spaced. */
  void click(final Button t, Vector<String> got, int n) throws Exception {
    // The 500 ms pause before each press keeps successive calls farther apart than the
    // double-click gap.
    Thread.sleep(500);
    // Enter, press and release are dispatched in that order at (3,3) with click count 1, each on
    // the event dispatch thread through invokeAndWait.
    for (final int id : new int[] {MouseEvent.MOUSE_ENTERED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED})
      EventQueue.invokeAndWait(() -> t.dispatchEvent(new MouseEvent(t, id, 0, 0, 3, 3, 1, false, MouseEvent.BUTTON1)));
    // Waits for got to hold n entries but does not fail on its own; the caller's got.get throws if
    // the request never came.
    for (int i = 0; i < 200 && got.size() < n; i++) Thread.sleep(50);
  }

  /** Serves the page at / and records every other request's method, URI, content type and body. */
  HttpServer serve(final String html, final Vector<String> got) throws IOException {
    // Port 0 picks a free port, and a backlog of 0 lets the system choose its default.
    HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/", x -> {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      InputStream in = x.getRequestBody();
      // The whole request body is read before the response is sent.
      for (int c; (c = in.read()) >= 0; ) body.write(c);
      // The request for "/" is the page itself, so only form submissions are recorded, as "METHOD
      // URI type body"; a missing Content-Type shows as "null".
      if (!x.getRequestURI().getPath().equals("/"))
        got.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type") + " " + body);
      // Every path gets the same page back, so a submission loads the forms again and fires
      // another "finished".
      byte[] page = html.getBytes();
      x.getResponseHeaders().add("Content-Type", "text/html");
      x.sendResponseHeaders(200, page.length);
      x.getResponseBody().write(page);
      x.close();
    });
    s.start();
    // Starts the render into "main" without waiting for it to end.
    base.renderContent("http://127.0.0.1:" + s.getAddress().getPort() + "/", null, "main");
    return s;
  }

  /** The submit controls send the form by GET and by multipart POST. */
  @Test(timeout = 60000)
  public void submitForms() throws Exception {
    final Vector<String> got = new Vector<String>();
    final int[] done = {0};
    // done is an array so the lambda can count into it; only new values equal to "finished" add 1.
    base.addPropertyChangeListener(e -> done[0] += "finished".equals(e.getNewValue()) ? 1 : 0, "main");
    HttpServer s = serve("<form action=/get><input name=q value='a b'><input type=submit value=Go></form>"
        + "<form method=post enctype=multipart/form-data action=/post><input name=r value=x>"
        + "<input type=submit value=Send></form>", got);
    try {
      // The GET form encodes the value 'a b' as q=a+b in the query.
      click(find("Go", done, 1), got, 1);
      assertTrue(got.get(0), got.get(0).startsWith("GET /get?q=a+b "));
      // The answer to /get reloaded the page, so this waits for the second "finished" and presses
      // Send on the new page.
      click(find("Send", done, 2), got, 2);
      String p = got.get(1);
      // The multipart Content-Type carries a boundary parameter, and the r part has its headers, a
      // blank line, then x.
      assertTrue(p, p.startsWith("POST /post multipart/form-data; boundary="));
      assertTrue(p, p.contains("name=\"r\"") && p.contains("\r\n\r\nx\r\n"));
    } finally {
      s.stop(0);
    }
  }

  static <T extends Component> T showing(Container c, Class<T> type) {
    for (Component k : c.getComponents()) {
      if (type.isInstance(k) && k.isShowing()) return type.cast(k);
      T t = k instanceof Container ? showing((Container) k, type) : null;
      if (t != null) return t;
    }
    return null;
  }

  /** A real click into the control, then real keys typed into the page's window. */
  static void type(Robot r, Component c, String text) {
    Point p = c.getLocationOnScreen();
    // Clicks 5 px in from the right edge at half height so the caret lands after any text already
    // there; "Bo" typed into the field that holds Ann gives AnnBo.
    r.mouseMove(p.x + c.getWidth() - 5, p.y + c.getHeight() / 2);
    r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    r.delay(300);
    for (char ch : text.toCharArray()) {
      // Each character is sent as its extended key code, and upper-case letters are wrapped in a
      // Shift press and release.
      int code = KeyEvent.getExtendedKeyCodeForChar(ch);
      if (Character.isUpperCase(ch)) r.keyPress(KeyEvent.VK_SHIFT);
      r.keyPress(code);
      r.keyRelease(code);
      if (Character.isUpperCase(ch)) r.keyRelease(KeyEvent.VK_SHIFT);
    }
    r.delay(300);
  }

  /** Text typed into a text field, a textarea and a file field of an awt page is what the form sends. */
  @Test(timeout = 60000)
  public void typedValuesAreSubmitted() throws Exception {
    final Vector<String> got = new Vector<String>();
    // Turns the file: URI back into a file path, the text a user would type into the file field.
    String upload = new File(new java.net.URI(file("up.txt", "file bytes 7"))).getPath();
    final int[] done = {0};
    base.addPropertyChangeListener(e -> done[0] += "finished".equals(e.getNewValue()) ? 1 : 0, "main");
    HttpServer s = serve("<form method=post enctype=multipart/form-data action=/post><input name=who value=Ann><br>"
        + "<textarea name=note></textarea><br><input type=file name=up><br><input type=submit value=Send></form>", got);
    try {
      Button send = find("Send", done, 1);
      Robot r = new Robot();
      r.setAutoDelay(20);
      type(r, showing(f, TextField.class), "Bo");
      type(r, showing(f, TextArea.class), "hi");
      // The file field's path TextField is found inside the Browse button's parent, not from the
      // frame.
      Container up = button(f, "Browse").getParent();
      type(r, showing(up, TextField.class), upload);
      click(send, got, 1);
      String p = got.get(0);
      assertTrue(p, p.contains("name=\"who\"\r\n\r\nAnnBo\r\n") && p.contains("name=\"note\"\r\n\r\nhi\r\n"));
      // The file part names the typed path as filename and carries the file's own bytes as
      // content.
      assertTrue(p, p.contains("name=\"up\"; filename=\"" + upload + "\"") && p.contains("\r\n\r\nfile bytes 7\r\n"));
    } finally {
      s.stop(0);
    }
  }

  /** Counts the change events of the element. */
  static int[] changes(org.w3c.dom.Node n) {
    // The counter sits in an array captured by the listener; false registers it for the bubbling
    // phase, not capture.
    int[] c = {0};
    ((org.w3c.dom.events.EventTarget) n).addEventListener("change", e -> c[0]++, false);
    return c;
  }

  /** A real click on the page away from the controls. */
  static void clickPage(Robot r, Component page) {
    Point o = page.getLocationOnScreen();
    // Clicks 300 px right and 200 px down from the page component's top-left corner.
    r.mouseMove(o.x + 300, o.y + 200);
    r.mousePress(InputEvent.BUTTON1_DOWN_MASK);
    r.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
    r.delay(300);
  }

  /** An awt file field with a negative maxlength takes what is typed; leaving it after the edit sends change. */
  @Test(timeout = 60000)
  public void awtUploadTypedAndChanged() throws Exception {
    // l.load returns only after the load has ended, so the document exists, but its controls may
    // still be on the way.
    ThePilot p = (ThePilot) l.load(file("fu.html", "<input type=file name=up maxlength=-1>"));
    Button browse = null;
    for (int i = 0; i < 200 && (browse = button(f, "Browse")) == null; i++) Thread.sleep(50);
    DInputElement up = (DInputElement) p.getDDocument().getElementsByTagName("input").item(0);
    int[] changed = changes(up);
    Robot r = new Robot();
    r.setAutoDelay(20);
    type(r, showing(browse.getParent(), TextField.class), "ab");
    // The DOM value is read right after typing, before the field loses focus, so it tracks the
    // text field as it is edited.
    assertEquals("ab", up.getValue());
    clickPage(r, l.view().getPilotComponent());
    // Exactly one change event arrives, and only after the click elsewhere moves focus off the
    // field.
    assertEquals(1, changed[0]);
  }

  /** Swing lists take plain and ctrl clicks; a cancelled file chooser keeps the field; an edited path sends change. */
  @Test(timeout = 60000)
  public void swingListsAndUpload() throws Exception {
    // Replaces this instance's awt Loading with a Swing one; f must follow, because the searches
    // walk f, and @After closes the new l.
    l.close();
    l = new Loading("swing");
    f = l.frame;
    ThePilot p = (ThePilot) l.load(file("sw.html", "<select multiple size=3><option selected>a<option>b<option>c</select>"
        + "<select size=3><option selected>x<option>y<option>z</select><br><input type=file name=up>"));
    org.w3c.dom.NodeList sel = p.getDDocument().getElementsByTagName("select");
    DInputElement up = (DInputElement) p.getDDocument().getElementsByTagName("input").item(0);
    // Waits until the file input's painter component, the Swing container that holds its parts, is
    // on screen.
    for (int i = 0; i < 200 && (up.painter() == null || !((Component) up.painter()).isShowing()); i++) Thread.sleep(50);
    Container upload = (Container) up.painter();
    javax.swing.JList multi = showing((Container) ((DNode) sel.item(0)).painter(), javax.swing.JList.class);
    javax.swing.JList single = showing((Container) ((DNode) sel.item(1)).painter(), javax.swing.JList.class);
    EventQueue.invokeAndWait(() -> multi.setSelectedIndex(1)); // a plain click
    assertEquals("b", selected((DSelectElement) sel.item(0)));
    EventQueue.invokeAndWait(() -> multi.addSelectionInterval(2, 2)); // ctrl clicks
    assertEquals("bc", selected((DSelectElement) sel.item(0)));
    // The selection traces a → b (replaced), b → bc (added), then bc → c (b removed).
    EventQueue.invokeAndWait(() -> multi.removeSelectionInterval(1, 1));
    assertEquals("c", selected((DSelectElement) sel.item(0)));
    EventQueue.invokeAndWait(() -> single.setSelectedIndex(2));
    assertEquals("z", selected((DSelectElement) sel.item(1)));

    final javax.swing.JButton b = showing(upload, javax.swing.JButton.class);
    // invokeLater lets the test thread go on and search for the chooser while the click is still
    // being handled.
    EventQueue.invokeLater(() -> b.doClick());
    javax.swing.JFileChooser ch = null;
    for (int i = 0; i < 200 && ch == null; i++) {
      Thread.sleep(50);
      // Searches every showing window except the main frame for a JFileChooser.
      for (Window w : Window.getWindows()) if (w.isShowing() && w != f && ch == null) ch = showing(w, javax.swing.JFileChooser.class);
    }
    final javax.swing.JFileChooser chooser = ch;
    // A file is selected and then cancelled, so the field's value must stay null.
    EventQueue.invokeAndWait(() -> { chooser.setSelectedFile(new File("up.txt").getAbsoluteFile()); chooser.cancelSelection(); });
    Thread.sleep(300);
    assertNull(up.getValue());

    int[] changed = changes(up);
    Robot r = new Robot();
    r.setAutoDelay(20);
    type(r, showing(upload, javax.swing.JTextField.class), "ab");
    assertEquals("ab", up.getValue());
    clickPage(r, l.view().getPilotComponent());
    assertEquals(1, changed[0]);
  }

  static String selected(DSelectElement s) {
    String t = "";
    // Joins the texts of the selected options in list order; it gives "" when none are selected.
    for (DOptionElement o = s.firstDOption(); o != null; o = s.nextDOption(o)) if (o.getSelected()) t += o.getText();
    return t;
  }

  /** Equal percent columns and rows share what fixed pixels leave equally, when they ask for more. */
  @Test(timeout = 30000)
  public void percentFramesShareTheRestEqually() throws Exception {
    file("a.html", "a");
    // For inner width w, which is below 400, 100 + 0.4w + 0.4w exceeds w whenever w < 500, so the
    // percents cannot all be met. Rows do the same in the 300 px height. Frames fill row by row:
    // p1 and p2 are in row 0, columns 1 and 2; p3 and p6 are in column 0, rows 1 and 2.
    base.renderContent(file("fp.html", "<frameset cols='100,40%,40%' rows='100,40%,40%'><frame name=p0 src=a.html>"
        + "<frame name=p1 src=a.html><frame name=p2 src=a.html><frame name=p3 src=a.html><frame src=a.html>"
        + "<frame src=a.html><frame name=p6 src=a.html></frameset>"), null, "main");
    Component[] c = new Component[7];
    // Polls until p6, the last frame, has a height; unnamed frames stay null in c.
    for (int i = 0; i < 200 && (c[6] == null || c[6].getHeight() == 0); i++) {
      Thread.sleep(50);
      for (int k : new int[] {1, 2, 3, 6}) {
        Viewport v = base.findViewportByName("p" + k);
        c[k] = v == null ? null : v.getPilotComponent();
      }
    }
    assertEquals(c[1].getWidth(), c[2].getWidth());
    assertEquals(c[3].getHeight(), c[6].getHeight());
  }

  /** A text field named like a file field is sent as text, not as the file its value names. */
  @Test
  public void multipartTextSharingFileName() throws Exception {
    String secret = new File(new java.net.URI(file("secret.txt", "secret bytes"))).getPath();
    String upload = new File(new java.net.URI(file("up.txt", "file bytes 7"))).getPath();
    MultipartEncoder m = new MultipartEncoder();
    // Field f is appended first as text holding the secret file's path, then as a file; only the
    // second may carry file content.
    m.appendData("f", secret);
    m.appendFile("f", upload);
    m.appendData("t", "h\u00e9llo");
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The encoder is read byte by byte until -1, like an InputStream.
    for (int c; (c = m.read()) >= 0; ) body.write(c);
    String p = body.toString("UTF-8");
    assertTrue(p, p.contains("name=\"f\"\r\n\r\n" + secret + "\r\n") && !p.contains("secret bytes"));
    assertTrue(p, p.contains("filename=\"" + upload + "\"") && p.contains("\r\n\r\nfile bytes 7\r\n"));
    // The é must come through as UTF-8, and the text part must be followed directly by the next
    // boundary's "--".
    assertTrue(p, p.contains("name=\"t\"\r\n\r\nh\u00e9llo\r\n--"));
  }
}
