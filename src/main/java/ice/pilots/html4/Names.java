package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Name tables of the DOM: tag names per namespace, attribute names and namespace URIs, each with
 * a numeric id. The HTML ids are fixed (the code uses them as constants); names not in the tables
 * get new ids on first use, except unknown HTML tags, which are refused with -1.
 */
final class Names {

  /**
   * Namespace ids are the indexes into NAMESPACES, which the constructor registers in order, so
   * these constants must stay in step with that table.
   */
  static final int NS_NONE = 0, NS_XML = 1, NS_XMLNS = 2, NS_HTML = 3;

  /**
   * A name's index is its fixed HTML tag id, and slot 0 is unused. Inserting or reordering entries
   * renumbers every later id; appending keeps them.
   */
  private static final String[] HTML_TAGS = {
    null, "a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont", "bdo",
    "big", "blockquote", "body", "br", "button", "caption", "center", "cite", "code", "col",
    "colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em", "fieldset", "font", "form",
    "frame", "frameset", "h1", "h2", "h3", "h4", "h5", "h6", "head", "hr", "html", "i", "iframe",
    "img", "input", "ins", "isindex", "kbd", "label", "legend", "li", "link", "map", "menu",
    "meta", "noframes", "noscript", "object", "ol", "optgroup", "option", "p", "param", "pre",
    "q", "s", "samp", "script", "select", "small", "span", "strike", "strong", "style", "sub",
    "sup", "table", "tbody", "td", "textarea", "tfoot", "th", "thead", "title", "tr", "tt", "u",
    "ul", "var", "#text", "marquee", "xml", "nobr"
  };

  /**
   * A name's index is its fixed attribute id (for example, 112 is "usemap"), and slot 0 is unused.
   * The same ordering rule as for the tags applies.
   */
  private static final String[] HTML_ATTRS = {
    null, "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt",
    "archive", "axis", "background", "bgcolor", "border", "cellpadding", "cellspacing", "char",
    "charoff", "charset", "checked", "cite", "class", "classid", "clear", "code", "codebase",
    "codetype", "color", "cols", "colspan", "compact", "content", "coords", "data", "datetime",
    "declare", "defer", "dir", "disabled", "enctype", "face", "for", "frame", "frameborder",
    "headers", "height", "href", "hreflang", "hspace", "http-equiv", "id", "ismap", "label",
    "lang", "language", "link", "longdesc", "marginheight", "marginwidth", "maxlength", "media",
    "method", "multiple", "name", "nohref", "noresize", "noshade", "nowrap", "object", "onblur",
    "onchange", "onclick", "ondblclick", "onfocus", "onkeydown", "onkeypress", "onkeyup",
    "onload", "onmousedown", "onmousemove", "onmouseout", "onmouseover", "onmouseup", "onreset",
    "onselect", "onsubmit", "onunload", "profile", "prompt", "readonly", "rel", "rev", "rows",
    "rowspan", "rules", "scheme", "scope", "scrolling", "selected", "shape", "size", "span",
    "src", "standby", "start", "style", "summary", "tabindex", "target", "text", "title", "type",
    "usemap", "valign", "value", "valuetype", "version", "vlink", "vspace", "width", "event",
    "onhelp", "oncontextmenu"
  };

  /**
   * Index = namespace id, matching NS_NONE through NS_HTML.
   */
  private static final String[] NAMESPACES = {
    "", "http://www.w3.org/XML/1998/namespace", "http://www.w3.org/2000/xmlns/",
    "http://www.w3.org/1999/xhtml"
  };

  /** Created after the tables above, which it reads. */
  static final Names instance = new Names();

  /** Tag id -> name, and tag id -> namespace id. */
  private final Vector tagNames = new Vector();
  private final Vector tagNs = new Vector();
  /** Key "ns:name" (name lower-cased for HTML) -> Integer tag id. */
  private final Hashtable tagIds = new Hashtable();

  private final Vector attrNames = new Vector();
  /** Key "ns:name" -> Integer attribute id; HTML names are kept under namespace 3 in lower case. */
  private final Hashtable attrIds = new Hashtable();

  private final Vector nsUris = new Vector();
  private final Hashtable nsIds = new Hashtable();

