package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Vector;

/**
 * The computed style of one box. Lengths are in pixels, already scaled by the zoom. -123456 means
 * auto. A percentage keeps the percent number in the field and sets its bit in percentage_flag.
 * Keyword-valued fields hold CSSLookup keyword ids.
 */
class CSSAttribs {
  static final int AUTO = -123456;

  // percentage_flag bits
  static final int P_BG_X = 1, P_BG_Y = 2, P_BOTTOM = 4, P_HEIGHT = 8, P_LEFT = 0x10,
      P_MARGIN_BOTTOM = 0x20, P_MARGIN_LEFT = 0x40, P_MARGIN_RIGHT = 0x80, P_MARGIN_TOP = 0x100,
      P_MAX_HEIGHT = 0x200, P_MAX_WIDTH = 0x400, P_MIN_HEIGHT = 0x800, P_MIN_WIDTH = 0x1000,
      P_PADDING_BOTTOM = 0x2000, P_PADDING_LEFT = 0x4000, P_PADDING_RIGHT = 0x8000,
      P_PADDING_TOP = 0x10000, P_RIGHT = 0x20000, P_TEXT_INDENT = 0x40000, P_TOP = 0x80000,
      P_WIDTH = 0x100000, P_LINE_HEIGHT = 0x200000;
  // misc bits
  static final int M_VISIBLE = 1, M_OUTLINE = 2, M_NOWRAP = 4;

  /**
   * 256 is a scale of one; see zoomed.
   */
  int zoom = 256;

  // box
  int display = 42;           // inline; 41 block, 43 list-item, 47 table, 49-56 table parts, 8 none
  int position = 124;         // 124 static, 125 relative, 126 absolute, 6 fixed
  int float_type = 8;         // 8 none, 13 left, 15 right
  int clear = 8;              // 8 none, 13 left, 15 right, 7 both
  int overflow = 120;         // 120 visible, 121 hidden, 5 scroll, 2 auto
  int left = AUTO, top = AUTO, right = AUTO, bottom = AUTO;
  int width = AUTO, height = AUTO;
  int min_width = 0, min_height = 0, max_width = AUTO, max_height = AUTO;   // AUTO = none
  int margin_top, margin_right, margin_bottom, margin_left;
  int padding_top, padding_right, padding_bottom, padding_left;
  int border_top_width, border_right_width, border_bottom_width, border_left_width;
  int border_top_style = 8, border_right_style = 8, border_bottom_style = 8, border_left_style = 8;
  Color border_top_color, border_right_color, border_bottom_color, border_left_color;
  int z_index = 0;
  CSSRect clip;

  // table
  int border_spacing_x, border_spacing_y;
  int caption_side = 16;

  // text
  Color color = Color.black;
  int text_align = 0;         // 0 = start of the line (left, or right for rtl); else 13/14/15/96
  int text_indent;
  int line_height;            // 0 = normal
  int vertical_align_type = 106;   // keyword: 106 baseline, 107 sub, 108 super, 16 top, 17 bottom, ...
  int text_decoration;        // 1 underline, 2 line-through, 4 overline, 8 blink
  int white_space = 3;        // 3 normal, 112 pre, 113 nowrap
  int directionFlag = 2;      // 1 rtl, 2 ltr

  // font
  int font_family;            // index into FontCache's families
  int font_style;             // java.awt.Font style bits
  int font_size;              // pixels

  // lists
  int list_style_type = 74;

  // background
  Color background_color;     // null = transparent
  Object background_image;    // URL String, replaced by the Image once loading starts
  /**
   * 3 sets both repeat bits, so by default the image tiles both ways.
   */
  int background_params = 3;  // 1 repeat-x, 2 repeat-y, 4 fixed
  int background_x, background_y;   // position, pixels or percent (P_BG_X/P_BG_Y)

  // misc
  int misc = M_VISIBLE;
  int percentage_flag;
  int cursor = -1;            // java.awt.Cursor type, -1 = leave as is
  int outline_width;
  int outline_style = 8;
  Color outline_color;
  int page_break_before = 2, page_break_after = 2;

  // generated content: the content values (CSSDecl: T_STRING text, T_LIST counter()/counters()/
  // attr() with the function name first, quote keywords); counter changes (String name, Integer
  // value pairs)
  Vector content, counter_increment, counter_reset;

  /**
   * The initial style of a root box at the given zoom.
   */
  CSSAttribs(int zoom) {
    this.zoom = zoom;
    font_size = FontCache.getFontSizeAbs(3, zoom);   // initializes FontCache first
    font_family = FontCache.defaultFontFamily;
  }

  /**
   * A style that inherits from src (the inherited properties copied, the others initial), as for
   * an anonymous box or a child element. src may be null.
   */
  CSSAttribs(CSSAttribs src) {
    if (src == null) {
      // zoom keeps its default of 256 here.
      font_size = FontCache.getFontSizeAbs(3, zoom);
      font_family = FontCache.defaultFontFamily;
      return;
    }
    inherit(src);
  }

