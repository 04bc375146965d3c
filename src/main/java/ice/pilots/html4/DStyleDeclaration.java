package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.util.alg.CharKit;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;

/**
 * A declaration block: of a style rule (parentRule set) or the inline style of an element
 * (inlineOwner set; its text is the element's style attribute). Scripts read and write the
 * properties by their camel-case names (style.backgroundColor).
 */
public class DStyleDeclaration extends DynamicObject implements CSSStyleDeclaration {
  private final DCSSRule parentRule;
  private final DElement owner;
  private final Vector names = new Vector(), values = new Vector(), prios = new Vector();
  private CSSDecl decls;      // parsed chain, null = to be built
  private String source;      // the style attribute text the inline list was read from

  DStyleDeclaration(DCSSRule parentRule, DElement inlineOwner) {
    this.parentRule = parentRule;
    this.owner = inlineOwner;
  }

  /** Re-reads the element's style attribute if it changed since the last read. */
  private void sync() {
    if (owner == null) return;
    String a = owner.getAttribute(105);
    // The same text, or both absent, keeps the list; any other attribute text rebuilds it from
    // scratch.
    if (a == null ? source == null : a.equals(source)) return;
    source = a;
    names.removeAllElements();
    values.removeAllElements();
    prios.removeAllElements();
    decls = null;
    if (a != null) CSSBuilder.parseDeclarations(a, this);
  }

  /** Adds or replaces one property without notifying anyone (used while parsing). */
  void addProperty(String name, String value, String prio) {
    // Names are kept trimmed and lower case; a repeated name keeps its first position and takes
    // the later value.
    name = CharKit.toLowerCase(name.trim());
    int i = names.indexOf(name);
    if (i < 0) {
      names.addElement(name);
      values.addElement(value);
      prios.addElement(prio);
    } else {
      values.setElementAt(value, i);
      prios.setElementAt(prio, i);
    }
    decls = null;
  }

  /** The parsed declarations in source order (later ones win). */
  CSSDecl getDecls() {
    sync();
    if (decls == null) {
      CSSDecl head = null, tail = null;
      for (int i = 0; i < names.size(); i++) {
        CSSDecl d = parse(i);
        // Declarations that do not parse are left out of the chain but stay in the name list.
        if (d == null) continue;
        if (head == null) head = d;
        else tail.next = d;
        tail = d;
        while (tail.next != null) tail = tail.next;
      }
      decls = head;
    }
    return decls;
  }

  private CSSDecl parse(int i) {
    String n = (String) names.elementAt(i);
    String v = (String) values.elementAt(i);
    if (((String) prios.elementAt(i)).length() > 0) v = v + " !important";
    String s = n + ":" + v;
    // Example: color, red, priority important gives "color:red !important"; the name starts at 0
    // with length 5, the value at 6 with length 14.
    return CSSLookup.parseDeclaration(s.toCharArray(), 0, n.length(), n.length() + 1, v.length());
  }

  public String getCssText() {
    sync();
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < names.size(); i++) {
      if (i > 0) b.append(' ');
      b.append(names.elementAt(i)).append(": ").append(values.elementAt(i));
      if (((String) prios.elementAt(i)).length() > 0) b.append(" !important");
      b.append(';');
    }
    return b.toString();
  }

  public void setCssText(String text) throws DOMException {
    names.removeAllElements();
    values.removeAllElements();
    prios.removeAllElements();
    decls = null;
    // The attribute is not read first, since the old list is dropped anyway. null counts as empty.
    CSSBuilder.parseDeclarations(text == null ? "" : text, this);
    changed(null);
  }

  public String getPropertyValue(String name) {
    sync();
    int i = names.indexOf(CharKit.toLowerCase(name));
    return i < 0 ? "" : (String) values.elementAt(i);
  }

  public CSSValue getPropertyCSSValue(String name) {
    return null;
  }

  public String removeProperty(String name) throws DOMException {
    sync();
    int i = names.indexOf(CharKit.toLowerCase(name));
    if (i < 0) return "";
    String v = (String) values.elementAt(i);
    names.removeElementAt(i);
    values.removeElementAt(i);
    prios.removeElementAt(i);
    decls = null;
    changed(null);
    return v;
  }

  public String getPropertyPriority(String name) {
    sync();
    int i = names.indexOf(CharKit.toLowerCase(name));
    return i < 0 ? "" : (String) prios.elementAt(i);
  }

  public void setProperty(String name, String value, String priority) throws DOMException {
    sync();
    // An empty value removes the property.
    if (value == null || value.length() == 0) {
      removeProperty(name);
      return;
    }
    addProperty(name, value, priority == null ? "" : priority);
    // Looked up the same way addProperty stored the name.
    int i = names.indexOf(CharKit.toLowerCase(name.trim()));
    // Only the changed declaration is passed, so the in-place restyle can apply.
    changed(parse(i));
  }

  public int getLength() {
    sync();
    return names.size();
  }

  public String item(int index) {
    sync();
    return index >= 0 && index < names.size() ? (String) names.elementAt(index) : "";
  }

  public CSSRule getParentRule() {
    return parentRule;
  }

  /**
   * After a change: a rule's sheet is marked changed; an inline style writes its text back to
   * the style attribute and restyles the box in place when only left, top or visibility changed
   * (d), otherwise the document is laid out again.
   */
  private void changed(CSSDecl d) {
    if (parentRule != null) {
      parentRule.mutate();
      return;
    }
    if (owner == null) return;
    // source is set before the attribute is written, so the next sync sees equal text and does not
    // re-parse.
    source = getCssText();
    owner.setDAttr(105, source, false);
    DDocument doc = owner.doc;
    if (doc == null) return;
    boolean simple = d != null;
    for (CSSDecl x = d; x != null; x = x.next)
      if (x.id != 52 && x.id != 94 && x.id != 97) simple = false;
    TheView view = doc.pilot != null ? doc.getDomView() : null;
    // Falls back to a full layout when the view cannot restyle in place.
    if (simple && view != null && view.changeStyle(owner, d)) return;
    doc.mutation++;
    if (doc.pilot != null && doc.pilot.getCSSLayout() != null) doc.pilot.getCSSLayout().validateLayout();
  }

  //------------------------------------------------------------------ script access

  /** backgroundColor -> background-color; cssFloat -> float. */
  private static String cssName(String js) {
    if (js.equals("cssFloat") || js.equals("styleFloat")) return "float";
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < js.length(); i++) {
      char c = js.charAt(i);
      // Example: borderTopWidth gives border-top-width.
      if (Character.isUpperCase(c)) b.append('-').append(Character.toLowerCase(c));
      else b.append(c);
    }
    return b.toString();
  }

  public Object getDynamicValue(String name, DynEnv env) {
    if (name.equals("cssText")) return getCssText();
    if (name.equals("length")) return new Integer(getLength());
    String css = cssName(name);
    // Names that are not CSS properties go to the ordinary object slots.
    if (CSSLookup.getPropertyId(css) > 0) return getPropertyValue(css);
    return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object val, DynEnv env) {
    if (name.equals("cssText")) {
      setCssText(val == null ? "" : val.toString());
      return SETD_OK;
    }
    String css = cssName(name);
    if (CSSLookup.getPropertyId(css) > 0) {
      // Assigning null clears the property.
      setProperty(css, val == null ? "" : val.toString(), "");
      return SETD_OK;
    }
    return super.setDynamicValue(name, val, env);
  }
}
