package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Plain list of elements, filled by its maker (e.g. the controls sharing a name in a form).
 */
public class DFlatList extends DynamicList implements NodeList {

  /**
   * Kept in append order; duplicates are not filtered.
   */
  private final Vector v = new Vector();

  DFlatList() {
  }

  void append(DElement e) {
    v.addElement(e);
  }

  public int getLength() {
    return v.size();
  }

  public Node item(int index) {
    // Out of range gives null, not an exception.
    return (index >= 0 && index < v.size()) ? (Node) v.elementAt(index) : null;
  }

  protected Object script_item(int index, DynEnv env) {
    return item(index);
  }

  protected Object script_namedItem(String name, DynEnv env) {
    for (int i = 0; i < v.size(); i++) {
      DElement e = (DElement) v.elementAt(i);
      // The first element whose getIdOrName equals the name wins; null when none does.
      if (name.equals(e.getIdOrName())) return e;
    }
    return null;
  }
}
