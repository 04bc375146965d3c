/*
 * Builds the list by walking the root's subtree depth first and testing each node against a tag id
 * and an optional attribute id, both fixed in the constructor. The matches are cached in a vector
 * that elements() rebuilds whenever the document's mutation counter differs from the one recorded
 * at the last walk, so getLength, item and namedItem read the same snapshot until the document
 * changes.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * Live list of the elements below a root with a given tag ("*" for all), optionally only those
 * carrying an attribute. The pseudo-tag "_links_" stands for a and area elements. The list is
 * collected again whenever the document's mutation count moved.
 */
public class DNodeList extends DynamicList implements NodeList, HTMLCollection {

  private final DNode root;
  private final String tag;
  private final String requiredAttr;
  private int tagId;
  private int attrId = -1;
  private Vector v;
  private int mutation;

  DNodeList(DNode root, String tag) {
    this(root, tag, null);
  }

  DNodeList(DNode root, String tag, String requiredAttr) {
    this.root = root;
    this.tag = tag;
    this.requiredAttr = requiredAttr;
    Names names = DDocument.names;
    if (tag == null || "*".equals(tag)) {
      tagId = 0;
    } else if ("_links_".equals(tag)) {
      tagId = -2;
    } else {
      tagId = names.getTagId(root.doc != null ? root.doc.defaultNamespace : Names.NS_HTML, tag);
      // Ids of zero or below become -1, which accept treats as matching nothing; left at 0, an
      // unknown tag would match every element.
      if (tagId <= 0) tagId = -1;
    }
    if (requiredAttr != null) attrId = names.getAttrId(Names.NS_HTML, requiredAttr);
  }

  private boolean accept(DNode n) {
    if (!(n instanceof DElement)) return false;
    switch (tagId) {
      case -1: return false;
      case 0: break;
      case -2: if (n.tagId != 1 && n.tagId != 6) return false; break;
      default: if (n.tagId != tagId) return false;
    }
    // attrId stays -1 when no attribute was asked for, so this test is skipped.
    return attrId < 0 || n.getDAttr(attrId) != null;
  }

  private void collect(DNode node, Vector res) {
    for (DNode n = node.getFirstDChild(); n != null; n = n.next) {
      if (accept(n)) res.addElement(n);
      // Descends into every child, matched or not, so the list is in document order and never
      // includes the root itself.
      collect(n, res);
    }
  }

  private synchronized Vector elements() {
    DDocument d = root.doc;
    // A root without a document is walked again on every call. Otherwise a cached count of 4
    // against a document count of 5, for example, triggers a new walk.
    if (v == null || d == null || d.mutation != mutation) {
      Vector res = new Vector();
      collect(root, res);
      v = res;
      if (d != null) mutation = d.mutation;
    }
    return v;
  }

  public int getLength() {
    return elements().size();
  }

  public Node item(int index) {
    Vector e = elements();
    // An out-of-range index gives null rather than an exception.
    return (index >= 0 && index < e.size()) ? (Node) e.elementAt(index) : null;
  }

  /** An element with that id, else the first with that name. */
  public Node namedItem(String name) {
    Vector e = elements();
    for (int i = 0; i < e.size(); i++) {
      if (name.equals(((DElement) e.elementAt(i)).getId())) return (Node) e.elementAt(i);
    }
    for (int i = 0; i < e.size(); i++) {
      if (name.equals(((DElement) e.elementAt(i)).getName())) return (Node) e.elementAt(i);
    }
    return null;
  }

  protected Object script_item(int index, DynEnv env) {
    return item(index);
  }

  protected Object script_namedItem(String name, DynEnv env) {
    return namedItem(name);
  }

  protected Object script_tags(String name, DynEnv env) {
    return new DNodeList(root, name, requiredAttr);
  }
}
