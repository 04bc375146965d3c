/*
 * Turns CSS and HTML colour text into java.awt.Color values and reads leading integers. A single
 * static name table is shared by every caller; it is filled once from NAMES when the class loads
 * and can be extended through addColorDefinition. getNamedColor is the only reader of that table,
 * and both parseColor and convertColorNameToRGB try it before anything else. parseInt wraps
 * CharKit's integer scan so that text with no digits becomes an exception.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.awt.Color;
import java.util.Hashtable;

/**
 * CSS helpers: colour names and values, integers.
 */
class CSSUtil {
  // The 16 HTML 4 colours and the other X11/CSS names browsers accept, as name rrggbb pairs.
  private static final String NAMES =
    "black 000000 silver c0c0c0 gray 808080 white ffffff maroon 800000 red ff0000 purple 800080 "
    + "fuchsia ff00ff green 008000 lime 00ff00 olive 808000 yellow ffff00 navy 000080 blue 0000ff "
    + "teal 008080 aqua 00ffff aliceblue f0f8ff antiquewhite faebd7 aquamarine 7fffd4 azure f0ffff "
    + "beige f5f5dc bisque ffe4c4 blanchedalmond ffebcd blueviolet 8a2be2 brown a52a2a "
    + "burlywood deb887 cadetblue 5f9ea0 chartreuse 7fff00 chocolate d2691e coral ff7f50 "
    + "cornflowerblue 6495ed cornsilk fff8dc crimson dc143c cyan 00ffff darkblue 00008b "
    + "darkcyan 008b8b darkgoldenrod b8860b darkgray a9a9a9 darkgrey a9a9a9 darkgreen 006400 "
    + "darkkhaki bdb76b darkmagenta 8b008b darkolivegreen 556b2f darkorange ff8c00 "
    + "darkorchid 9932cc darkred 8b0000 darksalmon e9967a darkseagreen 8fbc8f "
    + "darkslateblue 483d8b darkslategray 2f4f4f darkslategrey 2f4f4f darkturquoise 00ced1 "
    + "darkviolet 9400d3 deeppink ff1493 deepskyblue 00bfff dimgray 696969 dimgrey 696969 "
    + "dodgerblue 1e90ff firebrick b22222 floralwhite fffaf0 forestgreen 228b22 gainsboro dcdcdc "
    + "ghostwhite f8f8ff gold ffd700 goldenrod daa520 grey 808080 greenyellow adff2f "
    + "honeydew f0fff0 hotpink ff69b4 indianred cd5c5c indigo 4b0082 ivory fffff0 khaki f0e68c "
    + "lavender e6e6fa lavenderblush fff0f5 lawngreen 7cfc00 lemonchiffon fffacd "
    + "lightblue add8e6 lightcoral f08080 lightcyan e0ffff lightgoldenrodyellow fafad2 "
    + "lightgray d3d3d3 lightgrey d3d3d3 lightgreen 90ee90 lightpink ffb6c1 lightsalmon ffa07a "
    + "lightseagreen 20b2aa lightskyblue 87cefa lightslategray 778899 lightslategrey 778899 "
    + "lightsteelblue b0c4de lightyellow ffffe0 limegreen 32cd32 linen faf0e6 magenta ff00ff "
    + "mediumaquamarine 66cdaa mediumblue 0000cd mediumorchid ba55d3 mediumpurple 9370db "
    + "mediumseagreen 3cb371 mediumslateblue 7b68ee mediumspringgreen 00fa9a "
    + "mediumturquoise 48d1cc mediumvioletred c71585 midnightblue 191970 mintcream f5fffa "
    + "mistyrose ffe4e1 moccasin ffe4b5 navajowhite ffdead oldlace fdf5e6 olivedrab 6b8e23 "
    + "orange ffa500 orangered ff4500 orchid da70d6 palegoldenrod eee8aa palegreen 98fb98 "
    + "paleturquoise afeeee palevioletred db7093 papayawhip ffefd5 peachpuff ffdab9 peru cd853f "
    + "pink ffc0cb plum dda0dd powderblue b0e0e6 rosybrown bc8f8f royalblue 4169e1 "
    + "saddlebrown 8b4513 salmon fa8072 sandybrown f4a460 seagreen 2e8b57 seashell fff5ee "
    + "sienna a0522d skyblue 87ceeb slateblue 6a5acd slategray 708090 slategrey 708090 "
    + "snow fffafa springgreen 00ff7f steelblue 4682b4 tan d2b48c thistle d8bfd8 tomato ff6347 "
    + "turquoise 40e0d0 violet ee82ee wheat f5deb3 whitesmoke f5f5f5 yellowgreen 9acd32";