  /**
   * Copies only the inherited properties from p; the non-inherited fields of this style are left
   * as they are.
   */
  final void inherit(CSSAttribs p) {
    zoom = p.zoom;
    color = p.color;
    text_align = p.text_align;
    text_indent = p.text_indent;
    text_decoration = p.text_decoration;   // decorations reach the text of descendant boxes
    line_height = p.line_height;
    white_space = p.white_space;
    directionFlag = p.directionFlag;
    font_family = p.font_family;
    font_style = p.font_style;
    font_size = p.font_size;
    list_style_type = p.list_style_type;
    cursor = p.cursor;
    border_spacing_x = p.border_spacing_x;
    border_spacing_y = p.border_spacing_y;
    caption_side = p.caption_side;
    // visibility is inherited; nowrap follows white-space
    misc = (misc & ~(M_VISIBLE | M_NOWRAP)) | (p.misc & (M_VISIBLE | M_NOWRAP));
    // Only the percent bits of the inherited fields line-height and text-indent come from p; all
    // other bits are cleared.
    percentage_flag = p.percentage_flag & (P_LINE_HEIGHT | P_TEXT_INDENT);
  }

  CSSAttribs copy() {
    // Starts from the inherited fields, then copies the rest; clip, the colours and the content
    // and counter Vectors are shared with this style, not duplicated.
    CSSAttribs c = new CSSAttribs(this);
    c.display = display;
    c.position = position;
    c.float_type = float_type;
    c.clear = clear;
    c.overflow = overflow;
    c.left = left; c.top = top; c.right = right; c.bottom = bottom;
    c.width = width; c.height = height;
    c.min_width = min_width; c.min_height = min_height;
    c.max_width = max_width; c.max_height = max_height;
    c.margin_top = margin_top; c.margin_right = margin_right;
    c.margin_bottom = margin_bottom; c.margin_left = margin_left;
    c.padding_top = padding_top; c.padding_right = padding_right;
    c.padding_bottom = padding_bottom; c.padding_left = padding_left;
    c.border_top_width = border_top_width; c.border_right_width = border_right_width;
    c.border_bottom_width = border_bottom_width; c.border_left_width = border_left_width;
    c.border_top_style = border_top_style; c.border_right_style = border_right_style;
    c.border_bottom_style = border_bottom_style; c.border_left_style = border_left_style;
    c.border_top_color = border_top_color; c.border_right_color = border_right_color;
    c.border_bottom_color = border_bottom_color; c.border_left_color = border_left_color;
    c.z_index = z_index;
    c.clip = clip;
    c.vertical_align_type = vertical_align_type;
    c.background_color = background_color;
    c.background_image = background_image;
    c.background_params = background_params;
    c.background_x = background_x; c.background_y = background_y;
    c.misc = misc;
    c.percentage_flag = percentage_flag;
    c.outline_width = outline_width; c.outline_style = outline_style;
    c.outline_color = outline_color;
    c.page_break_before = page_break_before; c.page_break_after = page_break_after;
    c.content = content;
    c.counter_increment = counter_increment;
    c.counter_reset = counter_reset;
    return c;
  }

  /**
   * Moves the background to this style (for the inner block of a scroll box), leaving src none.
   */
  void stealBackgroundFrom(CSSAttribs src) {
    background_color = src.background_color;
    background_image = src.background_image;
    background_params = src.background_params;
    background_x = src.background_x;
    background_y = src.background_y;
    // The percent bits of the background position move along with its values.
    percentage_flag = (percentage_flag & ~(P_BG_X | P_BG_Y)) | (src.percentage_flag & (P_BG_X | P_BG_Y));
    // Clearing colour and image is enough for src to paint no background; its repeat and position
    // values stay.
    src.background_color = null;
    src.background_image = null;
  }

  /**
   * Page break before (which 0) or after (1): 1 forced, 2 avoid, 0 auto.
   */
  int getPageBreak(int which) {
    // Any value other than the listed keywords counts as auto, including the default 2.
    int v = which == 0 ? page_break_before : page_break_after;
    switch (v) {
    case 94: case 13: case 15:  // always, left, right
      return 1;
    case 95:
      return 2;
    }
    return 0;
  }

  FontMetrics getFontMetrics() {
    return FontCache.getFontMetrics(this);
  }

  Font getFont() {
    return getFontMetrics().getFont();
  }

  int[] getFontCharWidths() {
    return getFontMetrics().getWidths();
  }

  /**
   * A length at this style's zoom: px * zoom / 256.
   */
  final int zoomed(float px) {
    // Rounded: at zoom 384, 10px gives 15, and 3px gives 4.5, which rounds to 5.
    return Math.round(px * zoom / 256f);
  }
}
