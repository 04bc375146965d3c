/*
 * Keeps a document's style sheets in a Vector in the order they were added and exposes them by
 * index, both as a StyleSheetList and to scripts.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.stylesheets.StyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * The style sheets of a document, in document order (document.styleSheets).
 */
class DStyleSheetList extends DynamicList implements StyleSheetList {
  private final Vector sheets = new Vector();

  DStyleSheetList() {
  }

  void clear() {
    sheets.removeAllElements();
  }

  void addStyleSheet(DStyleSheet s) {
    // A sheet already present is not added again, so it keeps its first position.
    if (!sheets.contains(s)) sheets.addElement(s);
  }

  void removeStyleSheet(DStyleSheet s) {
    sheets.removeElement(s);
  }

  public int getLength() {
    return sheets.size();
  }

  public StyleSheet item(int index) {
    // Out-of-range indices give null rather than an exception.
    return index >= 0 && index < sheets.size() ? (StyleSheet) sheets.elementAt(index) : null;
  }

  protected Object script_item(int index, DynEnv env) {
    // Script indexing shares item's bounds check.
    return item(index);
  }
}
