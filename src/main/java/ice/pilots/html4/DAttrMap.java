/*
 * Presents an element's attribute chain both as a NamedNodeMap and as a script object, walking the
 * chain afresh on each call. The element turns names into ids, and the namespace-aware methods
 * accept only a null namespace URI.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Live view of an element's attributes (element.attributes); names resolve through the
 * element's namespace. Only attributes without a namespace URI are kept.
 */
public class DAttrMap extends DynamicObject implements NamedNodeMap {

  private final DElement elem;

  DAttrMap(DElement elem) {
    this.elem = elem;
  }

  public Node getNamedItem(String name) {
    return elem.getDAttr(elem.attrNameToId(name));
  }

  public Node setNamedItem(Node arg) {
    if (!(arg instanceof DAttr)) throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "not an attribute of this DOM");
    // Throws INUSE_ATTRIBUTE_ERR when the node belongs to another element. It returns the replaced
    // attribute, or null when there was none or the same node was set again.
    return elem.setDAttr((DAttr) arg, true);
  }

  public Node removeNamedItem(String name) {
    DAttr a = elem.removeDAttr(elem.attrNameToId(name), true);
    if (a == null) throw new DOMException(DOMException.NOT_FOUND_ERR, name);
    return a;
  }

  public Node item(int index) {
    DAttr a = elem.getDAttrListHead();
    // Steps along the chain. With three attributes, index 5 runs out with index still at 2, and a
    // negative index never moves, so both give null.
    for (; a != null && index > 0; index--) a = (DAttr) a.next;
    return index == 0 ? a : null;
  }

  public int getLength() {
    int n = 0;
    for (DAttr a = elem.getDAttrListHead(); a != null; a = (DAttr) a.next) n++;
    return n;
  }

  public Node getNamedItemNS(String namespaceURI, String localName) {
    return namespaceURI == null ? getNamedItem(localName) : null;
  }

  public Node setNamedItemNS(Node arg) {
    if (arg instanceof Attr && ((Attr) arg).getNamespaceURI() != null) {
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "namespaced attribute");
    }
    return setNamedItem(arg);
  }

  public Node removeNamedItemNS(String namespaceURI, String localName) {
    if (namespaceURI != null) throw new DOMException(DOMException.NOT_FOUND_ERR, localName);
    return removeNamedItem(localName);
  }

  public Object getSlot(int index, DynEnv env) {
    Node n = item(index);
    return n != null ? n : super.getSlot(index, env);
  }

  public Object getDynamicValue(String name, DynEnv env) {
    // length is checked first, so an attribute named length cannot be reached by name here.
    if ("length".equals(name)) return env.wrapInt(getLength());
    Node n = getNamedItem(name);
    return n != null ? n : super.getDynamicValue(name, env);
  }
}
