/*
 * Provides the DOM implementation object. getInstance hands out one shared DOM, which is built
 * lazily unless setInstance installed another one first. Its factory methods create documents,
 * style sheets and style declarations through the overridable create* hooks. Embedded markup is
 * parsed by creating a non-HTML document, attaching a DOMBuilder to it and letting a Lex2 lexer
 * read the input into that builder. Script access goes through DynamicObject: toDynamicId maps the
 * five public DOM method names to negative ids, and every other name passes to the superclass.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.html.HTMLDocument;

public class DOM extends DynamicObject implements DOMImplementation {

  /**
   * Shared instance. setInstance never replaces it once it is non-null, so whichever of
   * setInstance or getInstance runs first fixes it.
   */
  static DOM theDOM;

  public static void setInstance(DOM aDOM) {
    // Only the first installed instance takes effect. A call made after getInstance has already
    // created a default DOM does nothing.
    if (theDOM == null) theDOM = aDOM;
  }

  public static DOM getInstance() {
    if (theDOM == null) theDOM = new DOM();
    return theDOM;
  }

  /**
   * Stays null until setTransformerFactory is called. Unlike setInstance, a later call replaces
   * the earlier factory.
   */
  static TransformerFactory theTransformerFactory = null;

  public static void setTransformerFactory(TransformerFactory tf) {
    theTransformerFactory = tf;
  }

  public static TransformerFactory getTransformerFactory() {
    return theTransformerFactory;
  }

  /**
   * Protected, so instances come from getInstance or from a subclass passed to setInstance.
   */
  protected DOM() {
  }

  public DDocument parseEmbeddedDocumentFromString(String string) {
    StringReader reader = new StringReader(string);
    try {
      return parseEmbeddedDocumentFromReader(reader);
    }
    catch (IOException e) {
      // A StringReader over an in-memory string is not expected to throw. The exception is flagged
      // as unreachable when Debug.chk is set, and the method then falls through to return null.
      if (Debug.chk) Debug.unreachable();
    }
    return null;
  }

  public DDocument parseEmbeddedDocumentFromReader(Reader reader) throws IOException {
    // The document is created with false, so embedded content is parsed into a non-HTML document.
    // The builder gets null as its second argument.
    DDocument document = createDDocument(false);
    DOMBuilder builder = new DOMBuilder(document, null);
    // The lexer drives the builder, which appends nodes to the document. The document must exist
    // before the builder is made, and the reader must be set before parse is called.
    Lex2 lex = new Lex2(builder);
    lex.setReader(reader);
    lex.parse();
    return document;
  }

  /**
   *  Test if the DOM implementation implements a specific feature.
   * @param feature  The name of the feature to test.
   * @param version  The version number of the feature to test. If the
   *   version is not specified, supporting any version of the feature will
   *   cause the method to return true.
   * @return  Returns <code>true</code> if the feature is implemented in the
   *   specified version, <code>false</code> otherwise.
   */
  public boolean hasFeature(String feature, String version) {
    // Null and unrecognised versions keep MAX_VALUE and so pass every version check below. Only
    // "1.0" and "2.0" lower the value, to 1 and 2.
    int val = Integer.MAX_VALUE;
    if (version != null) {
      if (version.equals("1.0"))
        val = 1;
      else if (version.equals("2.0"))
        val = 2;
    }

    // This chain compares feature names case-sensitively and grants them only for version 2.0 or
    // an unrecognised or null version. A null feature throws NullPointerException here.
    if (feature.equals("Core")) {
      if (val >= 2) return true;
    }
    else if (feature.equals("Views")) {
      if (val >= 2) return true;
    }
    else if (feature.equals("Events")) {
      if (val >= 2) return true;
    }
    else if (feature.equals("StyleSheets")) {
      if (val >= 2) return true;
    }
    else if (feature.equals("CSS")) {
      if (val >= 2) return true;
    }
    else if (feature.equals("HTML")) {
      if (val >= 2) return true;
    }
    // This separate chain still runs when the first chain matched a name without returning: "xml"
    // and "html", in any case, pass for version 1.0 and up. For example, hasFeature("HTML", "1.0")
    // fails the first chain with val 1 but returns true here, while hasFeature("Core", "1.0")
    // returns false.
    if (feature.equalsIgnoreCase("xml")) {
      if (val >= 1) return true;
    }
    else if (feature.equalsIgnoreCase("html")) {
      if (val >= 1) return true;
    }
    return false;
  }

  /** DOM Level 3: this object serves every feature hasFeature grants. */
  public Object getFeature(String feature, String version) {
    return hasFeature(feature, version) ? this : null;
  }

  public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId, String internalSubset) {
    // The script dispatcher always calls this four-argument form, so script callers get null as
    // well.
    return null;
  }

  public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
    // qualifiedName and doctype are not used. The returned document has no children; only its
    // default namespace is set.
    DDocument doc = createDDocument(false);
    if (namespaceURI != null) {
      // A given namespace URI is resolved to an id through Names. A null URI means no namespace.
      doc.defaultNamespace = Names.instance.getNamespace(namespaceURI);
    }
    else {
      doc.defaultNamespace = Names.NS_NONE;
    }
    return doc;
  }

  /**
   *  Creates a document with an html element holding a head (with a title)
   * and an empty body.
   * @param title  Title of created document.
   * @return An HTMLDocument object
   */
  public HTMLDocument createHTMLDocument(String title) {
    // Passing true requests an HTML document, unlike the parsed and createDocument cases.
    DDocument doc = createDDocument(true);

    DNode html = doc.createElement(43);
    DNode ttle = doc.createElement(86);
    DNode head = doc.createElement(41);
    DNode body = doc.createElement(13);

    // A null title becomes an empty text node rather than being left out, so the title element
    // always has one child.
    if (title == null) title = "";

    // Children are attached before their parents are. The title goes into head, then head and body
    // go into html in that order, and html joins the document last.
    ttle.appendDChild(doc.createDTextNode(title));
    head.appendDChild(ttle);
    html.appendDChild(head);
    html.appendDChild(body);
    doc.appendDChild(html);

    return doc;
  }

  public CSSStyleSheet createCSSStyleSheet(String title, String media) {
    // The sheet belongs to the HTML namespace and has no owner node, parent sheet or owner rule.
    DStyleSheet ss = createDStyleSheet(Names.NS_HTML, null, null, null);
    if (title != null) ss.setTitle(title);
    //FIXME media!
    return ss;
  }

  /**
   * Factory hooks through which the public methods here create their objects, so a subclass
   * installed with setInstance can supply its own types.
   */
  public DStyleSheet createDStyleSheet(int nsId, DNode ownerNode, DStyleSheet parentSheet, DCSSRule ownerRule) {
    return new DStyleSheet(nsId, ownerNode, parentSheet, ownerRule);
  }

  public DDocument createDDocument(boolean html) {
    return new DDocument(html);
  }

  public DStyleDeclaration createDStyleDeclaration(DCSSRule parentRule, DElement domelement) {
    return new DStyleDeclaration(parentRule, domelement);
  }

  /**
   *  Document types are not supported; always returns <code>null</code>.
   */
  public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
    return null;
  }

  //-------------------
  //DynamicObject
  //-------------------

  public Object getDynamicValue(String name, DynEnv env) {
    // Method names resolve to a wrapped callable bound to this object; every other name falls back
    // to the superclass.
    if (toDynamicId(name) < 0)
      return env.wrapMethod(this, name);
    return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object obj, DynEnv env) {
    // Writes to a method name are dropped, leaving the method in place.
    if (toDynamicId(name) < 0)
      return SETD_IGNORE;
    return super.setDynamicValue(name, obj, env);
  }

  public Object execDynamicMethod(String name, Object args[], DynEnv env) {
    int id = toDynamicId(name);
    // Only negative ids reach the private dispatcher. An id of 0 means the name is not handled
    // here.
    if (id < 0)
      return execDynamicMethod(id, args, env);
    return super.execDynamicMethod(name, args, env);
  }

  private Object execDynamicMethod(int id, Object args[], DynEnv env) {
    switch (id) {
      case Method_hasFeature:
        // Arguments are converted by position through env, and the boolean result is wrapped for
        // script.
        return env.wrapBoolean(hasFeature(env.toStr(args, 0), env.toStr(args, 1)));
      case Method_createCSSStyleSheet:
        return createCSSStyleSheet(env.toStr(args, 0), env.toStr(args, 1));
      case Method_createDocument:
        // Argument 2 is unwrapped to its native object and cast, so a non-null value that is not a
        // DocumentType throws ClassCastException.
        return createDocument(env.toStr(args, 0), env.toStr(args, 1), (DocumentType) env.toNative(args, 2));
      case Method_createDocumentType:
        return createDocumentType(env.toStr(args, 0), env.toStr(args, 1), env.toStr(args, 2), env.toStr(args, 3));
      case Method_createHTMLDocument:
        return createHTMLDocument(env.toStr(args, 0));
    }
    // Unknown ids yield a void value rather than an error.
    return env.wrapVoid();
  }

  // Methods for DOM.

  private static final int Method_createCSSStyleSheet = -1;
  /**
   * These ids are negative so they never collide with 0, which toDynamicId returns for names it
   * does not handle.
   */
  private static final int Method_createDocument = -2;
  private static final int Method_createDocumentType = -3;
  private static final int Method_createHTMLDocument = -4;
  private static final int Method_hasFeature = -5;

  private static int toDynamicId(String key) {
    int n = 0;
    String id = null;

    // Each length selects at most one candidate name. charAt(6) separates the two 18-character
    // names: 'D' in createDocumentType and 'H' in createHTMLDocument.
    switch (key.length()) {
      case 10:
        id = "hasFeature";
        n = Method_hasFeature;
        break;
      case 14:
        id = "createDocument";
        n = Method_createDocument;
        break;
      case 18:
        char ch = key.charAt(6);
        if (ch == 'D') {
          id = "createDocumentType";
          n = Method_createDocumentType;
        }
        else if (ch == 'H') {
          id = "createHTMLDocument";
          n = Method_createHTMLDocument;
        }
        break;
      case 19:
        id = "createCSSStyleSheet";
        n = Method_createCSSStyleSheet;
        break;
    }
    // The candidate must still match exactly; the reference test lets a caller passing the same
    // literal skip equals. "createDocumentXYZ" has length 17, gets no candidate and yields 0.
    // "hasfeature" gets a candidate but fails equals, so it also yields 0.
    if ((id == null) || (id != key && !id.equals(key)))
      n = 0;
    return (n);
  }

}
