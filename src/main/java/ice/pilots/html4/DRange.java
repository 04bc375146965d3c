package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;

/**
 * The selection of a document: from startOffset in startContainer to endOffset (exclusive) in
 * endContainer, kept in document order. Scripts see it as document.selection.
 */
public class DRange extends DynamicObject {

  private final DDocument doc;
  DNode startContainer, endContainer;
  int startOffset, endOffset;

  DRange(DDocument doc) {
    this.doc = doc;
  }

  void empty() {
    startContainer = endContainer = null;
    startOffset = endOffset = 0;
  }

  /** The end points may come in either order. */
  void setRange(DNode start, int startOfs, DNode end, int endOfs) {
    // Different containers are ordered by document position, and within one container the offsets
    // decide; start (t, 7) and end (t, 2) become 2 to 7.
    if (start != end ? (start.compareDocumentPosition(end) & Node.DOCUMENT_POSITION_PRECEDING) != 0
                     : startOfs > endOfs) {
      DNode n = start; start = end; end = n;
      int o = startOfs; startOfs = endOfs; endOfs = o;
    }
    startContainer = start;
    startOffset = startOfs;
    endContainer = end;
    endOffset = endOfs;
  }

  /** Whether the node lies between the end points (both included) in document order. */
  boolean isInside(DNode n) {
    DNode s = startContainer, e = endContainer;
    // An empty range contains nothing.
    if (s == null || e == null || n == null) return false;
    // The containers are matched here directly, because the position test below excludes them.
    if (n == s || n == e) return true;
    return (s.compareDocumentPosition(n) & Node.DOCUMENT_POSITION_FOLLOWING) != 0
        && (e.compareDocumentPosition(n) & Node.DOCUMENT_POSITION_PRECEDING) != 0;
  }

  /** The node after n in document order, descending into children first. */
  private static DNode following(DNode n) {
    DNode c = n.getFirstDChild();
    if (c != null) return c;
    // With no children, the walk climbs until an ancestor has a next sibling. After the last node
    // it gives null.
    for (; n != null; n = n.parent) {
      if (n.next != null) return n.next;
    }
    return null;
  }

  /** The selected text. */
  public String toString() {
    DNode s = startContainer, e = endContainer;
    if (s == null || e == null) return "";
    StringBuffer sb = new StringBuffer();
    for (DNode n = s; n != null; n = following(n)) {
      if (n instanceof DTextNode) {
        char[] t = ((DTextNode) n).text;
        // Offsets are clamped to the text length and "to" to at least "from", so offsets left over
        // after text edits do not throw.
        int from = (n == s) ? Math.max(0, Math.min(startOffset, t.length)) : 0;
        int to = (n == e) ? Math.max(from, Math.min(endOffset, t.length)) : t.length;
        sb.append(t, from, to - from);
      }
      // The walk stops after the end container. If it is never reached, the walk runs to the end
      // of the document.
      if (n == e) break;
    }
    return sb.toString();
  }

  public Object getDynamicValue(String name, DynEnv env) {
    if ("text".equals(name)) return toString();
    // Any start container gives "Text"; only an emptied range reports "None".
    if ("type".equals(name)) return startContainer != null ? "Text" : "None";
    if ("empty".equals(name)) return env.wrapMethod(this, name);
    return super.getDynamicValue(name, env);
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    if ("empty".equals(name)) {
      empty();
      ThePilot p = doc.pilot;
      CSSLayout l = p != null ? p.getCSSLayout() : null;
      // The painted selection is cleared too, so the view matches the emptied range.
      if (l != null) l.clearSelection();
      return env.wrapVoid();
    }
    return super.execDynamicMethod(name, args, env);
  }
}
