/*
 * Parses small inputs with Lex2 into fresh DDocuments through a DOMBuilder and reads the built DOM
 * back. The checks cover HTML tokenizing, decoding the page again after a meta charset,
 * incremental parsing of generated content in pieces, and XML through DOM's embedded-document
 * parser. The parse and el helpers keep each test down to the markup it feeds in and the nodes it
 * reads.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import org.junit.Test;
import org.w3c.dom.Element;

/** Pages parsed by Lex2 through DOMBuilder into the DOM, the way DOM, DDocument and ThePilot drive it. */
public class Lex2Test {

  /**
   * Each call starts from a new DDocument. The reader is set before parse, so the lexer has its
   * input when it runs.
   */
  static DDocument parse(String html) throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    Lex2 lex = new Lex2(new DOMBuilder(doc, null));
    lex.setReader(new StringReader(html));
    lex.parse();
    return doc;
  }

  /**
   * Returns the i-th element with that tag in document order; if there are fewer, item gives null
   * and the cast passes it through.
   */
  static Element el(DDocument doc, String tag, int i) {
    return (Element) doc.getElementsByTagName(tag).item(i);
  }

  /** Tags in any case, attributes quoted, bare and valueless, entities, comments, DOCTYPE, raw text. */
  @Test
  public void htmlConstructs() throws Exception {
    DDocument doc = parse("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01//EN\">\n"
        + "<HTML><head><title>A <b> &amp; B</title>"
        + "<style>p > b { color: red }</style></head>"
        + "<BODY><!-- <p id=no>hidden</p> -->"
        + "<p id=one Class='c d' title=\"x > y\">caf&eacute; &lt;&#65;&#x42;&gt; &bogus; &copy 2000</p>"
        + "<a id=two href=\"q?a=1&copy=2&amp;b=3\">l</a><br/>"
        + "<input id=three type=checkbox checked disabled/>"
        + "<script>if (1 < 2) { x = '<p>'; }</script>"
        + "<textarea id=four><b>bold</b> &amp;</textarea>"
        + "</BODY></HTML>");
    // The title keeps <b> as text but decodes &amp;.
    assertEquals("A <b> & B", doc.getTitle());
    Element p = (Element) doc.getElementById("one");
    assertEquals("c d", p.getAttribute("class"));
    assertEquals("x > y", p.getAttribute("title"));
    // Known named references decode with or without the closing semicolon (&copy), and so do
    // decimal and hex references; the unknown &bogus; stays as written.
    assertEquals("caf\u00e9 <AB> &bogus; \u00a9 2000", p.getTextContent());
    assertNull(doc.getElementById("no"));
    // Inside an attribute, &copy followed by = stays literal, while &amp; decodes.
    assertEquals("q?a=1&copy=2&b=3", ((Element) doc.getElementById("two")).getAttribute("href"));
    Element in = (Element) doc.getElementById("three");
    // Attributes given without a value take their own name as the value.
    assertEquals("checked", in.getAttribute("checked"));
    assertEquals("disabled", in.getAttribute("disabled"));
    assertEquals("checkbox", in.getAttribute("type"));
    assertEquals(1, doc.getElementsByTagName("br").getLength());
    assertEquals("if (1 < 2) { x = '<p>'; }", el(doc, "script", 0).getTextContent());
    // The b tags inside title and textarea stay text, so the document holds no b element.
    assertEquals(0, doc.getElementsByTagName("b").getLength());
    assertEquals("<b>bold</b> &", doc.getElementById("four").getTextContent());
    assertEquals("p > b { color: red }", el(doc, "style", 0).getTextContent());
  }

  /** A meta charset other than the one in use decodes the page again from the start. */
  @Test
  public void metaCharsetRedecodes() throws Exception {
    byte[] page = "<html><head><meta http-equiv=Content-Type content=\"text/html; charset=UTF-8\"></head><body><p>caf\u00e9</p></body></html>"
        .getBytes("UTF-8");
    DDocument doc = DOM.getInstance().createDDocument(true);
    Lex2 lex = new Lex2(new DOMBuilder(doc, null));
    // The bytes are UTF-8, but the lexer starts with ISO-8859-1; the meta charset makes it decode
    // the page again from the start. The é comes out right, and the p element is not duplicated.
    lex.setInputStream(new ByteArrayInputStream(page), "ISO-8859-1");
    lex.parse();
    assertEquals("UTF-8", lex.getEncoding());
    assertEquals(1, doc.getElementsByTagName("p").getLength());
    assertEquals("caf\u00e9", el(doc, "p", 0).getTextContent());
  }

  /** document.write content arrives in pieces that cut tags and entities; close ends the document. */
  @Test
  public void generatedContentInPieces() throws Exception {
    DDocument doc = DOM.getInstance().createDDocument(true);
    Lex2 lex = new Lex2(new DOMBuilder(doc, null));
    // The pieces split an entity, a word and a tag name in the middle.
    String[] parts = {"<p id=w>one &am", "p; t", "wo</p><di", "v id=v>x</div>"};
    for (int i = 0; i < parts.length; i++) {
      lex.appendGeneratedContent(parts[i]);
      // The first flag is true only for the first piece; the final parse(false, true) has no new
      // content and ends the document.
      lex.parse(i == 0, false);
    }
    lex.parse(false, true);
    assertEquals("one & two", doc.getElementById("w").getTextContent());
    assertEquals("x", doc.getElementById("v").getTextContent());
  }

  /** XML: namespace prefixes, empty elements, CDATA and processing instructions. */
  @Test
  public void xmlDocument() throws Exception {
    DDocument doc = DOM.getInstance().parseEmbeddedDocumentFromString(
        "<?xml version=\"1.0\"?><r xmlns:s=\"urn:s\"><s:a k='v'/><t>1<![CDATA[<c>&amp;]]></t></r>");
    Element r = doc.getDocumentElement();
    Element a = (Element) r.getFirstChild();
    assertEquals("urn:s s a", a.getNamespaceURI() + " " + a.getPrefix() + " " + a.getLocalName());
    assertEquals("v", a.getAttribute("k"));
    assertFalse(a.hasChildNodes());
    // CDATA stays literal, so <c> is not an element and &amp; is not decoded.
    assertEquals("1<c>&amp;", r.getLastChild().getTextContent());
  }
}
