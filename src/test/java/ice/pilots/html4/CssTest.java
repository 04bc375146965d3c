package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.Loading;
import ice.storm.StormBase;
import ice.storm.Viewport;
import java.awt.*;
import java.io.*;
import org.junit.*;

/** Computed styles of a page loaded through StormBase: user-agent, style, link and style= rules. */
public class CssTest {
  /**
   * Each test gets a fresh window and StormBase, closed in close().
   */
  Loading l = new Loading("awt");
  Frame f = l.frame;
  StormBase base = l.base;

  @After public void close() {
    l.close();
  }

  /**
   * Every page and sheet goes into one shared directory, so a relative href such as s.css resolves
   * beside the page. Files of the same name are overwritten.
   */
  static String file(String name, String text) throws IOException {
    File d = new File(System.getProperty("java.io.tmpdir"), "csstest");
    d.mkdirs();
    FileOutputStream o = new FileOutputStream(new File(d, name));
    o.write(text.getBytes("UTF-8"));
    o.close();
    return new File(d, name).toURI().toString();
  }

  /** The computed style of the element with the id, once the page has been laid out. */
  CSSAttribs style(DDocument doc, String id) {
    DElement e = (DElement) doc.getElementById(id);
    // The box is null until layout has reached the element.
    CSSBox b = e == null ? null : ((TheView) doc.getDefaultView()).getCSSBox(e);
    return b == null ? null : b.css;
  }

  /**
   * Waits up to 10 s, but checks only that the element with lastId has been styled.
   */
  DDocument load(String url, String lastId) throws Exception {
    base.renderContent(url, null, "main");
    Viewport v = base.findViewportByName("main");
    for (int i = 0; i < 200; i++) {
      Thread.sleep(50);
      if (v.getPilot() instanceof ThePilot) {
        DDocument doc = ((ThePilot) v.getPilot()).getDDocument();
        if (doc != null && style(doc, lastId) != null) return doc;
      }
    }
    fail("page not laid out");
    // Never reached, but needed because the method must return a value.
    return null;
  }

  @Test(timeout = 30000)
  public void cascade() throws Exception {
    file("s.css", "div { padding-top: 3px } .c { color: #00ff00 } em { font-size: 2em; margin-left: 1em }");
    DDocument doc = load(file("p.html", "<html><head><link rel=stylesheet href=s.css>"
        + "<style>p { color: red; margin: 5px 6px } #x { color: blue } p.c { text-decoration: underline }"
        + " #s { color: #123456 !important }</style></head><body>"
        + "<h1 id=h>T</h1><div id=d><p id=p>a<span id=in>b</span></p><p id=x class=c>c</p>"
        + "<p id=c class=c>d <em id=em>e</em></p>"
        + "<p id=s class=c style='color: #ff00ff; margin-left: 9px'>f</p><p id=st style='color: #ff00ff'>g</p></div>"
        + "</body></html>"), "st");
    CSSAttribs body = ((CSSBox) ((DElement) doc.getBody()).hack_box).css;
    // user-agent sheet
    assertEquals(8, body.margin_left);
    CSSAttribs h = style(doc, "h");
    assertTrue((h.font_style & Font.BOLD) != 0);
    // The delta of 1 allows for rounding of the h1's doubled font size.
    assertEquals(2 * body.font_size, h.font_size, 1);
    // <style>, inherited by the span
    CSSAttribs p = style(doc, "p");
    assertEquals(Color.red, p.color);
    // "margin: 5px 6px" gives the horizontal sides 6.
    assertEquals(6, p.margin_right);
    assertEquals(Color.red, style(doc, "in").color);
    // Margins are not inherited, unlike color.
    assertEquals(0, style(doc, "in").margin_right);
    // <link>ed sheet
    assertEquals(3, style(doc, "d").padding_top);
    // specificity: #x beats .c beats p; the linked .c still wins over the p rule
    assertEquals(Color.blue, style(doc, "x").color);
    CSSAttribs c = style(doc, "c");
    assertEquals(new Color(0x00ff00), c.color);
    assertEquals(1, c.text_decoration);
    // em units: font size from the parent, margin from the element's own size
    CSSAttribs em = style(doc, "em");
    assertEquals(2 * c.font_size, em.font_size, 1);
    assertEquals(em.font_size, em.margin_left);
    // style= beats the sheets, but not an !important rule
    CSSAttribs s = style(doc, "s");
    assertEquals(new Color(0x123456), s.color);
    assertEquals(9, s.margin_left);
    // style= sets only margin-left, so margin-right still comes from the p rule.
    assertEquals(6, s.margin_right);
    assertEquals(new Color(0xff00ff), style(doc, "st").color);
  }

  /** Rules inserted through the CSS OM and style changes from script re-style the page. */
  @Test(timeout = 30000)
  public void cssomChanges() throws Exception {
    DDocument doc = load(file("o.html", "<style>p { color: red }</style><p id=p>a</p><p id=q>b</p>"), "q");
    DStyleSheet sheet = (DStyleSheet) doc.getStyleSheets().item(0);
    // Index 1 places the rule after the existing p rule. Both changes are applied asynchronously,
    // hence the polling below.
    sheet.insertRule("#q { margin-left: 11px; color: green }", 1);
    ((DElement) doc.getElementById("p")).getStyle().setProperty("color", "blue", "");
    CSSAttribs q = null, p = null;
    for (int i = 0; i < 100 && (q == null || q.margin_left != 11 || !Color.blue.equals(p.color)); i++) {
      Thread.sleep(50);
      q = style(doc, "q");
      p = style(doc, "p");
    }
    assertEquals(11, q.margin_left);
    // The keyword green is #008000, not #00ff00.
    assertEquals(new Color(0x008000), q.color);
    assertEquals(Color.blue, p.color);
    // Setting a property through getStyle() rewrites the style attribute.
    assertEquals("color: blue;", ((DElement) doc.getElementById("p")).getAttribute("style"));
  }

  /** A linked sheet is read in the charset that its content type names. */
  @Test(timeout = 30000)
  public void linkedSheetInItsCharset() throws Exception {
    com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(
        new java.net.InetSocketAddress("127.0.0.1", 0), 0);
    s.createContext("/u.css", x -> {
      byte[] b = "#u { color: blue }".getBytes("UTF-16BE");
      // The rule can only make #u blue if the sheet is decoded as UTF-16BE, the charset named
      // here.
      x.getResponseHeaders().set("Content-Type", "text/css; charset=UTF-16BE");
      x.sendResponseHeaders(200, b.length);
      x.getResponseBody().write(b);
      x.close();
    });
    s.start();
    try {
      DDocument doc = load(file("u.html", "<link rel=stylesheet href='http://127.0.0.1:"
          + s.getAddress().getPort() + "/u.css'><p id=u>u</p>"), "u");
      assertEquals(Color.blue, style(doc, "u").color);
    } finally {
      s.stop(0);
    }
  }
}