  private Names() {
    // Namespaces are registered first and in table order, so each gets its index as its id.
    for (int i = 0; i < NAMESPACES.length; i++) getNamespace(NAMESPACES[i]);
    // The placeholder at 0 makes the first HTML tag id 1, equal to its index in HTML_TAGS. tagNs
    // is filled alongside so both vectors stay index-aligned.
    tagNames.addElement("");
    tagNs.addElement(new Integer(NS_HTML));
    for (int i = 1; i < HTML_TAGS.length; i++) addTag(NS_HTML, HTML_TAGS[i]);
    // "embed" gets no id of its own; it maps to 45, the "iframe" entry, so getTagName(45) still
    // gives "iframe".
    tagIds.put(NS_HTML + ":embed", new Integer(45));
    attrNames.addElement("");
    for (int i = 1; i < HTML_ATTRS.length; i++) addAttr(NS_HTML, HTML_ATTRS[i]);
  }

  /**
   * The new id is the next index. There is no duplicate check, so callers add only after a failed
   * lookup.
   */
  private int addTag(int ns, String name) {
    int id = tagNames.size();
    tagNames.addElement(name);
    tagNs.addElement(new Integer(ns));
    tagIds.put(ns + ":" + name, new Integer(id));
    return id;
  }

  private int addAttr(int ns, String name) {
    int id = attrNames.size();
    attrNames.addElement(name);
    attrIds.put(ns + ":" + name, new Integer(id));
    return id;
  }

  /**
   * HTML names are matched without case; an unknown HTML tag gives -1, an unknown tag in any
   * other known namespace is registered. An unknown namespace id gives -1.
   */
  synchronized int getTagId(int ns, String name) {
    // The namespace must already be registered; an unregistered id is refused rather than given
    // tags.
    if (ns < 0 || ns >= nsUris.size() || name == null) return -1;
    if (ns == NS_HTML) name = name.toLowerCase();
    Integer id = (Integer) tagIds.get(ns + ":" + name);
    if (id != null) return id.intValue();
    // Empty names are never registered.
    if (ns == NS_HTML || name.length() == 0) return -1;
    return addTag(ns, name);
  }

  int getTagId(int ns, char[] buf, int start, int len) {
    return getTagId(ns, new String(buf, start, len));
  }

  /**
   * Attribute names not in the table are registered, so the result is -1 only for a null name.
   * HTML (and, for the HTML names, every namespace) shares the fixed ids.
   */
  synchronized int getAttrId(int ns, String name) {
    if (name == null) return -1;
    // Only HTML names are lower-cased; in other namespaces "HREF" and "href" stay distinct.
    String key = (ns == NS_HTML) ? name.toLowerCase() : name;
    // The fixed HTML entries are tried first for every namespace, so a lower-case HTML name in any
    // namespace gets the HTML id.
    Integer id = (Integer) attrIds.get(NS_HTML + ":" + key);
    if (id == null && ns != NS_HTML) id = (Integer) attrIds.get(ns + ":" + key);
    if (id != null) return id.intValue();
    // New names are stored under their own namespace's key.
    return addAttr(ns == NS_HTML ? NS_HTML : ns, key);
  }

  /** The id of an HTML attribute name, without registering it; -1 if unknown. */
  synchronized int lookupAttrId(String name) {
    // The name is not lower-cased here, so callers pass it in lower case; names registered under
    // other namespaces are never found.
    Integer id = (Integer) attrIds.get(NS_HTML + ":" + name);
    return id != null ? id.intValue() : -1;
  }

  /** Registers a URI not seen before; null counts as no namespace (0). */
  synchronized int getNamespace(String uri) {
    // Null is not registered and maps to no namespace.
    if (uri == null) return NS_NONE;
    Integer id = (Integer) nsIds.get(uri);
    if (id != null) return id.intValue();
    int n = nsUris.size();
    nsUris.addElement(uri);
    nsIds.put(uri, new Integer(n));
    return n;
  }

  synchronized String getNamespaceURI(int ns) {
    return (ns >= 0 && ns < nsUris.size()) ? (String) nsUris.elementAt(ns) : null;
  }

  synchronized String getTagName(int id) {
    return (id >= 0 && id < tagNames.size()) ? (String) tagNames.elementAt(id) : null;
  }

  synchronized int getTagNamespaceId(int id) {
    // An unknown tag id counts as no namespace.
    return (id >= 0 && id < tagNs.size()) ? ((Integer) tagNs.elementAt(id)).intValue() : NS_NONE;
  }

  /** "" for no namespace. */
  String getTagNamespaceURI(int id) {
    String uri = getNamespaceURI(getTagNamespaceId(id));
    return uri != null ? uri : "";
  }

  synchronized String getAttrName(int id) {
    return (id >= 0 && id < attrNames.size()) ? (String) attrNames.elementAt(id) : null;
  }
}
