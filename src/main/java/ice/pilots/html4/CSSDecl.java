package ice.pilots.html4;

/**
 * One parsed CSS declaration, a link in a declaration chain. id is the property id of CSSLookup.
 * type is a keyword id (CSSLookup keyword table) or one of the value kinds below.
 */
final class CSSDecl {
  /**
   * Value kinds start above 1000, so "type < 1000" tells keyword ids apart from them.
   */
  static final int T_LENGTH = 1001;   // num in unit
  static final int T_PERCENT = 1002;  // num percent
  static final int T_NUMBER = 1003;   // plain number (also bit sets, z-index, font weights)
  static final int T_COLOR = 1004;    // val is a java.awt.Color
  static final int T_STRING = 1005;   // val is a String (font family list, quoted strings)
  static final int T_URL = 1006;      // val is the URL text
  static final int T_LIST = 1007;     // val is a java.util.Vector (content, counters, clip rectangle)

  /**
   * The order must match the unit list in CSSLookup.parseToken, where offset / 3 gives these
   * values.
   */
  static final int U_PX = 0, U_EM = 1, U_EX = 2, U_IN = 3, U_CM = 4, U_MM = 5, U_PT = 6, U_PC = 7;

  int id;
  int type;
  float num;
  int unit;
  Object val;
  boolean important;
  CSSDecl next;

  CSSDecl(int id, int type) {
    this.id = id;
    this.type = type;
  }

  /**
   * next is not copied, so the copy can join a new chain; val is shared by reference.
   */
  CSSDecl copy() {
    CSSDecl d = new CSSDecl(id, type);
    d.num = num;
    d.unit = unit;
    d.val = val;
    d.important = important;
    return d;
  }
}
