/*
 * Exercises the html4 DOM in two ways. One test loads a page through a swing Loading harness and
 * uses it as a live org.w3c.dom document, checking that an inserted node gets laid out and that
 * synthetic mouse events on the DocPanel reach a DOM click listener. The other tests build
 * documents straight from DOM.getInstance and check tree mutation errors, event phase order, radio
 * and select state, and that an XSLT transform leaves its source unchanged. The find and box
 * helpers supply the component lookup and the wait-for-layout polling that the live test relies
 * on.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.Loading;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLDocument;

public class DomTest {

  /**
   * Depth-first search of the component tree for the first component whose class name ends with
   * cls. Each child is checked itself before its own subtree, and null comes back when nothing
   * matches.
   */
  static Component find(Container c, String cls) {
    for (Component k : c.getComponents()) {
      if (k.getClass().getName().endsWith(cls)) return k;
      Component r = k instanceof Container ? find((Container) k, cls) : null;
      if (r != null) return r;
    }
    return null;
  }

  /**
   * Polls every 50 ms, up to 100 times (about five seconds), asking the view for the node's
   * bounding box until it has a nonzero width. If layout never reaches the node, the last
   * zero-width rectangle is returned, so callers assert on width. Both casts require a DNode whose
   * document's default view is a TheView.
   */
  static Rectangle box(Node n) throws InterruptedException {
    Rectangle r = new Rectangle();
    for (int i = 0; i < 100 && r.width == 0; i++) {
      Thread.sleep(50);
      ((TheView) ((DNode) n).doc.getDefaultView()).findBoundingBox((DNode) n, r);
    }
    return r;
  }

  /** The page as org.w3c.dom from the pilot: a DOM change is laid out, a mouse click reaches listeners. */
  @Test(timeout = 60000)
  public void documentFromPilot() throws Exception {
    // The harness supplies the frame and the pilot; the finally block closes it, so a failed
    // assertion does not leave the window open.
    Loading l = new Loading("swing");
    try {
      File d = new File(System.getProperty("java.io.tmpdir"));
      // The page is written to the temp directory and loaded; the cast to HTMLDocument holds
      // because the pilot parsed the page as HTML.
      HTMLDocument doc = (HTMLDocument) ((ThePilot) l.load(Loading.file(d, "dom.html",
          "<html><body><p id=p>Hello</p></body></html>".getBytes()))).getDocumentObject();
      Element p = doc.getElementById("p");
      assertEquals("p", p.getTagName().toLowerCase());
      assertEquals("Hello", p.getFirstChild().getNodeValue());
      DHrefElement a = (DHrefElement) doc.createElement("a");
      // The href is split into URL parts on demand: host keeps the port, while hostname drops it.
      a.setAttribute("href", "http://h.test:8080/x");
      assertEquals("h.test:8080", a.getDynamicValue("host", null));
      assertEquals("h.test", a.getDynamicValue("hostname", null));

      // Waits until the paragraph has a box, so the first layout is done before the DOM change
      // below.
      box(p);
      Thread.sleep(500); // nothing repaints any more: only the change itself can relayout
      Element s = doc.createElement("span");
      s.appendChild(doc.createTextNode("World"));
      doc.getBody().appendChild(s);
      assertEquals(1, doc.getElementsByTagName("span").getLength());
      // box keeps polling until the span gets a width, so this fails only if the append never led
      // to a relayout within the wait.
      assertTrue("new node laid out", box(s).width > 0);

      // A synchronized Vector, because the listener runs on the event thread while the assertion
      // reads the list from the test thread.
      final List<String> got = new Vector<String>();
      ((EventTarget) p).addEventListener("click", new EventListener() {
        public void handleEvent(Event e) {
          got.add(e.getType() + ":" + ((Node) e.getCurrentTarget()).getNodeName());
        }
      }, false);
      // Uses the text node's box rather than p's, so the click lands on glyphs: two pixels in from
      // the left and at half the line height.
      Rectangle r = box(p.getFirstChild());
      final Component panel = find(l.frame, "DocPanel");
      final int x = r.x + 2, y = r.y + r.height / 2;
      // invokeAndWait runs all three events on the event thread and returns only after they are
      // handled, so got is complete when it is checked.
      EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          int[] ids = {MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED};
          for (int id : ids) {
            panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), 0, x, y, 1,
                false, MouseEvent.BUTTON1));
          }
        }
      });
      // Exactly one entry: the press and release became a single click, delivered to p's listener
      // with p as currentTarget.
      assertEquals(Arrays.asList("click:p"), got);
    } finally {
      l.close();
    }
  }

  /** Tree rules of Node, capture/bubble order, radio groups and single selects. */
  @Test
  public void treeEventsAndControls() {
    // Built without a pilot or a view, so only the tree and event code runs.
    DDocument doc = (DDocument) DOM.getInstance().createHTMLDocument("t");
    Element body = doc.getBody();
    Element div = doc.createElement("div");
    body.appendChild(div);
    try {
      // Appending body under its own child would make a cycle, so it must fail with
      // HIERARCHY_REQUEST_ERR.
      div.appendChild(body);
      fail();
    } catch (DOMException e) {
      assertEquals(DOMException.HIERARCHY_REQUEST_ERR, e.code);
    }
    try {
      // A fresh element is not a child of body, so removing it fails with NOT_FOUND_ERR.
      body.removeChild(doc.createElement("b"));
      fail();
    } catch (DOMException e) {
      assertEquals(DOMException.NOT_FOUND_ERR, e.code);
    }
    Element b = doc.createElement("b");
    body.insertBefore(b, div);
    assertSame(div, b.getNextSibling());
    // The attribute name is stored in lower case: set as ID, it is read back as id and indexed for
    // getElementById.
    div.setAttribute("ID", "x");
    assertEquals("x", div.getAttributes().getNamedItem("id").getNodeValue());
    assertEquals("id", div.getAttributes().item(0).getNodeName());
    assertSame(div, doc.getElementById("x"));

    final StringBuffer order = new StringBuffer();
    EventListener rec = new EventListener() {
      public void handleEvent(Event e) {
        order.append(((Node) e.getCurrentTarget()).getNodeName()).append(e.getEventPhase());
      }
    };
    ((EventTarget) body).addEventListener("click", rec, true);
    ((EventTarget) body).addEventListener("click", rec, false);
    ((EventTarget) div).addEventListener("click", rec, false);
    ((EventTarget) div).dispatchEvent(doc.createEvent("click"));
    // The capture listener on body runs first (phase 1); then div's own listener and body's
    // bubbling listener follow, both reporting phase 3.
    assertEquals("body1div3body3", order.toString());

    DInputElement r1 = (DInputElement) doc.createElement("input"), r2 = (DInputElement) doc.createElement("input");
    for (DInputElement r : new DInputElement[] {r1, r2}) {
      r.setAttribute("type", "radio");
      r.setAttribute("name", "g");
      div.appendChild(r);
    }
    // Both radios have the name g, so checking r2 unchecks r1.
    r1.setChecked(true);
    r2.setChecked(true);
    assertFalse(r1.getChecked());
    // An input with no type attribute reports text.
    assertEquals("text", ((DInputElement) doc.createElement("input")).getType());

    DSelectElement sel = (DSelectElement) doc.createElement("select");
    for (String v : new String[] {"a", "b"}) {
      DOptionElement o = (DOptionElement) doc.createElement("option");
      o.setText(v);
      sel.appendChild(o);
    }
    // With no option marked selected, the single select reports index 0.
    assertEquals(0, sel.getSelectedIndex());
    // The user choice moves the single selection: b becomes the value, and option a loses its
    // selected flag.
    sel.setSelectedIndexByUser(1);
    assertEquals("b", sel.getValue());
    assertFalse(((DOptionElement) sel.item(0)).getSelected());
  }

  /** transformNode leaves the document whole, so a second transform gives the same text. */
  @Test
  public void transformNodeKeepsDocument() throws Exception {
    DDocument doc = (DDocument) DOM.getInstance().createHTMLDocument("t");
    doc.getBody().appendChild(doc.createTextNode("Kept"));
    javax.xml.parsers.DocumentBuilderFactory f = javax.xml.parsers.DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    // The stylesheet's root template writes the document's string value inside an r element.
    org.w3c.dom.Document xsl = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
        + "<xsl:template match='/'><r><xsl:value-of select='.'/></r></xsl:template></xsl:stylesheet>")));
    // The transformer factory is a static setting on DOM, so finally clears it to keep it out of
    // other tests.
    DOM.setTransformerFactory(new ice.xslt.XalanTransformerFactory());
    try {
      String first = doc.transformNode(xsl);
      assertTrue(first, first.contains("Kept"));
      // An identical second result, and the body text still in place, show that the first
      // transform left the source tree unchanged.
      assertEquals(first, doc.transformNode(xsl));
      assertEquals("Kept", doc.getBody().getFirstChild().getNodeValue());
    } finally {
      DOM.setTransformerFactory(null);
    }
  }
}
