package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * CSS counters while boxes are generated. Each name has a stack of instances: counter-reset
 * pushes one (scoped to the element's subtree, removed with removeCounters), counter-increment
 * adds to the innermost. The Vectors hold name (String), value (Integer) pairs.
 */
class CSSCounters {
  /**
   * int[1] cells let increments change a value in place.
   */
  private final Hashtable counters = new Hashtable();   // name -> Vector of int[1]

  void clear() {
    counters.clear();
  }

  private Vector stack(String name, boolean create) {
    Vector s = (Vector) counters.get(name);
    if (s == null && create) {
      s = new Vector();
      counters.put(name, s);
    }
    return s;
  }

  void resetCounters(Vector v) {
    // The list holds name, Integer pairs; an odd trailing element is ignored.
    for (int i = 0; i + 1 < v.size(); i += 2)
      stack((String) v.elementAt(i), true).addElement(new int[] {((Integer) v.elementAt(i + 1)).intValue()});
  }

  /**
   * Pops one instance per name. It must get the same list as the matching resetCounters, or the
   * stacks go out of step. Names with no instance are skipped.
   */
  void removeCounters(Vector v) {
    for (int i = 0; i + 1 < v.size(); i += 2) {
      Vector s = stack((String) v.elementAt(i), false);
      if (s != null && !s.isEmpty()) s.removeElementAt(s.size() - 1);
    }
  }

  private int[] innermost(String name) {
    Vector s = stack(name, true);
    if (s.isEmpty()) s.addElement(new int[1]);   // an unreset counter starts at the top
    return (int[]) s.lastElement();
  }

  void incCounters(Vector v) {
    for (int i = 0; i + 1 < v.size(); i += 2)
      innermost((String) v.elementAt(i))[0] += ((Integer) v.elementAt(i + 1)).intValue();
  }

  /** Sets the innermost instances to the given values. */
  void updateCounters(Vector v) {
    for (int i = 0; i + 1 < v.size(); i += 2)
      innermost((String) v.elementAt(i))[0] = ((Integer) v.elementAt(i + 1)).intValue();
  }

  /**
   * The innermost value, or with nested all instances outermost first joined by sep, each in the
   * list style (a CSSLookup keyword id).
   */
  String getCounterValue(String name, boolean nested, String sep, int style) {
    Vector s = stack(name, false);
    // An unknown counter reads as 0 and is not created.
    if (s == null || s.isEmpty()) return format(0, style);
    if (!nested) return format(((int[]) s.lastElement())[0], style);
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < s.size(); i++) {
      // A null sep joins the values with nothing.
      if (i > 0 && sep != null) b.append(sep);
      b.append(format(((int[]) s.elementAt(i))[0], style));
    }
    return b.toString();
  }

  /**
   * Style ids are KEYWORDS indexes. 8 gives empty, 74-76 bullets, and 78 pads 0-9 to two digits
   * ("07"). 81 maps 1-24 to Greek letters, skipping one code point after 17. Everything else, 77
   * included, is decimal.
   */
  static String format(int n, int style) {
    switch (style) {
    case 8: return "";
    case 74: return "\u2022";
    case 75: return "\u25e6";
    case 76: return "\u25aa";
    case 78: return n >= 0 && n < 10 ? "0" + n : String.valueOf(n);
    case 79: return roman(n).toLowerCase();
    case 80: return roman(n);
    case 81: return n > 0 && n <= 24 ? String.valueOf((char) (0x3b0 + n + (n > 17 ? 1 : 0))) : String.valueOf(n);
    case 82: case 83: return alpha(n, 'a');
    case 84: case 85: return alpha(n, 'A');
    }
    return String.valueOf(n);
  }

  private static String alpha(int n, char a) {
    // Bijective base 26: 1 gives a, 26 z, 27 aa, 28 ab. Zero and negatives stay decimal.
    if (n <= 0) return String.valueOf(n);
    StringBuffer b = new StringBuffer();
    for (; n > 0; n = (n - 1) / 26) b.insert(0, (char) (a + (n - 1) % 26));
    return b.toString();
  }

  private static String roman(int n) {
    // Greedy from the largest value, so 1994 gives MCMXCIV. Values outside 1-3999 stay decimal.
    if (n <= 0 || n >= 4000) return String.valueOf(n);
    String[] r = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
    int[] v = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < v.length; i++)
      for (; n >= v[i]; n -= v[i]) b.append(r[i]);
    return b.toString();
  }
}
