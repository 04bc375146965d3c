package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;

import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventException;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Base of every node of the document tree. Children form a doubly linked list (first, last,
 * next, prev); attributes are DAttr nodes chained through their own next/prev links, with the
 * head kept here. Structural changes count up doc.mutation, which tells the layout to rebuild.
 */
public abstract class DNode extends DynamicObject implements Node, EventTarget, Cloneable {

  DDocument doc;
  int tagId;
  /**
   * parent is null for a detached node; first and last are null for a childless one.
   */
  DNode parent, next, prev, first, last;

  /**
   * Head of the attribute chain; an attribute node has one owner at a time.
   */
  private DAttr attrs;
  private Object[] listeners;

  protected DNode(DDocument doc, int tagId) {
    this.doc = doc;
    this.tagId = tagId;
  }

  public int getNameId() {
    return tagId;
  }

  // ------------------------------------------------------------------ tree

  protected DNode getFirstDChild() { return first; }
  protected DNode getLastDChild() { return last; }
  DNode getNextDSibling() { return next; }
  DNode getPreviousDSibling() { return prev; }
  DNode getParentDNode() { return parent; }

  void setParent(DNode p) {
    parent = p;
  }

  /**
   * A node without a document counts nothing.
   */
  private void mutated() {
    if (doc != null) doc.mutation++;
  }

  /** Appends the child, taking it out of its old place first; returns the child. */
  protected DNode appendDChild(DNode c) {
    // Unlinking first keeps the child in one list only; even re-appending the current last child
    // relinks correctly.
    if (c.parent != null) c.parent.removeDChild(c);
    c.prev = last;
    c.next = null;
    if (last != null) last.next = c; else first = c;
    last = c;
    c.setParent(this);
    mutated();
    return c;
  }

  /** Returns the removed child, or null when it is not a child of this node. */
  protected DNode removeDChild(DNode c) {
    // A node that is not a child here is left as is.
    if (c == null || c.parent != this) return null;
    if (c.prev != null) c.prev.next = c.next; else first = c.next;
    if (c.next != null) c.next.prev = c.prev; else last = c.prev;
    c.next = c.prev = null;
    c.setParent(null);
    mutated();
    return c;
  }

  /** A null ref appends; a ref that is not a child gives null. */
  DNode insertDChildBefore(DNode c, DNode ref) {
    if (ref == null) return appendDChild(c);
    // A ref that belongs elsewhere, or inserting a node before itself, is refused.
    if (ref.parent != this || c == ref) return null;
    // the document keeps its root apart from the child list
    if (first == null) return appendDChild(c);
    // Unlinked before ref.prev is read, so moving the node just before ref still links correctly.
    if (c.parent != null) c.parent.removeDChild(c);
    c.next = ref;
    c.prev = ref.prev;
    if (ref.prev != null) ref.prev.next = c; else first = c;
    ref.prev = c;
    c.setParent(this);
    mutated();
    return c;
  }

  static void inner_text_r(DNode node, StringBuffer sb) {
    if (node instanceof DTextNode) {
      // Only text nodes add characters, e.g. <b>a</b>c gives "ac".
      sb.append(((DTextNode) node).text);
    } else {
      for (DNode n = node.getFirstDChild(); n != null; n = n.next) inner_text_r(n, sb);
    }
  }

  public String getInnerText() {
    StringBuffer sb = new StringBuffer();
    inner_text_r(this, sb);
    return sb.toString();
  }

  /** Drops listeners and script slots of this subtree. */
  public void dispose() {
    // Children first; attributes stay in place.
    for (DNode n = getFirstDChild(); n != null; n = n.next) n.dispose();
    listeners = null;
    unlinkAllSlots();
  }

  Pilot getPilot() {
    return doc != null ? doc.pilot : null;
  }

  /** Lets a layout built on this document pick up a change made through the DOM API. */
  void domChanged() {
    // The counter moves before the layout is validated, so validateLayout sees the change.
    mutated();
    ThePilot p = doc != null ? doc.pilot : null;
    CSSLayout l = p != null ? p.getCSSLayout() : null;
    if (l != null) l.validateLayout();
  }

  // ------------------------------------------------------------------ helpers of the HTML elements