  /**
   * Keys are always lower-case, so lookups through getNamedColor match names in any case. A
   * Hashtable keeps concurrent reads and additions synchronized.
   */
  private static final Hashtable colors = new Hashtable();   // lower-case name -> Color

  static {
    String s = NAMES;
    // Walks NAMES one pair at a time: sp is the space after the name, end is the space after the
    // hex value, and i jumps past it. The last pair has no trailing space, so end becomes the
    // string length and i lands one past it, which ends the loop.
    for (int i = 0; i < s.length(); ) {
      int sp = s.indexOf(' ', i);
      int end = s.indexOf(' ', sp + 1);
      if (end < 0) end = s.length();
      colors.put(s.substring(i, sp), new Color(Integer.parseInt(s.substring(sp + 1, end), 16)));
      i = end + 1;
    }
  }

  /**
   * A later definition replaces an earlier one with the same name, including a built-in one.
   */
  static void addColorDefinition(String name, Color color) {
    colors.put(CharKit.toLowerCase(name), color);
  }

  static Color getNamedColor(String name) {
    return (Color) colors.get(CharKit.toLowerCase(name.trim()));
  }

  /**
   * #rrggbb for a colour name, otherwise the input unchanged.
   */
  static String convertColorNameToRGB(String name) {
    Color c = getNamedColor(name);
    if (c == null) return name;
    // Setting bit 24 forces exactly seven hex digits, so dropping the first keeps leading zeros:
    // navy gives 1000080, then #000080.
    String h = Integer.toHexString(0x1000000 | (c.getRGB() & 0xffffff));
    return "#" + h.substring(1);
  }

  /**
   * A colour from a name, #rgb, #rrggbb, rgb(r,g,b) with numbers or percentages, or (lenient,
   * for HTML attributes) six hex digits without '#'. null if it is none of these.
   */
  static Color parseColor(String s) {
    s = s.trim();
    if (s.length() == 0) return null;
    Color c = getNamedColor(s);
    if (c != null) return c;
    // Text that is neither a name nor rgb(...) falls to the hex checks below: with '#' three or
    // six digits are accepted, without it only six.
    if (s.charAt(0) == '#') s = s.substring(1);
    else if (CharKit.toLowerCase(s).startsWith("rgb(") && s.endsWith(")")) {
      // The text inside the parentheses must split into exactly three comma parts, otherwise the
      // result is null.
      String[] p = s.substring(4, s.length() - 1).split(",");
      if (p.length != 3) return null;
      int[] v = new int[3];
      try {
        for (int i = 0; i < 3; i++) {
          String t = p[i].trim();
          // A percentage is scaled to 0..255, so 50% becomes round(127.5) = 128. Plain numbers are
          // rounded, and both kinds are then clamped, so 300 gives 255 and -5 gives 0.
          if (t.endsWith("%"))
            v[i] = Math.round(Float.parseFloat(t.substring(0, t.length() - 1)) * 255 / 100);
          else
            v[i] = Math.round(Float.parseFloat(t));
          v[i] = Math.max(0, Math.min(255, v[i]));
        }
      } catch (NumberFormatException e) {
        return null;
      }
      return new Color(v[0], v[1], v[2]);
    } else if (s.length() != 6) return null;
    try {
      if (s.length() == 3) {
        int r = Character.digit(s.charAt(0), 16), g = Character.digit(s.charAt(1), 16),
            b = Character.digit(s.charAt(2), 16);
        if (r < 0 || g < 0 || b < 0) return null;
        // Each digit is doubled, because multiplying by 17 repeats it: a is 10, and 10 times 17 is
        // 170, the same value as aa.
        return new Color(r * 17, g * 17, b * 17);
      }
      if (s.length() == 6) return new Color(Integer.parseInt(s, 16));
    } catch (NumberFormatException e) {
    }
    // Reached for three or six characters that are not valid hex, and for any other length after
    // '#'.
    return null;
  }

  /**
   * The leading integer of s (after blanks and a sign); throws NumberFormatException when s has
   * no digits there.
   */
  static int parseInt(String s) {
    long v = CharKit.parseInt(s, 0, s.length());
    // A -1 from CharKit is treated as the no-digits result unless the trimmed text itself starts
    // with -1, which keeps a real -1 valid.
    if (v == -1 && s.trim().indexOf("-1") != 0)
      throw new NumberFormatException(s);
    return (int) v;
  }
}
