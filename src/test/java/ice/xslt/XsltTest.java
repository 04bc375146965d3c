/*
 * Checks that loading an XML file whose xml-stylesheet instruction names an XSLT sheet yields the
 * HTML document the sheet produces, and that a sheet that fails to compile leaves the parsed XML
 * in place. Each test writes both files into a fresh temporary directory and installs a Xalan
 * transformer factory on DOM before loading. It then resets the factory and closes the loader in a
 * finally block.
 */
package ice.xslt;

import ice.pilots.html4.DOM;
import ice.pilots.html4.ThePilot;
import ice.storm.Loading;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLDocument;

import static org.junit.Assert.*;

/** An XML document with an xml-stylesheet link is shown as the HTML its XSLT sheet makes. */
public class XsltTest {
    @Test(timeout = 60000)
    public void xmlRendersThroughItsStylesheet() throws Exception {
        File d = Files.createTempDirectory("xslt").toFile();
        Loading.file(d, "b.xsl", ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><html><body><table border='1'><xsl:for-each select='books/book'>"
            + "<tr><td class='t'><xsl:value-of select='@title'/></td></tr></xsl:for-each></table></body></html>"
            + "</xsl:template></xsl:stylesheet>").getBytes());
        // The href is relative, so b.xsl is resolved against the directory b.xml was written to.
        String xml = Loading.file(d, "b.xml", ("<?xml version='1.0'?><?xml-stylesheet type='text/xsl' href='b.xsl'?>"
            + "<books><book title='One'/><book title='Two'/></books>").getBytes());
        // The factory is set through a static call, so it is shared with other tests; the finally
        // block sets it back to null.
        DOM.setTransformerFactory(new XalanTransformerFactory());
        Loading l = new Loading("awt");
        try {
            HTMLDocument doc = (HTMLDocument) ((ThePilot) l.load(xml)).getDocumentObject();
            Element table = (Element) doc.getBody().getElementsByTagName("table").item(0);
            assertEquals("1", table.getAttribute("border"));
            NodeList tds = table.getElementsByTagName("td");
            assertEquals(2, tds.getLength());
            // The for-each emits one row per book in document order, so item(1) is the cell for
            // the second book, titled Two.
            assertEquals("t", ((Element) tds.item(1)).getAttribute("class"));
            assertEquals("Two", tds.item(1).getFirstChild().getNodeValue());
        } finally {
            DOM.setTransformerFactory(null);
            l.close();
        }
    }

    /** A sheet that fails to compile leaves the XML document as it was parsed. */
    @Test(timeout = 60000)
    public void failedTransformKeepsDocument() throws Exception {
        File d = Files.createTempDirectory("xslt").toFile();
        // Unlike b.xsl, this sheet has no version attribute, which XSLT 1.0 requires on
        // xsl:stylesheet.
        Loading.file(d, "bad.xsl", ("<xsl:stylesheet xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
            + "<xsl:template match='/'><p/></xsl:template></xsl:stylesheet>").getBytes());
        String xml = Loading.file(d, "b.xml", ("<?xml version='1.0'?><?xml-stylesheet type='text/xsl' href='bad.xsl'?>"
            + "<books><book title='One'/></books>").getBytes());
        DOM.setTransformerFactory(new XalanTransformerFactory());
        Loading l = new Loading("awt");
        try {
            org.w3c.dom.Document doc = (org.w3c.dom.Document) ((ThePilot) l.load(xml)).getDocumentObject();
            // The root is still books rather than html, so the untransformed tree was kept.
            assertEquals("books", doc.getDocumentElement().getNodeName());
            assertEquals(1, doc.getElementsByTagName("book").getLength());
        } finally {
            DOM.setTransformerFactory(null);
            l.close();
        }
    }
}
