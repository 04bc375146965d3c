/*
 * Presents the document's elements as a live, indexable HTMLCollection for DOM and script use.
 * elements() is the single source: it rebuilds the cached Vector whenever the document's mutation
 * counter differs from the one stored at the last build. Every lookup (item, id, name and script
 * access) scans that Vector in order, so the first match in document order wins.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * document.all: the document's elements in source order, looked up by index, id or name. It is
 * collected again when the document's mutation count moved.
 */
public class DAllList extends DynamicList implements HTMLCollection {

  private final DDocument doc;
  /** false: only the children of the root element. */
  private final boolean deep;
  private Vector v;
  /**
   * The document's mutation count when v was last built; it only means something while v is
   * non-null.
   */
  private int mutation;

  DAllList(DDocument doc, boolean deep) {
    this.doc = doc;
    this.deep = deep;
  }

  private void collect(DNode node, Vector res) {
    for (DNode n = node.getFirstDChild(); n != null; n = n.next) {
      if (n instanceof DElement) res.addElement(n);
      // With deep, recursion enters every child, not only elements, so elements nested under any
      // node are found in pre-order.
      if (deep) collect(n, res);
    }
  }

  /**
   * Synchronized so that two callers cannot rebuild and replace the cache at the same time.
   */
  private synchronized Vector elements() {
    if (v == null || doc.mutation != mutation) {
      Vector res = new Vector();
      DElement root = doc.getDocumentDElement();
      if (root != null) {
        // The root element comes first, and only in the deep list.
        if (deep) res.addElement(root);
        collect(root, res);
      }
      v = res;
      mutation = doc.mutation;
    }
    return v;
  }

  public int getLength() {
    return elements().size();
  }

  public Node item(int index) {
    Vector e = elements();
    return (index >= 0 && index < e.size()) ? (Node) e.elementAt(index) : null;
  }

  public Node namedItem(String name) {
    // A match by id wins over a match by name, even if the name match comes earlier in the list.
    Element e = getElementById(name);
    if (e != null) return e;
    NodeList l = getElementsByName(name);
    return l.getLength() > 0 ? l.item(0) : null;
  }

  Element getElementById(String id) {
    Vector e = elements();
    for (int i = 0; i < e.size(); i++) {
      DElement el = (DElement) e.elementAt(i);
      if (id.equals(el.getId())) return el;
    }
    return null;
  }

  NodeList getElementsByName(String name) {
    DFlatList res = new DFlatList();
    Vector e = elements();
    for (int i = 0; i < e.size(); i++) {
      DElement el = (DElement) e.elementAt(i);
      if (name.equals(el.getName())) res.append(el);
    }
    return res;
  }

  /** Every element with the name or id: one element, or a list when several share it. */
  protected Object script_namedItem(String name, DynEnv env) {
    DFlatList res = new DFlatList();
    Vector e = elements();
    for (int i = 0; i < e.size(); i++) {
      DElement el = (DElement) e.elementAt(i);
      if (name.equals(el.getId()) || name.equals(el.getName())) res.append(el);
    }
    // Zero matches give null, one match gives the element itself, and more give the whole list in
    // document order.
    switch (res.getLength()) {
      case 0: return null;
      case 1: return res.item(0);
      default: return res;
    }
  }

  protected Object script_item(int index, DynEnv env) {
    return item(index);
  }

  protected Object script_tags(String tag, DynEnv env) {
    return new DNodeList(doc, tag);
  }
}
