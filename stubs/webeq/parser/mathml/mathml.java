// Stand-in for the WebEQ MathML parser (an outside library that can't be had): reads the MathML
// with the JDK's XML parser and puts the text of its token elements into the root row, in
// document order.
package webeq.parser.mathml;

import java.awt.Font;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import webeq.app.Handler;
import webeq.parser.Parser;
import webeq.schema.Box;
import webeq.util.ErrorHandler;

public class mathml implements Parser {
  Handler handler;

  public void init(Handler handler) {
    this.handler = handler;
  }

  public void parse(String text, String macros, Box root, ErrorHandler err) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    // A DOCTYPE is not fetched: no network access while parsing.
    f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    DocumentBuilder b = f.newDocumentBuilder();
    try {
      add(b.parse(new InputSource(new StringReader(text))).getDocumentElement(), root);
    } catch (Exception e) {
      err.error(e.getMessage());
      throw e;
    }
  }

  void add(Node n, Box root) {
    String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    if (name.equals("mi") || name.equals("mn") || name.equals("mo") || name.equals("mtext")
        || name.equals("ms")) {
      String t = n.getTextContent().trim();
      if (name.equals("ms")) t = "\"" + t + "\"";
      // Identifiers of one letter are italic, as in print.
      if (t.length() > 0)
        root.addToken(t, name.equals("mi") && t.length() == 1 ? Font.ITALIC : Font.PLAIN);
      return;
    }
    for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
      if (c.getNodeType() == Node.ELEMENT_NODE) add(c, root);
  }
}
