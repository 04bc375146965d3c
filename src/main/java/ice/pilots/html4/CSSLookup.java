/*
 * Maps CSS property and keyword names to integer ids, which are their positions in PROPS and
 * KEYWORDS; the bare numbers in the switches below are those indexes. parseDeclaration splits
 * value text with tokens and parses each token with parseToken. parseValue then expands shorthands
 * into a chain of longhand CSSDecls linked through next. apply later writes one link at a time
 * into a CSSAttribs, reading the parent style for inherit and for relative font sizes.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.awt.Color;
import java.awt.Font;
import java.util.Hashtable;
import java.util.Vector;

/**
 * CSS property and keyword tables, declaration parsing with shorthand expansion, and apply(),
 * which writes a declaration into a computed style.
 */
final class CSSLookup {
  // Property ids: the CSS2 visual properties in alphabetical order from 1, except that left is 52
  // and letter-spacing 51.
  static final String[] PROPS = {null,
    "background", "background-attachment", "background-color", "background-image",
    "background-position", "background-repeat", "border", "border-bottom", "border-bottom-color",
    "border-bottom-style", "border-bottom-width", "border-collapse", "border-color", "border-left",
    "border-left-color", "border-left-style", "border-left-width", "border-right",
    "border-right-color", "border-right-style", "border-right-width", "border-spacing",
    "border-style", "border-top", "border-top-color", "border-top-style", "border-top-width",
    "border-width", "bottom", "caption-side", "clear", "clip", "color", "content",
    "counter-increment", "counter-reset", "cursor", "direction", "display", "empty-cells", "float",
    "font", "font-family", "font-size", "font-size-adjust", "font-stretch", "font-style",
    "font-variant", "font-weight", "height", "letter-spacing", "left", "line-height", "list-style",
    "list-style-image", "list-style-position", "list-style-type", "margin", "margin-bottom",
    "margin-left", "margin-right", "margin-top", "marker-offset", "marks", "max-height",
    "max-width", "min-height", "min-width", "orphans", "outline", "outline-color", "outline-style",
    "outline-width", "overflow", "padding", "padding-bottom", "padding-left", "padding-right",
    "padding-top", "page", "page-break-after", "page-break-before", "page-break-inside",
    "position", "quotes", "right", "size", "table-layout", "text-align", "text-decoration",
    "text-indent", "text-shadow", "text-transform", "top", "unicode-bidi", "vertical-align",
    "visibility", "white-space", "widows", "width", "word-spacing", "z-index"};

  // Keyword ids (index in this table). Fixed by the layout code: 6 fixed, 8 none, 16 top,
  // 17 bottom, 41 block, 51 table-row, 120 visible, 121 hidden, 124-126 static/relative/absolute.
  static final String[] KEYWORDS = {null,
    "inherit", "auto", "normal", "transparent", "scroll", "fixed", "both", "none", "repeat",
    "repeat-x", "repeat-y", "no-repeat", "left", "center", "right", "top", "bottom", "dotted",
    "dashed", "solid", "double", "groove", "ridge", "inset", "outset", "thin", "medium", "thick",
    "collapse", "separate", "crosshair", "default", "pointer", "hand", "move", "text", "wait",
    "help", "ltr", "rtl", "block", "inline", "list-item", "run-in", "compact", "marker", "table",
    "inline-table", "table-row-group", "table-header-group", "table-row", "table-footer-group",
    "table-column-group", "table-column", "table-cell", "table-caption", "inline-block", "show",
    "hide", "italic", "oblique", "small-caps", "bold", "bolder", "lighter", "xx-small", "x-small",
    "small", "large", "x-large", "xx-large", "larger", "smaller", "disc", "circle", "square",
    "decimal", "decimal-leading-zero", "lower-roman", "upper-roman", "lower-greek", "lower-alpha",
    "lower-latin", "upper-alpha", "upper-latin", "hebrew", "armenian", "georgian",
    "cjk-ideographic", "hiragana", "katakana", "inside", "outside", "always", "avoid", "justify",
    "underline", "overline", "line-through", "blink", "capitalize", "uppercase", "lowercase",
    "embed", "bidi-override", "baseline", "sub", "super", "text-top", "middle", "text-bottom",
    "pre", "nowrap", "open-quote", "close-quote", "no-open-quote", "no-close-quote", "progress",
    "e-resize", "visible", "hidden", "n-resize", "s-resize", "static", "relative", "absolute",
    "w-resize", "ne-resize", "nw-resize", "se-resize", "sw-resize"};

  /**
   * Keyword ids that are used by name: inherit, auto, normal and none.
   */
  static final int K_INHERIT = 1, K_AUTO = 2, K_NORMAL = 3, K_NONE = 8;

  /**
   * Name-to-id tables, filled once in the static block.
   */
  private static final Hashtable propIds = new Hashtable(), keyIds = new Hashtable();

  static {
    // Each name's id is its array index; the null at index 0 is skipped, so no name maps to 0.
    for (int i = 1; i < PROPS.length; i++) propIds.put(PROPS[i], new Integer(i));
    for (int i = 1; i < KEYWORDS.length; i++) keyIds.put(KEYWORDS[i], new Integer(i));
  }

  private CSSLookup() {
  }

  static int getPropertyId(String name) {
    // The name is trimmed and lowercased; an unknown name gives -1.
    Integer i = (Integer) propIds.get(CharKit.toLowerCase(name.trim()));
    return i == null ? -1 : i.intValue();
  }

  static int getKeywordId(String name) {
    // The name is lowercased but not trimmed; an unknown name gives -1.
    Integer i = (Integer) keyIds.get(CharKit.toLowerCase(name));
    return i == null ? -1 : i.intValue();
  }

  //------------------------------------------------------------------ parsing

