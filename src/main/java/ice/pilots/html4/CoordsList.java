/*
 * Parses a comma-separated length list into parallel value and type arrays, which are filled once
 * in the constructor and read through the two getters.
 */
package ice.pilots.html4;

import java.util.Vector;

/**
 * A comma-separated list of lengths such as a frameset's rows or cols: "100,*,20%,2*".
 * Types: 1 percent, 2 relative (*), 0 pixels.
 */
class CoordsList {
  private final int[] values, types;

  CoordsList(String s) {
    Vector v = new Vector();
    int start = 0;
    // Running i up to s.length() treats the end as a final comma. Empty entries are dropped, so
    // "100,,*" gives two items.
    for (int i = 0; i <= s.length(); i++)
      if (i == s.length() || s.charAt(i) == ',') {
        String t = s.substring(start, i).trim();
        if (t.length() > 0) v.addElement(t);
        start = i + 1;
      }
    values = new int[v.size()];
    types = new int[v.size()];
    for (int i = 0; i < values.length; i++) {
      String t = (String) v.elementAt(i);
      // A bare * keeps the value 1, while 2* gives 2.
      if (t.endsWith("*")) {
        types[i] = 2;
        t = t.substring(0, t.length() - 1).trim();
        values[i] = 1;
      } else if (t.endsWith("%")) {
        types[i] = 1;
        t = t.substring(0, t.length() - 1).trim();
      }
      if (t.length() > 0) {
        try {
          // Fractions are truncated and negatives become 0. If parsing fails, the leading integer
          // is tried instead, so 100px gives 100 and text without digits gives 0.
          values[i] = Math.max(0, (int) Float.parseFloat(t));
        } catch (NumberFormatException e) {
          try {
            values[i] = Math.max(0, CSSUtil.parseInt(t));
          } catch (NumberFormatException e2) {
            values[i] = 0;
          }
        }
      }
    }
  }

  int[] getListOfValues() {
    return values;
  }

  int[] getListOfTypes() {
    return types;
  }
}