  boolean getBoolAttr(int id) {
    return getDAttr(id) != null;
  }

  /** A set boolean attribute carries its own name as value. */
  void setBoolAttr(int id, boolean on) {
    // The value stored is the attribute's own name.
    if (on) setDAttr(id, Names.instance.getAttrName(id), true);
    else removeDAttr(id, true);
  }

  /** The attribute as a number, def when missing or not a number. */
  int getIntAttr(int id, int def) {
    DAttr a = getDAttr(id);
    String v = a != null ? a.getValue() : null;
    if (v != null) {
      try {
        // Surrounding spaces are allowed: " 3 " gives 3, while "3px" gives def.
        return Integer.parseInt(v.trim());
      } catch (NumberFormatException e) {
      }
    }
    return def;
  }

  void setIntAttr(int id, int v) {
    setDAttr(id, Integer.toString(v), true);
  }

  /** The form control or object painting this node, if one was made. */
  ObjectPainter painter() {
    ThePilot p = doc != null ? doc.pilot : null;
    // Null without a pilot or object pool, so callers may notify before any layout exists.
    return p != null && p.objectPool != null ? p.objectPool.getNodePainter(this) : null;
  }

  /** Tells the painter that state it shows (value, checked, selection) changed. */
  void updatePainter() {
    ObjectPainter op = painter();
    // Only elements have painters to tell.
    if (op != null && this instanceof DElement) {
      op.onElementAttrChange((DElement) this, null);
    }
  }

  static final int CALL_FOCUS = 0, CALL_BLUR = 1, CALL_SELECT = 2, CALL_CLICK = 3;

  /** Script focus(), blur(), select() and click() go through the view to the toolkit. */
  void viewCall(int what) {
    TheView v = doc != null ? doc.getDomView() : null;
    if (v == null) {
      // Without a view only click still acts, by dispatching a click event itself; focus, blur and
      // select are dropped.
      if (what == CALL_CLICK && doc != null) doc.processEvent(new DOMUIEvent(DOMEvent.CLICK, this));
      return;
    }
    switch (what) {
      case CALL_FOCUS: v.processFocusCall(this); break;
      case CALL_BLUR: v.processBlurCall(this); break;
      case CALL_SELECT: v.processSelectCall(this); break;
      default: v.processClickCall(this);
    }
  }

  /** Sends a change event (18) from this node. */
  void fireChange() {
    if (doc != null) doc.processEvent(new DOMEvent(DOMEvent.CHANGE, this));
  }

  // ------------------------------------------------------------------ clone