  /**
   * Parses "name: value" given as ranges of buf. Returns the declaration chain (shorthands give
   * several), or null for an unknown property or a value it cannot use.
   */
  static CSSDecl parseDeclaration(char[] buf, int nameStart, int nameLen, int valueStart, int valueLen) {
    int id = getPropertyId(new String(buf, nameStart, nameLen));
    if (id < 0) return null;
    String value = new String(buf, valueStart, valueLen).trim();
    boolean important = false;
    // Only the text after the last '!' is tested, so "red ! important" counts as important too.
    int bang = value.lastIndexOf('!');
    if (bang >= 0 && CharKit.toLowerCase(value.substring(bang + 1).trim()).equals("important")) {
      important = true;
      value = value.substring(0, bang).trim();
    }
    // A value that is empty, or empty once "!important" is removed, makes the declaration invalid.
    if (value.length() == 0) return null;
    CSSDecl d;
    // A malformed value can throw inside parseValue, for example a cast or index failure. It is
    // then treated as invalid, like an unknown property.
    try {
      d = parseValue(id, value);
    } catch (RuntimeException e) {
      d = null;
    }
    // Every link of a shorthand's chain gets the same importance.
    for (CSSDecl x = d; x != null; x = x.next) x.important = important;
    return d;
  }

  /** Splits a value into tokens at blanks and commas (kept as ","); functions and strings stay whole. */
  static Vector tokens(String s) {
    // "1px solid rgb(0, 0, 0)" gives ["1px", "solid", "rgb(0, 0, 0)"]. ',' and '/' become separate
    // tokens so that font can find "size/line-height".
    Vector v = new Vector();
    int n = s.length();
    for (int i = 0; i < n; ) {
      char c = s.charAt(i);
      if (c <= ' ') { i++; continue; }
      if (c == ',' || c == '/') { v.addElement(String.valueOf(c)); i++; continue; }
      int j = i;
      if (c == '"' || c == '\'') {
        j = s.indexOf(c, i + 1);
        // A string without a closing quote runs to the end of the value.
        j = j < 0 ? n : j + 1;
      } else {
        int depth = 0;
        // Inside parentheses, blanks and commas do not split. The ')' that brings the depth back
        // to 0 or below ends the token and is included in it.
        while (j < n) {
          char k = s.charAt(j);
          if (k == '(') depth++;
          else if (k == ')') { if (--depth <= 0) { j++; break; } }
          else if (depth == 0 && (k <= ' ' || k == ',' || k == '/')) break;
          j++;
        }
      }
      v.addElement(s.substring(i, j));
      i = j;
    }
    return v;
  }

