/*
 * Tests one attribute condition of a CSS simple selector against an element, and prints the
 * condition back in selector form. An element without the attribute never matches. Both ~= and
 * class compare against whole words split at characters up to ' '. |= matches the exact value, or
 * the value followed by a hyphen.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

/**
 * An attribute condition of a simple selector: [a], [a=v], [a~=v], [a|=v], or .c (class).
 */
class AttributeSelector {
  static final int EXISTS = 0, EQUALS = 1, INCLUDES = 2, DASH = 3, CLASS = 4;

  private final int attrId;
  private final String attrName;
  private final int op;
  private final String value;

  AttributeSelector(int attrId, String attrName, int op, String value) {
    this.attrId = attrId;
    this.attrName = attrName;
    this.op = op;
    this.value = value;
  }

  /** The class name of a .c selector, null for other kinds. */
  String getClassKey() {
    return op == CLASS ? value : null;
  }

  boolean match(DElement e) {
    String a = e.getAttribute(attrId);
    if (a == null) return false;
    String v = value;
    if (op == CLASS && !DDocument.STRICT) {   // class names compare case-insensitively outside strict mode
      a = CharKit.toLowerCase(a);
      v = CharKit.toLowerCase(v);
    }
    switch (op) {
    case EQUALS:
      return a.equals(v);
    case INCLUDES: case CLASS:
      // With a = " x foo" and v = "foo", the word "x" spans 1..2 and fails, and "foo" spans 3..6
      // and matches.
      for (int i = 0, n = a.length(); i < n; ) {
        while (i < n && a.charAt(i) <= ' ') i++;
        int j = i;
        while (j < n && a.charAt(j) > ' ') j++;
        // The j > i test means an empty value never matches a word.
        if (j > i && j - i == v.length() && a.regionMatches(i, v, 0, j - i)) return true;
        i = j;
      }
      return false;
    case DASH:
      // The value "en" matches "en" and "en-US" but not "eng".
      return a.equals(v) || a.startsWith(v + "-");
    }
    // EXISTS ends up here and matches whenever the attribute is present.
    return true;
  }

  public String toString() {
    switch (op) {
    case CLASS: return "." + value;
    case EQUALS: return "[" + attrName + "=\"" + value + "\"]";
    case INCLUDES: return "[" + attrName + "~=\"" + value + "\"]";
    case DASH: return "[" + attrName + "|=\"" + value + "\"]";
    }
    return "[" + attrName + "]";
  }
}
