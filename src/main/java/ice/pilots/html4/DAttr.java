package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * Attribute node. The name id is kept as tagId; the value is a String, or a script function for
 * event handler attributes set from script. Attributes of one element are chained through the
 * next/prev links of DNode.
 */
public class DAttr extends DNode implements org.w3c.dom.Attr {

  /**
   * Written directly by DNode.setDAttr without a notice; setValue is the path that notifies.
   */
  Object value;
  /** The element (or node) the attribute is set on, null while detached. */
  DNode owner;

  DAttr(int nameId) {
    super(null, nameId);
  }

  protected void afterClone(boolean deep) {
    super.afterClone(deep);
    // A copy starts detached, so it can be set on another node without INUSE_ATTRIBUTE_ERR.
    owner = null;
  }

  public String getName() {
    return Names.instance.getAttrName(tagId);
  }

  public String getNodeName() {
    return getName();
  }

  public String getLocalName() {
    String n = getName();
    // A name without a colon, or no name for the id, is returned as is.
    int colon = n != null ? n.indexOf(':') : -1;
    return colon >= 0 ? n.substring(colon + 1) : n;
  }

  public short getNodeType() {
    return Node.ATTRIBUTE_NODE;
  }

  /** A script function value reads as its text. */
  public String getValue() {
    return value != null ? value.toString() : null;
  }

  public Object getObjectValue() {
    return value;
  }

  /** Tells the owner, which repaints and sends attrModified. */
  public void setValue(String v) {
    value = v;
    // A detached attribute only stores the value; no event is sent.
    if (owner != null) owner.onDAttrValueChange(this);
  }

  public String getNodeValue() {
    return getValue();
  }

  public void setNodeValue(String v) {
    setValue(v);
  }

  public boolean getSpecified() {
    // Only explicitly set attributes are kept; no defaults are stored.
    return true;
  }

  public Element getOwnerElement() {
    // An attribute on a node that is not an element has no owner element.
    return owner instanceof Element ? (Element) owner : null;
  }

  public org.w3c.dom.Document getOwnerDocument() {
    return owner != null ? owner.doc : null;
  }

  // the chain links are the attribute list, not tree siblings
  public Node getParentNode() { return null; }
  public Node getNextSibling() { return null; }
  public Node getPreviousSibling() { return null; }

  /** Attribute values are kept as one string, never as child nodes. */
  protected DNode appendDChild(DNode c) {
    throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "attribute children");
  }

  public TypeInfo getSchemaTypeInfo() {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "getSchemaTypeInfo");
  }

  /** The id attribute of an HTML element. */
  public boolean isId() {
    // A detached attribute is never an id.
    return tagId == 50 && owner != null && Names.instance.getTagNamespaceId(owner.tagId) == Names.NS_HTML;
  }

  public String toString() {
    return getName() + "=" + getValue();
  }
}