  /** One value token as a declaration with id 0; null if it is not a CSS value. */
  static CSSDecl parseToken(String t) {
    // Tests run in a set order: string, url(), hex or rgb() color, other function, number,
    // keyword, named color. Anything left over is kept as a plain string, for example a font or
    // counter name.
    char c = t.charAt(0);
    if (c == '"' || c == '\'') {
      CSSDecl d = new CSSDecl(0, CSSDecl.T_STRING);
      // A missing closing quote is tolerated; the rest of the token becomes the text.
      int e = t.length() > 1 && t.charAt(t.length() - 1) == c ? t.length() - 1 : t.length();
      d.val = t.substring(1, e);
      return d;
    }
    String low = CharKit.toLowerCase(t);
    if (low.startsWith("url(") && low.endsWith(")")) {
      String u = t.substring(4, t.length() - 1).trim();
      if (u.length() > 1 && (u.charAt(0) == '"' || u.charAt(0) == '\'')) u = u.substring(1, u.length() - 1);
      CSSDecl d = new CSSDecl(0, CSSDecl.T_URL);
      d.val = u;
      return d;
    }
    // CSSUtil.parseColor decides validity; an unparsable color makes the token, and so the value,
    // invalid.
    if (c == '#' || low.startsWith("rgb(")) {
      Color col = CSSUtil.parseColor(t);
      if (col == null) return null;
      CSSDecl d = new CSSDecl(0, CSSDecl.T_COLOR);
      d.val = col;
      return d;
    }
    // Requiring '(' after index 0 keeps a token that starts with '(' from being read as a
    // function.
    if (low.indexOf('(') > 0 && low.endsWith(")")) {
      // counter(), counters(), attr(), rect(): arguments as a list of strings
      CSSDecl d = new CSSDecl(0, CSSDecl.T_LIST);
      Vector v = new Vector();
      int p = t.indexOf('(');
      v.addElement(low.substring(0, p));
      String args = t.substring(p + 1, t.length() - 1);
      // Arguments split at commas, except rect() without commas, which splits at blanks. "rect(1px
      // 2px 3px auto)" gives [rect, 1px, 2px, 3px, auto]; "counter(item, decimal)" gives [counter,
      // item, decimal].
      String[] a = args.indexOf(',') >= 0 || !low.startsWith("rect") ? args.split(",") : args.trim().split("\\s+");
      for (int i = 0; i < a.length; i++) {
        String s = a[i].trim();
        if (s.length() > 1 && (s.charAt(0) == '"' || s.charAt(0) == '\'')) s = s.substring(1, s.length() - 1);
        v.addElement(s);
      }
      d.val = v;
      return d;
    }
    if ((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+') {
      int i = 1;
      while (i < t.length() && ((t.charAt(i) >= '0' && t.charAt(i) <= '9') || t.charAt(i) == '.')) i++;
      // A sign or '.' not followed by a digit is not a number, so "-moz-x" goes on to the keyword
      // and string tests. Text like "1.2.3" fails parseFloat and makes the token invalid.
      if (i > 1 || (c >= '0' && c <= '9')) {
        float num;
        try {
          num = Float.parseFloat(t.substring(0, i));
        } catch (NumberFormatException e) {
          return null;
        }
        String u = low.substring(i);
        CSSDecl d = new CSSDecl(0, CSSDecl.T_LENGTH);
        d.num = num;
        if (u.length() == 0) d.type = CSSDecl.T_NUMBER;
        else if (u.equals("%")) d.type = CSSDecl.T_PERCENT;
        else {
          // Each unit has three characters in the string, so its offset divided by 3 is its U_
          // constant: "pt" is at 18, which gives 6 (U_PT). A match at an offset that is not a
          // multiple of 3, such as "x " at 1, is rejected.
          int unit = "px em ex in cm mm pt pc ".indexOf(u + " ");
          if (unit < 0 || (unit % 3) != 0) return null;
          d.unit = unit / 3;
        }
        return d;
      }
    }
    int k = getKeywordId(low);
    if (k > 0) return new CSSDecl(0, k);
    Color col = CSSUtil.getNamedColor(low);
    if (col != null) {
      CSSDecl d = new CSSDecl(0, CSSDecl.T_COLOR);
      d.val = col;
      return d;
    }
    CSSDecl d = new CSSDecl(0, CSSDecl.T_STRING);
    d.val = t;
    return d;
  }

  private static CSSDecl decl(int id, CSSDecl v) {
    // Copies the token so that several longhands can share one parsed value and each still has its
    // own id and next.
    CSSDecl d = v.copy();
    d.id = id;
    return d;
  }

  private static boolean isStyle(CSSDecl d) {
    // Border styles: none, hidden, and dotted through outset (18-25).
    return d.type == K_NONE || d.type == 121 || (d.type >= 18 && d.type <= 25);
  }

  private static boolean isWidth(CSSDecl d) {
    // Border widths: any length, a bare 0, or thin/medium/thick (26-28).
    return d.type == CSSDecl.T_LENGTH || (d.type == CSSDecl.T_NUMBER && d.num == 0)
        || (d.type >= 26 && d.type <= 28);
  }

  // sides: top, right, bottom, left
  private static final int[] MARGINS = {62, 61, 59, 60}, PADDINGS = {79, 78, 76, 77},
      BWIDTHS = {27, 21, 11, 17}, BSTYLES = {26, 20, 10, 16}, BCOLORS = {25, 19, 9, 15};

  static CSSDecl parseValue(int id, String value) {
    Vector tv = tokens(value);
    Vector vals = new Vector();
    for (int i = 0; i < tv.size(); i++) {
      String t = (String) tv.elementAt(i);
      // The separators become T_STRING decls that hold "," or "/", so later code can test for them
      // through val.
      CSSDecl d = t.equals(",") || t.equals("/") ? new CSSDecl(0, CSSDecl.T_STRING) : parseToken(t);
      if (d == null) return null;
      if (t.equals(",") || t.equals("/")) d.val = t;
      vals.addElement(d);
    }
    if (vals.isEmpty()) return null;
    CSSDecl first = (CSSDecl) vals.elementAt(0);
    CSSDecl[] out = null;
    // A lone "inherit" is copied to every longhand of the property; a property that is not a
    // shorthand gets just itself.
    if (first.type == K_INHERIT && vals.size() == 1) {
      int[] ids = longhands(id);
      out = new CSSDecl[ids.length];
      for (int i = 0; i < ids.length; i++) out[i] = decl(ids[i], first);
      return chain(out);
    }
    switch (id) {
    // The ids are margin, padding, border-width, border-style and border-color. Values are picked
    // clockwise: "1px 2px 3px" gives top 1px, right 2px, bottom 3px, left 2px. More than four
    // values is invalid.
    case 58: case 75: case 28: case 23: case 13: {   // four-sided shorthands
      int n = vals.size();
      if (n > 4) return null;
      int[] ids = id == 58 ? MARGINS : id == 75 ? PADDINGS : id == 28 ? BWIDTHS : id == 23 ? BSTYLES : BCOLORS;
      int[] pick = n == 1 ? new int[] {0, 0, 0, 0} : n == 2 ? new int[] {0, 1, 0, 1}
          : n == 3 ? new int[] {0, 1, 2, 1} : new int[] {0, 1, 2, 3};
      out = new CSSDecl[4];
      for (int i = 0; i < 4; i++) out[i] = decl(ids[i], (CSSDecl) vals.elementAt(pick[i]));
      return chain(out);
    }
    // Covers border, its four sides, and outline. Each token fills the first free slot among
    // style, width and color, tested in that order; a token that fits no free slot makes the value
    // invalid.
    case 7: case 24: case 18: case 8: case 14: case 70: {   // border, border-side, outline
      CSSDecl w = null, s = null, c = null;
      for (int i = 0; i < vals.size(); i++) {
        CSSDecl d = (CSSDecl) vals.elementAt(i);
        if (isStyle(d) && s == null) s = d;
        else if (isWidth(d) && w == null) w = d;
        else if (d.type == CSSDecl.T_COLOR && c == null) c = d;
        else return null;
      }
      // A missing width defaults to medium (27) and a missing style to none.
      if (w == null) w = new CSSDecl(0, 27);
      if (s == null) s = new CSSDecl(0, K_NONE);
      // These are indexes into the top, right, bottom, left arrays; outline gets no border sides.
      int[] sides = id == 7 ? new int[] {0, 1, 2, 3} : id == 24 ? new int[] {0} : id == 18 ? new int[] {1}
          : id == 8 ? new int[] {2} : id == 14 ? new int[] {3} : new int[0];
      Vector r = new Vector();
      if (id == 70) {
        // outline writes outline-width, -style and -color; the color is written only when given.
        r.addElement(decl(73, w));
        r.addElement(decl(72, s));
        if (c != null) r.addElement(decl(71, c));
      }
      for (int i = 0; i < sides.length; i++) {
        r.addElement(decl(BWIDTHS[sides[i]], w));
        r.addElement(decl(BSTYLES[sides[i]], s));
        if (c != null) r.addElement(decl(BCOLORS[sides[i]], c));
        else r.addElement(new CSSDecl(BCOLORS[sides[i]], CSSDecl.T_COLOR));   // null = color
      }
      out = new CSSDecl[r.size()];
      r.copyInto(out);
      return chain(out);
    }
    case 1: {   // background
      // Defaults: transparent color, no image, repeat, scroll. Each token replaces the default of
      // its kind, and a repeated kind keeps the last one.
      CSSDecl col = new CSSDecl(3, 4), img = new CSSDecl(4, K_NONE), rep = new CSSDecl(6, 9),
          att = new CSSDecl(2, 5);
      Vector pos = new Vector();
      for (int i = 0; i < vals.size(); i++) {
        CSSDecl d = (CSSDecl) vals.elementAt(i);
        if (d.type == CSSDecl.T_COLOR || d.type == 4) col = decl(3, d);
        else if (d.type == CSSDecl.T_URL || d.type == K_NONE) img = decl(4, d);
        else if (d.type >= 9 && d.type <= 12) rep = decl(6, d);
        else if (d.type == 5 || d.type == 6) att = decl(2, d);
        else if (d.type == CSSDecl.T_LENGTH || d.type == CSSDecl.T_PERCENT || d.type == CSSDecl.T_NUMBER
            || (d.type >= 13 && d.type <= 17)) pos.addElement(d);
        else return null;
      }
      // Position tokens are collected and resolved together; with none, position(null) gives 0%
      // 0%.
      CSSDecl p = position(pos.isEmpty() ? null : pos);
      if (p == null) return null;
      return chain(new CSSDecl[] {col, img, rep, att, p});
    }
    case 5:
      return position(vals);
    // "italic bold 12px/1.5 Arial, sans-serif" gives style italic, weight bold, size 12px,
    // line-height 1.5 and family "Arial, sans-serif". The first token that is not a style, weight
    // or normal is taken as the size. A number below 100 also ends the prefix, so it becomes the
    // size.
    case 42: {   // font: [style variant weight] size[/line-height] family
      CSSDecl style = new CSSDecl(47, K_NORMAL), weight = new CSSDecl(49, K_NORMAL), size = null,
          lh = new CSSDecl(53, K_NORMAL);
      int i = 0;
      for (; i < vals.size(); i++) {
        CSSDecl d = (CSSDecl) vals.elementAt(i);
        if (d.type == 60 || d.type == 61) style = decl(47, d);
        else if (d.type == 62) continue;   // small-caps: font-variant is not drawn
        else if (d.type == 63 || d.type == 64 || d.type == 65 || (d.type == CSSDecl.T_NUMBER && d.num >= 100))
          weight = decl(49, d);
        else if (d.type == K_NORMAL) continue;
        else break;
      }
      // When every token was a prefix keyword, there is no size and the whole value is invalid.
      if (i >= vals.size()) return null;
      size = decl(44, (CSSDecl) vals.elementAt(i++));
      if (i + 1 < vals.size() && "/".equals(((CSSDecl) vals.elementAt(i)).val)) {
        lh = decl(53, (CSSDecl) vals.elementAt(i + 1));
        i += 2;
      }
      // The family is taken from the raw text rather than from tokens, which keeps its commas and
      // quotes. No family makes the value invalid.
      int start = familyStart(value, tv, i);
      if (start < 0) return null;
      CSSDecl fam = new CSSDecl(43, CSSDecl.T_STRING);
      fam.val = value.substring(start).trim();
      return chain(new CSSDecl[] {style, weight, size, lh, fam});
    }
    case 43: {
      CSSDecl fam = new CSSDecl(43, CSSDecl.T_STRING);
      // font-family keeps the whole value text, commas and quotes included.
      fam.val = value;
      return fam;
    }
    case 54: {   // list-style
      Vector r = new Vector();
      for (int i = 0; i < vals.size(); i++) {
        CSSDecl d = (CSSDecl) vals.elementAt(i);
        // Only the type is kept. A value with only a position or an image yields an empty chain,
        // so chain returns null and the declaration is dropped.
        if (d.type == 92 || d.type == 93 || d.type == CSSDecl.T_URL) continue;   // position, image: not drawn
        else if (d.type == K_NONE || (d.type >= 74 && d.type <= 91)) r.addElement(decl(57, d));
        else return null;
      }
      out = new CSSDecl[r.size()];
      r.copyInto(out);
      return chain(out);
    }
    case 90: {   // text-decoration
      int bits = 0;
      for (int i = 0; i < vals.size(); i++) {
        int k = ((CSSDecl) vals.elementAt(i)).type;
        // Bits: underline 1, line-through 2, overline 4, blink 8. Tokens such as none add nothing,
        // so "none" gives 0.
        bits |= k == 97 ? 1 : k == 99 ? 2 : k == 98 ? 4 : k == 100 ? 8 : 0;
      }
      CSSDecl d = new CSSDecl(90, CSSDecl.T_NUMBER);
      d.num = bits;
      return d;
    }
    case 34: case 35: case 36: case 32: case 22: {   // content, counters, clip, border-spacing
      // The ids are content, counter-increment, counter-reset, clip and border-spacing. A single
      // none or normal for the first three, or a single non-length, non-list value for clip and
      // border-spacing (such as auto), is kept as that value. Anything else becomes a T_LIST of
      // all token decls; "rect(...)" is therefore wrapped in an outer list.
      if (vals.size() == 1 && (id >= 34 && id <= 36 ? first.type == K_NONE || first.type == K_NORMAL
          : first.type != CSSDecl.T_LENGTH && first.type != CSSDecl.T_NUMBER && first.type != CSSDecl.T_LIST))
        return decl(id, first);
      CSSDecl d = new CSSDecl(id, CSSDecl.T_LIST);
      d.val = vals;
      return d;
    }
    case 37: {   // cursor: the last keyword after any url() fallbacks
      // "url(a.cur), pointer" gives pointer; the url() fallbacks are ignored.
      CSSDecl last = (CSSDecl) vals.lastElement();
      return decl(id, last);
    }
    }
    // Other properties take the first token only; any further tokens are ignored.
    return decl(id, first);
  }

  /** Offset in value where the font family starts, given that tokens from index i are the family. */
  private static int familyStart(String value, Vector tv, int i) {
    // Returns -1 when no tokens remain for the family. Otherwise it walks indexOf over tokens
    // 0..i-1 in order and returns the offset just past the last one.
    if (i >= tv.size()) return -1;
    int pos = 0;
    for (int k = 0; k < i; k++) pos = value.indexOf((String) tv.elementAt(k), pos) + ((String) tv.elementAt(k)).length();
    return pos;
  }

  /** background-position from its values (null = 0% 0%): a T_LIST of the x and y decls. */
  private static CSSDecl position(Vector vals) {
    // One value gets center as the second, so "left" gives 0% 50%. If the first value is vertical
    // (top or bottom) or the second is horizontal (left or right), they are swapped. "top" becomes
    // center, top, which gives 50% 0%. More than two values is invalid.
    CSSDecl x = new CSSDecl(0, CSSDecl.T_PERCENT), y = new CSSDecl(0, CSSDecl.T_PERCENT);
    if (vals != null) {
      if (vals.size() > 2) return null;
      CSSDecl a = (CSSDecl) vals.elementAt(0), b = vals.size() > 1 ? (CSSDecl) vals.elementAt(1) : null;
      if (b == null) b = new CSSDecl(0, 14);
      if (a.type == 16 || a.type == 17 || b.type == 13 || b.type == 15) { CSSDecl t = a; a = b; b = t; }
      x = keywordPercent(a);
      y = keywordPercent(b);
    }
    Vector v = new Vector();
    v.addElement(x);
    v.addElement(y);
    CSSDecl d = new CSSDecl(5, CSSDecl.T_LIST);
    d.val = v;
    return d;
  }

  private static CSSDecl keywordPercent(CSSDecl d) {
    // left and top become 0%, center 50%, right and bottom 100%; any other decl is returned
    // unchanged.
    int t = d.type;
    if (t == 13 || t == 16 || t == 14 || t == 15 || t == 17) {
      CSSDecl p = new CSSDecl(0, CSSDecl.T_PERCENT);
      p.num = t == 14 ? 50 : (t == 15 || t == 17) ? 100 : 0;
      return p;
    }
    return d;
  }

  private static int[] longhands(int id) {
    switch (id) {
    case 58: return MARGINS;
    case 75: return PADDINGS;
    case 28: return BWIDTHS;
    case 23: return BSTYLES;
    case 13: return BCOLORS;
    // border expands to all twelve side longhands: widths, then styles, then colors.
    case 7: return new int[] {27, 21, 11, 17, 26, 20, 10, 16, 25, 19, 9, 15};
    case 24: return new int[] {27, 26, 25};
    case 18: return new int[] {21, 20, 19};
    case 8: return new int[] {11, 10, 9};
    case 14: return new int[] {17, 16, 15};
    case 70: return new int[] {73, 72, 71};
    case 1: return new int[] {3, 4, 6, 2, 5};
    case 42: return new int[] {47, 49, 44, 53, 43};
    case 54: return new int[] {57};
    }
    return new int[] {id};
  }

  private static CSSDecl chain(CSSDecl[] ds) {
    // Links the decls in array order; an empty array gives null.
    for (int i = 0; i + 1 < ds.length; i++) ds[i].next = ds[i + 1];
    return ds.length > 0 ? ds[0] : null;
  }

  //------------------------------------------------------------------ apply

  private static final int[] CURSORS = {31, 1, 32, 0, 33, 12, 34, 12, 35, 13, 36, 2, 37, 3, 38, 0,
      118, 3, 119, 11, 122, 8, 123, 9, 127, 10, 128, 7, 129, 6, 130, 5, 131, 4, 2, -1};

  /** A length in pixels at the zoom; em and ex relative to fontSize (already zoomed). */
  static int toPx(CSSDecl d, int zoom, int fontSize) {
    // zoom is scaled so that 256 means 1:1. At zoom 256, 12pt is 16 px and 1in is 96 px; at zoom
    // 512, 12pt is 32 px. em and ex use fontSize as given, with no further zoom, and ex is taken
    // as half an em.
    float n = d.num;
    if (d.type == CSSDecl.T_NUMBER) return Math.round(n * zoom / 256f);
    switch (d.unit) {
    case CSSDecl.U_EM: return Math.round(n * fontSize);
    case CSSDecl.U_EX: return Math.round(n * fontSize / 2);
    case CSSDecl.U_IN: n *= 96; break;
    case CSSDecl.U_CM: n *= 96 / 2.54f; break;
    case CSSDecl.U_MM: n *= 96 / 25.4f; break;
    case CSSDecl.U_PT: n *= 96 / 72f; break;
    case CSSDecl.U_PC: n *= 16; break;
    }
    return Math.round(n * zoom / 256f);
  }

  /** A length, percentage (flag set) or auto (-123456) value; inherit takes the parent's. */
  private static int lp(CSSDecl d, CSSAttribs t, CSSAttribs p, int bit, int zoom, int pv) {
    if (d.type == K_INHERIT) {
      if (p == null) return t.percentage_flag & bit;   // keep
      t.percentage_flag = (t.percentage_flag & ~bit) | (p.percentage_flag & bit);
      return pv;
    }
    // Clears this property's percentage bit before the new value sets it again; border and outline
    // widths pass bit 0, so the flag is unchanged.
    t.percentage_flag &= ~bit;
    switch (d.type) {
    case CSSDecl.T_PERCENT:
      t.percentage_flag |= bit;
      // A percentage is returned as its rounded number, with the bit marking it as a percent.
      return Math.round(d.num);
    case CSSDecl.T_LENGTH: case CSSDecl.T_NUMBER:
      return toPx(d, zoom, t.font_size);
    case K_AUTO: case K_NONE:
      return CSSAttribs.AUTO;
    // Keyword widths thin, medium and thick are 1, 3 and 5 before t.zoomed.
    case 26: return t.zoomed(1);    // thin
    case 27: return t.zoomed(3);    // medium
    case 28: return t.zoomed(5);    // thick
    }
    return 0;
  }

  private static Color col(CSSDecl d, CSSAttribs p, Color pv) {
    if (d.type == K_INHERIT) return p == null ? null : pv;
    // Any non-color value, transparent included, gives null.
    return d.type == CSSDecl.T_COLOR ? (Color) d.val : null;
  }

  private static int kw(CSSDecl d, CSSAttribs p, int pv, int def) {
    if (d.type == K_INHERIT) return p == null ? def : pv;
    // A non-keyword value, such as a length, falls back to def.
    return d.type < 1000 ? d.type : def;
  }

  /**
   * Writes one declaration into target. parent (may be null) is the parent box's style, for
   * inherit and for relative font sizes.
   */
  static void apply(CSSAttribs t, CSSDecl d, int zoom, CSSAttribs parent) {
    CSSAttribs p = parent;
    boolean inh = d.type == K_INHERIT;
    // Inherit on a box with no parent changes nothing.
    if (inh && p == null) return;
    // Relative font sizes use the parent's size, or the box's own size when there is no parent.
    int pf = p != null ? p.font_size : t.font_size;
    switch (d.id) {
    // Bit 4 marks fixed attachment; the low two bits belong to background-repeat and are kept.
    case 2: t.background_params = inh ? (t.background_params & 3) | (p.background_params & 4)
        : d.type == 6 ? t.background_params | 4 : t.background_params & 3; break;
    case 3: t.background_color = col(d, p, p == null ? null : p.background_color); break;
    case 4: t.background_image = inh ? p.background_image : d.type == CSSDecl.T_URL ? d.val : null; break;
    case 5:
      if (inh) { t.background_x = p.background_x; t.background_y = p.background_y; break; }
      if (d.type != CSSDecl.T_LIST) break;
      // The two entries built by position are converted to pixels or percentages with their own
      // percentage bits.
      t.background_x = lp(keywordPercent((CSSDecl) ((Vector) d.val).elementAt(0)), t, p, CSSAttribs.P_BG_X, zoom, 0);
      t.background_y = lp(keywordPercent((CSSDecl) ((Vector) d.val).elementAt(1)), t, p, CSSAttribs.P_BG_Y, zoom, 0);
      break;
    case 6: {
      int k = kw(d, p, 0, 9);
      // Repeat bits: repeat 3, repeat-x 1, repeat-y 2, no-repeat 0, so bit 1 is x and bit 2 is y;
      // bit 4 is kept.
      t.background_params = (t.background_params & 4) | (inh ? p.background_params & 3
          : k == 9 ? 3 : k == 10 ? 1 : k == 11 ? 2 : 0);
      break;
    }
    case 9: t.border_bottom_color = col(d, p, p == null ? null : p.border_bottom_color); break;
    case 15: t.border_left_color = col(d, p, p == null ? null : p.border_left_color); break;
    case 19: t.border_right_color = col(d, p, p == null ? null : p.border_right_color); break;
    case 25: t.border_top_color = col(d, p, p == null ? null : p.border_top_color); break;
    case 10: t.border_bottom_style = kw(d, p, p == null ? 0 : p.border_bottom_style, K_NONE); break;
    case 16: t.border_left_style = kw(d, p, p == null ? 0 : p.border_left_style, K_NONE); break;
    case 20: t.border_right_style = kw(d, p, p == null ? 0 : p.border_right_style, K_NONE); break;
    case 26: t.border_top_style = kw(d, p, p == null ? 0 : p.border_top_style, K_NONE); break;
    case 11: t.border_bottom_width = lp(d, t, p, 0, zoom, p == null ? 0 : p.border_bottom_width); break;
    case 17: t.border_left_width = lp(d, t, p, 0, zoom, p == null ? 0 : p.border_left_width); break;
    case 21: t.border_right_width = lp(d, t, p, 0, zoom, p == null ? 0 : p.border_right_width); break;
    case 27: t.border_top_width = lp(d, t, p, 0, zoom, p == null ? 0 : p.border_top_width); break;
    case 22:
      if (inh) { t.border_spacing_x = p.border_spacing_x; t.border_spacing_y = p.border_spacing_y; }
      else if (d.type == CSSDecl.T_LIST) {
        Vector v = (Vector) d.val;
        t.border_spacing_x = toPx((CSSDecl) v.elementAt(0), zoom, t.font_size);
        // A single length fills both axes, because first and last are the same element; "2px"
        // gives x=y=2.
        t.border_spacing_y = toPx((CSSDecl) v.elementAt(v.size() - 1), zoom, t.font_size);
      }
      break;
    case 29: t.bottom = lp(d, t, p, CSSAttribs.P_BOTTOM, zoom, p == null ? 0 : p.bottom); break;
    case 30: t.caption_side = kw(d, p, p == null ? 0 : p.caption_side, 16); break;
    case 31: t.clear = kw(d, p, p == null ? 0 : p.clear, K_NONE); break;
    case 32:
      if (inh) t.clip = p.clip;
      else if (d.type == CSSDecl.T_LIST) {
        // The outer list's first entry is the rect() decl, and its val holds [rect, top, right,
        // bottom, left]. auto or an unparsable edge gives AUTO. A single non-list value such as
        // auto clears clip.
        Vector v = (Vector) ((CSSDecl) ((Vector) d.val).elementAt(0)).val;
        if (v.size() == 5 && "rect".equals(v.elementAt(0))) {
          int[] r = new int[4];
          for (int i = 0; i < 4; i++) {
            CSSDecl x = parseToken((String) v.elementAt(i + 1));
            r[i] = x == null || x.type == K_AUTO ? CSSAttribs.AUTO : toPx(x, zoom, t.font_size);
          }
          CSSRect c = new CSSRect();
          c.top = r[0]; c.right = r[1]; c.bottom = r[2]; c.left = r[3];
          t.clip = c;
        }
      } else t.clip = null;
      break;
    // Values other than a color or inherit leave color unchanged.
    case 33: if (d.type == CSSDecl.T_COLOR || inh) t.color = col(d, p, p == null ? null : p.color); break;
    case 34: t.content = inh ? p.content : d.type == CSSDecl.T_LIST ? (Vector) d.val : null; break;
    case 35: t.counter_increment = inh ? p.counter_increment : counterList(d, 1); break;
    case 36: t.counter_reset = inh ? p.counter_reset : counterList(d, 0); break;
    case 37: {
      if (inh) { t.cursor = p.cursor; break; }
      // CURSORS holds pairs of keyword id and cursor value. A later match overwrites an earlier
      // one, and a keyword that is not listed leaves cursor unchanged.
      for (int i = 0; i < CURSORS.length; i += 2)
        if (CURSORS[i] == d.type) t.cursor = CURSORS[i + 1];
      break;
    }
    // rtl gives 1; every other value gives 2.
    case 38: t.directionFlag = inh ? p.directionFlag : d.type == 40 ? 1 : 2; break;
    case 39: t.display = kw(d, p, p == null ? 0 : p.display, 42); break;
    case 41: t.float_type = kw(d, p, p == null ? 0 : p.float_type, K_NONE); break;
    case 43:
      if (inh) t.font_family = p.font_family;
      else if (d.val instanceof String) t.font_family = FontCache.getFontFamilyId((String) d.val);
      break;
    case 44: {
      int s = t.font_size;
      if (inh) s = pf;
      else if (d.type >= 66 && d.type <= 71) s = FontCache.getFontSizeAbs(d.type - 66 + (d.type >= 69 ? 1 : 0), zoom);
      else if (d.type == 27) s = FontCache.getFontSizeAbs(3, zoom);
      else if (d.type == 72) s = FontCache.getFontSizeRel(1, pf);
      else if (d.type == 73) s = FontCache.getFontSizeRel(-1, pf);
      else if (d.type == CSSDecl.T_PERCENT) s = Math.round(pf * d.num / 100);
      else if (d.type == CSSDecl.T_LENGTH || d.type == CSSDecl.T_NUMBER) s = toPx(d, zoom, pf);
      // Every result is raised to at least FontCache.minFontSize; values that match no case keep
      // the current size.
      t.font_size = Math.max(s, FontCache.minFontSize);
      break;
    }
    case 47:
      // Only the italic bit changes, so bold set by font-weight is kept; italic and oblique both
      // set it.
      t.font_style = (t.font_style & ~Font.ITALIC) | (inh ? p.font_style & Font.ITALIC
          : (d.type == 60 || d.type == 61) ? Font.ITALIC : 0);
      break;
    case 49: {
      // bold, bolder and numeric weights of 600 or more set bold; lighter and lower numbers clear
      // it.
      boolean bold = inh ? (p.font_style & Font.BOLD) != 0 : d.type == 63 || d.type == 64
          || (d.type == CSSDecl.T_NUMBER && d.num >= 600);
      t.font_style = (t.font_style & ~Font.BOLD) | (bold ? Font.BOLD : 0);
      break;
    }
    case 50: t.height = lp(d, t, p, CSSAttribs.P_HEIGHT, zoom, p == null ? 0 : p.height); break;
    case 52: t.left = lp(d, t, p, CSSAttribs.P_LEFT, zoom, p == null ? 0 : p.left); break;
    case 53:
      // normal is stored as 0. A bare number becomes a percentage, so 1.5 is stored as 150 with
      // the flag set.
      if (d.type == K_NORMAL) { t.line_height = 0; t.percentage_flag &= ~CSSAttribs.P_LINE_HEIGHT; }
      else if (d.type == CSSDecl.T_NUMBER) {
        t.line_height = Math.round(d.num * 100);
        t.percentage_flag |= CSSAttribs.P_LINE_HEIGHT;
      } else t.line_height = lp(d, t, p, CSSAttribs.P_LINE_HEIGHT, zoom, p == null ? 0 : p.line_height);
      break;
    case 57: t.list_style_type = kw(d, p, p == null ? 0 : p.list_style_type, 74); break;
    case 59: t.margin_bottom = lp(d, t, p, CSSAttribs.P_MARGIN_BOTTOM, zoom, p == null ? 0 : p.margin_bottom); break;
    case 60: t.margin_left = lp(d, t, p, CSSAttribs.P_MARGIN_LEFT, zoom, p == null ? 0 : p.margin_left); break;
    case 61: t.margin_right = lp(d, t, p, CSSAttribs.P_MARGIN_RIGHT, zoom, p == null ? 0 : p.margin_right); break;
    case 62: t.margin_top = lp(d, t, p, CSSAttribs.P_MARGIN_TOP, zoom, p == null ? 0 : p.margin_top); break;
    case 65: t.max_height = lp(d, t, p, CSSAttribs.P_MAX_HEIGHT, zoom, p == null ? 0 : p.max_height); break;
    case 66: t.max_width = lp(d, t, p, CSSAttribs.P_MAX_WIDTH, zoom, p == null ? 0 : p.max_width); break;
    case 67: t.min_height = lp(d, t, p, CSSAttribs.P_MIN_HEIGHT, zoom, p == null ? 0 : p.min_height); break;
    case 68: t.min_width = lp(d, t, p, CSSAttribs.P_MIN_WIDTH, zoom, p == null ? 0 : p.min_width); break;
    case 71: t.outline_color = col(d, p, p == null ? null : p.outline_color); break;
    case 72: t.outline_style = kw(d, p, p == null ? 0 : p.outline_style, K_NONE); break;
    case 73: t.outline_width = lp(d, t, p, 0, zoom, p == null ? 0 : p.outline_width); break;
    case 74: t.overflow = kw(d, p, p == null ? 0 : p.overflow, 120); break;
    case 76: t.padding_bottom = lp(d, t, p, CSSAttribs.P_PADDING_BOTTOM, zoom, p == null ? 0 : p.padding_bottom); break;
    case 77: t.padding_left = lp(d, t, p, CSSAttribs.P_PADDING_LEFT, zoom, p == null ? 0 : p.padding_left); break;
    case 78: t.padding_right = lp(d, t, p, CSSAttribs.P_PADDING_RIGHT, zoom, p == null ? 0 : p.padding_right); break;
    case 79: t.padding_top = lp(d, t, p, CSSAttribs.P_PADDING_TOP, zoom, p == null ? 0 : p.padding_top); break;
    case 81: t.page_break_after = kw(d, p, p == null ? 0 : p.page_break_after, K_AUTO); break;
    case 82: t.page_break_before = kw(d, p, p == null ? 0 : p.page_break_before, K_AUTO); break;
    case 84: t.position = kw(d, p, p == null ? 0 : p.position, 124); break;
    case 86: t.right = lp(d, t, p, CSSAttribs.P_RIGHT, zoom, p == null ? 0 : p.right); break;
    case 89: t.text_align = kw(d, p, p == null ? 0 : p.text_align, 0); break;
    case 90: t.text_decoration = inh ? p.text_decoration : d.type == CSSDecl.T_NUMBER ? (int) d.num : 0; break;
    case 91: t.text_indent = lp(d, t, p, CSSAttribs.P_TEXT_INDENT, zoom, p == null ? 0 : p.text_indent); break;
    case 94: t.top = lp(d, t, p, CSSAttribs.P_TOP, zoom, p == null ? 0 : p.top); break;
    case 96:
      // A non-keyword value (a length or percentage) is stored as baseline (106).
      t.vertical_align_type = inh ? p.vertical_align_type : d.type < 1000 ? d.type : 106;
      break;
    case 97: {
      // Only visible sets the bit; hidden and collapse clear it.
      boolean vis = inh ? (p.misc & CSSAttribs.M_VISIBLE) != 0 : d.type == 120;
      t.misc = vis ? t.misc | CSSAttribs.M_VISIBLE : t.misc & ~CSSAttribs.M_VISIBLE;
      break;
    }
    case 98:
      t.white_space = kw(d, p, p == null ? 0 : p.white_space, K_NORMAL);
      // white-space nowrap (113) also sets the M_NOWRAP flag, and any other value clears it.
      t.misc = t.white_space == 113 ? t.misc | CSSAttribs.M_NOWRAP : t.misc & ~CSSAttribs.M_NOWRAP;
      break;
    case 100: t.width = lp(d, t, p, CSSAttribs.P_WIDTH, zoom, p == null ? 0 : p.width); break;
    case 102: t.z_index = inh ? p.z_index : d.type == CSSDecl.T_NUMBER ? (int) d.num : 0; break;
    }
    // After any outline longhand, the outline flag is recomputed: set only when the style is not
    // none or hidden and the width is positive.
    if (d.id >= 71 && d.id <= 73)
      t.misc = t.outline_style != K_NONE && t.outline_style != 121 && t.outline_width > 0
          ? t.misc | CSSAttribs.M_OUTLINE : t.misc & ~CSSAttribs.M_OUTLINE;
  }

  /** counter-increment/reset: name [integer] pairs as a Vector of String, Integer. */
  private static Vector counterList(CSSDecl d, int def) {
    // none or normal kept as a keyword returns null, so the element has no counter list.
    if (d.type != CSSDecl.T_LIST && d.type != CSSDecl.T_STRING) return null;
    Vector in = new Vector(), out = new Vector();
    if (d.type == CSSDecl.T_LIST) in = (Vector) d.val;
    else in.addElement(d);
    for (int i = 0; i < in.size(); i++) {
      CSSDecl x = (CSSDecl) in.elementAt(i);
      // A name that parsed as a keyword is turned back into its text; tokens such as numbers or
      // colors give null and are skipped.
      String name = x.type == CSSDecl.T_STRING ? (String) x.val : x.type < KEYWORDS.length ? KEYWORDS[x.type] : null;
      if (name == null) continue;
      int v = def;
      // A number right after a name is taken as its value and consumed; otherwise def applies.
      // "chapter 2 section" with def 0 gives [chapter, 2, section, 0].
      if (i + 1 < in.size() && ((CSSDecl) in.elementAt(i + 1)).type == CSSDecl.T_NUMBER)
        v = (int) ((CSSDecl) in.elementAt(++i)).num;
      out.addElement(name);
      out.addElement(new Integer(v));
    }
    return out;
  }
}