  /**
   * Copy without place in the tree; attributes are copied, children too when deep.
   */
  DNode clone(boolean deep) {
    DNode c;
    try {
      // Object.clone copies every field, links and listeners included; the next lines reset them.
      c = (DNode) super.clone();
    } catch (CloneNotSupportedException e) {
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, e.toString());
    }
    c.parent = c.next = c.prev = c.first = c.last = null;
    c.attrs = null;
    // Copied without notify; each copy starts unowned, so setDAttr accepts it.
    for (DAttr a = attrs; a != null; a = (DAttr) a.next) c.setDAttr((DAttr) a.clone(true), false);
    // Runs before children are added, so the hook sees a childless copy.
    c.afterClone(deep);
    if (deep) {
      for (DNode n = getFirstDChild(); n != null; n = n.next) c.appendDChild(n.clone(true));
    }
    return c;
  }

  /** Hook for subclasses; a copy starts with no listeners or script slots. */
  protected void afterClone(boolean deep) {
    // Without this the copy would share the listener array with the original.
    listeners = null;
    unlinkAllSlots();
  }

  public Node cloneNode(boolean deep) {
    return clone(deep);
  }

  // ------------------------------------------------------------------ attributes

  DAttr getDAttrListHead() {
    return attrs;
  }

  DAttr getDAttr(int id) {
    for (DAttr a = attrs; a != null; a = (DAttr) a.next) {
      if (a.tagId == id) return a;
    }
    return null;
  }

  Object getDAttrValueOrNull(int id) {
    DAttr a = getDAttr(id);
    return a != null ? a.getObjectValue() : null;
  }

  /** Puts the attribute node in place of one with the same id; returns the replaced one. */
  DAttr setDAttr(DAttr a, boolean notify) {
    // An attribute may be set only on its own node or when detached.
    if (a.owner != null && a.owner != this) {
      throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR, a.getName());
    }
    DAttr old = getDAttr(a.tagId);
    // Setting an attribute already in place keeps the chain and only notifies.
    if (old == a) {
      if (notify) onDAttrValueChange(a);
      return null;
    }
    // Replaced in the old one's chain position, so attribute order holds; the old node is detached
    // and returned.
    if (old != null) {
      a.next = old.next;
      a.prev = old.prev;
      if (old.prev != null) old.prev.next = a; else attrs = a;
      if (old.next != null) old.next.prev = a;
      old.next = old.prev = null;
      old.owner = null;
    } else {
      // New ids go to the end, so item() lists attributes in the order they were first set.
      DAttr tail = attrs;
      while (tail != null && tail.next != null) tail = (DAttr) tail.next;
      a.prev = tail;
      a.next = null;
      if (tail != null) tail.next = a; else attrs = a;
    }
    a.owner = this;
    if (notify) onDAttrValueChange(a);
    return old;
  }

  /** The value is a String or a script function. */
  void setDAttr(int id, Object value, boolean notify) {
    DAttr a = getDAttr(id);
    if (a == null) {
      a = new DAttr(id);
      // The value is stored before attaching, so the notice sees it.
      a.value = value;
      setDAttr(a, notify);
    } else {
      // An existing node keeps its place; DAttr.setValue is bypassed, so only notify decides
      // whether an event is sent.
      a.value = value;
      if (notify) onDAttrValueChange(a);
    }
  }

  DAttr removeDAttr(int id, boolean notify) {
    DAttr a = getDAttr(id);
    return a != null ? removeDAttr(a, notify) : null;
  }

  DAttr removeDAttr(DAttr a, boolean notify) {
    // An attribute owned elsewhere or detached is not removed; null is returned.
    if (a.owner != this) return null;
    if (a.prev != null) a.prev.next = a.next; else attrs = (DAttr) a.next;
    if (a.next != null) a.next.prev = a.prev;
    a.next = a.prev = null;
    a.owner = null;
    // Notified after detaching; the event still comes from this node.
    if (notify) onDAttrValueChange(a);
    return a;
  }

  void removeAllDAttrs() {
    // Silent: owners are cleared so the old nodes can be set elsewhere, and no events are sent.
    for (DAttr a = attrs; a != null; a = (DAttr) a.next) a.owner = null;
    attrs = null;
  }

  /** Called after a notified attribute change: sends the attrModified event. */
  protected void onDAttrValueChange(DAttr a) {
    if (doc != null) doc.processEvent(new DOMEvent(DOMEvent.ATTR_MODIFIED, this));
  }

  // ------------------------------------------------------------------ events

  Object[] eventListeners() {
    return listeners;
  }

  /** An area passes events on to the image that uses its map. */
  DNode getEventChainParent(DOMEvent e) {
    // Only while the event carries nodeAfterMap, and not when that is this node, which would loop.
    if (tagId == 6 && e.nodeAfterMap != null && e.nodeAfterMap != this) return e.nodeAfterMap;
    return parent;
  }

  public void addEventListener(String type, EventListener l, boolean useCapture) {
    // Read and write happen under the node's lock, so concurrent adds and removes do not lose each
    // other.
    synchronized (this) {
      listeners = DNodeListeners.addEventListener(listeners, type, useCapture, l);
    }
  }

  public void removeEventListener(String type, EventListener l, boolean useCapture) {
    synchronized (this) {
      listeners = DNodeListeners.removeEventListener(listeners, type, useCapture, l);
    }
  }

  /** Returns false when a listener prevented the default action. */
  public boolean dispatchEvent(Event evt) throws EventException {
    // Only this DOM's own events with a known type id are accepted.
    if (!(evt instanceof DOMEvent) || ((DOMEvent) evt).typeId <= 0) {
      throw new EventException(EventException.UNSPECIFIED_EVENT_TYPE_ERR, "unknown event");
    }
    DOMEvent e = (DOMEvent) evt;
    // The target is set here; the document then processes the event.
    e.target = this;
    if (doc != null) doc.processEvent(e);
    return !e.cancelDefault;
  }

  // ------------------------------------------------------------------ org.w3c.dom.Node

  public abstract String getNodeName();
  public abstract short getNodeType();

  public String getNodeValue() {
    return null;
  }

  /** Nodes whose value is null ignore the write, as the DOM defines (text and attributes override). */
  public void setNodeValue(String v) {
  }

  public Node getParentNode() { return parent; }
  /** The document holds its root apart from the child list, so it lists it on its own. */
  public NodeList getChildNodes() {
    // first null with a first child means the child is kept outside the list, as the document
    // keeps its root.
    if (first == null && getFirstDChild() instanceof DElement) {
      DFlatList l = new DFlatList();
      l.append((DElement) getFirstDChild());
      return l;
    }
    return new DChildrenList(this);
  }
  public Node getFirstChild() { return getFirstDChild(); }
  public Node getLastChild() { return getLastDChild(); }
  public Node getPreviousSibling() { return prev; }
  public Node getNextSibling() { return next; }
  public NamedNodeMap getAttributes() { return null; }

  public org.w3c.dom.Document getOwnerDocument() {
    // The document itself has no owner document.
    return doc == this ? null : doc;
  }

  private DNode checkNewChild(Node n) {
    // A node with no document yet is accepted too.
    if (!(n instanceof DNode) || (((DNode) n).doc != doc && ((DNode) n).doc != null)) {
      throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "node of another document");
    }
    DNode c = (DNode) n;
    if (c instanceof DAttr || c instanceof DDocument) {
      throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, c.getNodeName());
    }
    // Inserting a node into itself or its own subtree would make a cycle.
    for (DNode a = this; a != null; a = a.parent) {
      if (a == c) throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "ancestor");
    }
    return c;
  }

  /** A null new child (e.g. a comment, which this DOM does not keep) inserts nothing. */
  public Node insertBefore(Node newChild, Node refChild) {
    if (newChild == null) return null;
    DNode c = checkNewChild(newChild);
    DNode ref = (DNode) refChild;
    if (ref != null && ref.parent != this) {
      throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
    }
    // Inserting a node before itself changes nothing.
    if (c == ref) return c;
    if (c instanceof DFragment) {
      // Each insert takes the first child out of the fragment, so the loop ends when it is empty,
      // or early on a failed insert; order is kept.
      for (DNode n = c.getFirstDChild(); n != null; n = c.getFirstDChild()) {
        if (insertDChildBefore(n, ref) == null) break;
      }
    } else if (insertDChildBefore(c, ref) == null) {
      throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, c.getNodeName());
    }
    domChanged();
    return c;
  }

  public Node replaceChild(Node newChild, Node oldChild) {
    // The new child goes in first, while oldChild is still a valid ref; the old child is returned.
    insertBefore(newChild, oldChild);
    return removeChild(oldChild);
  }

  /** A null child is nothing to remove. */
  public Node removeChild(Node oldChild) {
    if (oldChild == null) return null;
    if (!(oldChild instanceof DNode) || ((DNode) oldChild).parent != this) {
      throw new DOMException(DOMException.NOT_FOUND_ERR, "not a child");
    }
    removeDChild((DNode) oldChild);
    domChanged();
    return oldChild;
  }

  public Node appendChild(Node newChild) {
    return insertBefore(newChild, null);
  }

  public boolean hasChildNodes() {
    return getFirstDChild() != null;
  }

  /** Merges adjacent text nodes in the subtree. */
  public void normalize() {
    for (DNode n = getFirstDChild(); n != null; n = n.next) n.normalize();
  }

  public boolean isSupported(String feature, String version) {
    return DOM.getInstance().hasFeature(feature, version);
  }

  public String getNamespaceURI() { return null; }
  public String getPrefix() { return null; }

  public void setPrefix(String prefix) {
    short t = getNodeType();
    if (t == ELEMENT_NODE || t == ATTRIBUTE_NODE) {
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setPrefix");
    }
  }

  public String getLocalName() { return null; }

  public boolean hasAttributes() {
    return attrs != null;
  }

  // ------------------------------------------------------------------ DOM Level 3
  // What the tree does not keep is refused with NOT_SUPPORTED_ERR, as DDocument does.

  private static DOMException unsupported(String what) {
    return new DOMException(DOMException.NOT_SUPPORTED_ERR, what);
  }

  public String getBaseURI() { throw unsupported("getBaseURI"); }

  /** The node an attribute hangs on counts as its parent. */
  private DNode treeParent() {
    return (this instanceof DAttr) ? ((DAttr) this).owner : parent;
  }

  /** Tree order; DRange orders its end points with it. */
  public short compareDocumentPosition(Node other) {
    if (other == this) return 0;
    if (!(other instanceof DNode)) throw unsupported("foreign node");
    DNode o = (DNode) other;
    for (DNode a = treeParent(); a != null; a = a.treeParent()) {
      // An ancestor of this node contains it and comes first.
      if (a == o) return DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING;
    }
    for (DNode a = o.treeParent(); a != null; a = a.treeParent()) {
      if (a == this) return DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING;
    }
    // find the children of the common ancestor on both paths
    for (DNode a = this; a != null; a = a.treeParent()) {
      for (DNode b = o; b != null; b = b.treeParent()) {
        if (a.treeParent() != null && a.treeParent() == b.treeParent()) {
          // An attribute of the common node sorts before its child nodes.
          if (a instanceof DAttr != b instanceof DAttr) {
            return (a instanceof DAttr) ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING;
          }
          // Scans this side's later siblings; not found means other comes first.
          for (DNode s = a.next; s != null; s = s.next) {
            if (s == b) return DOCUMENT_POSITION_FOLLOWING;
          }
          return DOCUMENT_POSITION_PRECEDING;
        }
      }
    }
    // Disconnected nodes are ordered by identity hash codes, so one pair compares the same way
    // each time.
    return (short) (DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC
        | (System.identityHashCode(this) < System.identityHashCode(o)
           ? DOCUMENT_POSITION_FOLLOWING : DOCUMENT_POSITION_PRECEDING));
  }

  public boolean isEqualNode(Node other) { throw unsupported("isEqualNode"); }
  public String lookupNamespaceURI(String prefix) { throw unsupported("lookupNamespaceURI"); }
  public boolean isDefaultNamespace(String uri) { throw unsupported("isDefaultNamespace"); }
  public String lookupPrefix(String uri) { throw unsupported("lookupPrefix"); }
  public Object setUserData(String key, Object data, UserDataHandler handler) { throw unsupported("setUserData"); }
  public Object getUserData(String key) { throw unsupported("getUserData"); }

  public String getTextContent() {
    short t = getNodeType();
    if (t == DOCUMENT_NODE) return null;
    if (t == TEXT_NODE || t == ATTRIBUTE_NODE) return getNodeValue();
    return getInnerText();
  }

  public void setTextContent(String text) {
    short t = getNodeType();
    if (t == DOCUMENT_NODE) return;
    if (t == TEXT_NODE || t == ATTRIBUTE_NODE) {
      if (this instanceof DTextNode) ((DTextNode) this).setData(text);
      else ((DAttr) this).setValue(text);
      return;
    }
    // Children are removed quietly; domChanged runs once at the end.
    for (DNode n = getFirstDChild(); n != null; n = getFirstDChild()) removeDChild(n);
    // An empty or null text leaves the node without children.
    if (text != null && text.length() > 0) appendDChild(doc.createDTextNode(text));
    domChanged();
  }

  public boolean isSameNode(Node other) {
    return this == other;
  }

  public Object getFeature(String feature, String version) {
    return isSupported(feature, version) ? this : null;
  }

  // ------------------------------------------------------------------ script surface

  private static final String[] SCRIPT_NAMES = {
    "nodeName", "nodeValue", "nodeType", "parentNode", "childNodes", "firstChild", "lastChild",
    "previousSibling", "nextSibling", "ownerDocument", "parentElement", "innerText",
    "appendChild", "insertBefore", "removeChild", "replaceChild", "cloneNode", "hasChildNodes",
    "addEventListener", "removeEventListener", "dispatchEvent", "normalize", "contains"
  };
  /** Fields get ids 1..12, methods -1..-12. */
  private static final Hashtable scriptIds = new Hashtable();
  static {
    for (int i = 0; i < SCRIPT_NAMES.length; i++) {
      // e.g. nodeName gets 1, innerText 12, appendChild -1, contains -11.
      scriptIds.put(SCRIPT_NAMES[i], new Integer(i < 12 ? i + 1 : 11 - i));
    }
  }

  /** The attribute id of an IE "on..." handler property, or -1. */
  private static int handlerAttrId(String name) {
    // Names shorter than six characters or not starting with "on" skip the lookup.
    if (name.length() < 6 || !name.startsWith("on")) return -1;
    // Lowered, so onClick and onclick name the same attribute.
    int id = Names.instance.lookupAttrId(name.toLowerCase());
    // Only these ids count as handlers; other on... names go to the script object.
    return ((id >= 69 && id <= 86) || id == 121 || id == 122) ? id : -1;
  }

  public Object getDynamicValue(String name, DynEnv env) {
    Integer idObj = (Integer) scriptIds.get(name);
    if (idObj == null) {
      int attr = handlerAttrId(name);
      // Gives the stored function or string, null when none is set.
      if (attr >= 0) return getDAttrValueOrNull(attr);
      return super.getDynamicValue(name, env);
    }
    int id = idObj.intValue();
    // Methods read as a bound method for execDynamicMethod.
    if (id < 0) return env.wrapMethod(this, name);
    switch (id) {
      case 1: return getNodeName();
      case 2: return getNodeValue();
      case 3: return env.wrapInt(getNodeType());
      case 4: return parent;
      case 5: return getChildNodes();
      case 6: return getFirstDChild();
      case 7: return getLastDChild();
      case 8: return prev;
      case 9: return next;
      case 10: return getOwnerDocument();
      case 11: return parent instanceof DElement ? parent : null;
      // Only 12 is left: innerText.
      default: return getInnerText();
    }
  }

  public int setDynamicValue(String name, Object value, DynEnv env) {
    Integer idObj = (Integer) scriptIds.get(name);
    if (idObj == null) {
      int attr = handlerAttrId(name);
      if (attr >= 0) {
        // Stored without an attrModified event.
        setDAttr(attr, value, false);
        return SETD_OK;
      }
      return super.setDynamicValue(name, value, env);
    }
    switch (idObj.intValue()) {
      case 2:
        setNodeValue(env.toStr(value));
        return SETD_OK;
      case 12:
        setTextContent(env.toStr(value));
        return SETD_OK;
    }
    // Other DOM properties are read-only from script.
    return SETD_IGNORE;
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    Integer idObj = (Integer) scriptIds.get(name);
    // Unknown names and property ids go to the superclass.
    if (idObj == null || idObj.intValue() > 0) return super.execDynamicMethod(name, args, env);
    switch (idObj.intValue()) {
      case -1: return appendChild((Node) env.toNative(args, 0));
      case -2: return insertBefore((Node) env.toNative(args, 0),
                                   args.length > 1 ? (Node) env.toNative(args, 1) : null);
      case -3: return removeChild((Node) env.toNative(args, 0));
      case -4: return replaceChild((Node) env.toNative(args, 0), (Node) env.toNative(args, 1));
      case -5: return cloneNode(args.length > 0 && env.toBoolean(args, 0));
      case -6: return env.wrapBoolean(hasChildNodes());
      case -7:
      case -8: {
        Object l = env.toNative(args, 1);
        // A second argument that is not a listener is ignored silently.
        if (l instanceof EventListener) {
          // useCapture is false when the third argument is missing.
          boolean capture = args.length > 2 && env.toBoolean(args, 2);
          if (idObj.intValue() == -7) addEventListener(env.toStr(args, 0), (EventListener) l, capture);
          else removeEventListener(env.toStr(args, 0), (EventListener) l, capture);
        }
        break;
      }
      case -9: return env.wrapBoolean(dispatchEvent((Event) env.toNative(args, 0)));
      case -10: normalize(); break;
      case -11: {
        Object o = env.toNative(args, 0);
        // Walks up from the argument, so a node contains itself.
        for (DNode n = o instanceof DNode ? (DNode) o : null; n != null; n = n.parent) {
          if (n == this) return env.wrapBoolean(true);
        }
        return env.wrapBoolean(false);
      }
    }
    return env.wrapVoid();
  }
}
