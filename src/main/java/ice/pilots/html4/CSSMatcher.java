/*
 * Runs the CSS cascade for one medium over the user-agent, user and document sheets, then computes
 * each element's CSSAttribs and creates its layout box. build() must run before createCSSBox. It
 * flattens the sheets, following imports and media blocks, into rules sorted by origin, selector
 * weight and source order, and indexes them by the subject's tag, id or class. createCSSBox calls
 * match() to gather candidate rules. It calls compute() for the normal style, each used dynamic
 * state and :before/:after, then makeBox() to pick the box class and attach or register it. HTML
 * presentational attributes become declarations through hints().
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * The cascade: collects the style rules of the user-agent, user and document sheets for one
 * medium, computes each element's style and creates its layout box.
 */
class CSSMatcher {
  /**
   * Origin codes double as the first sort key in build, so all user-agent rules precede user
   * rules, which precede author rules.
   */
  private static final int UA = 0, USER = 1, AUTHOR = 2;

  /**
   * One style rule flattened out of a sheet; order is its collection sequence across every sheet
   * and is the last tie-breaker of the sort.
   */
  private static final class Rule {
    Selector sel;
    CSSDecl decls;
    int origin, order;
  }

  private final String media;
  private final DDocument doc;
  /**
   * Sorted by build so that ascending index is cascade order; the index tables hold int[]
   * positions into this array once build finishes (Vectors only while it runs).
   */
  private Rule[] rules = new Rule[0];
  private final Hashtable byTag = new Hashtable(), byId = new Hashtable(), byClass = new Hashtable();
  /**
   * Rules whose subject has no tag, id or class key; match scans them for every element.
   */
  private int[] universal = new int[0];

  CSSMatcher(String media, DDocument doc) {
    this.media = media;
    this.doc = doc;
  }

  //------------------------------------------------------------------ rule index

  /** Collects and orders the rules of all sheets that apply to the medium. */
  void build() {
    Vector v = new Vector();
    // The user-agent sheet takes part only for documents whose default namespace is HTML; the user
    // sheet and document sheets always do.
    if (doc.defaultNamespace == Names.NS_HTML) addRules(v, CSSManager.getDefaultStyle(), UA);
    addRules(v, CSSManager.getUserStyle(), USER);
    StyleSheetList list = doc.getStyleSheets();
    for (int i = 0; list != null && i < list.getLength(); i++)
      addRules(v, (DStyleSheet) list.item(i), AUTHOR);
    Rule[] r = new Rule[v.size()];
    v.copyInto(r);
    // Sort by origin, then selector weight, then collection order, so a rule with a higher index
    // outranks one with a lower index.
    Arrays.sort(r, new Comparator() {
      public int compare(Object a, Object b) {
        Rule x = (Rule) a, y = (Rule) b;
        if (x.origin != y.origin) return x.origin - y.origin;
        if (x.sel.weight != y.sel.weight) return x.sel.weight - y.sel.weight;
        return x.order - y.order;
      }
    });
    rules = r;
    // Clearing the tables lets build run again after sheets change without keeping stale indices.
    byTag.clear();
    byId.clear();
    byClass.clear();
    Vector uni = new Vector();
    for (int i = 0; i < r.length; i++) {
      // Each rule is filed under exactly one key, chosen tag first, then id, then class, else
      // universal; a subject with both a tag and a class is filed only under its tag, and match
      // still tests the full selector.
      SimpleSelector s = r[i].sel.subject();
      Integer idx = new Integer(i);
      if (s.elementNameId > 0) put(byTag, new Integer(s.elementNameId), idx);
      else if (s.elementNameId < 0) continue;   // never matches
      else if (s.idString != null) put(byId, CharKit.toLowerCase(s.idString), idx);
      else if (s.getUniversalClassKey() != null) put(byClass, CharKit.toLowerCase(s.getUniversalClassKey()), idx);
      else uni.addElement(idx);
    }
    // Converts the collected Vectors into int[] so match can walk them without unboxing.
    universal = toInts(uni);
    convert(byTag);
    convert(byId);
    convert(byClass);
  }

  /**
   * Appends idx to the Vector for key, creating it on first use; since each index is put once, a
   * list never repeats an entry.
   */
  private static void put(Hashtable h, Object key, Integer idx) {
    Vector v = (Vector) h.get(key);
    if (v == null) h.put(key, v = new Vector());
    v.addElement(idx);
  }

  /**
   * Walks a snapshot of the keys and replaces each Vector value with its int[] form.
   */
  private static void convert(Hashtable h) {
    Object[] keys = h.keySet().toArray();
    for (int i = 0; i < keys.length; i++) h.put(keys[i], toInts((Vector) h.get(keys[i])));
  }

  private static int[] toInts(Vector v) {
    int[] a = new int[v.size()];
    for (int i = 0; i < a.length; i++) a[i] = ((Integer) v.elementAt(i)).intValue();
    return a;
  }

  /**
   * Skips a null or disabled sheet and any sheet whose media list does not match this matcher's
   * medium.
   */
  private void addRules(Vector out, DStyleSheet sheet, int origin) {
    if (sheet == null || sheet.getDisabled() || !sheet.getDMedia().matches(media)) return;
    addRules(out, sheet.rules, origin);
  }

  /**
   * Walks the sheet's linked rule list; order is taken from out.size(), so numbering runs
   * continuously across sheets and imported rules are numbered at the position of their import
   * rule. Style rules lacking a selector or declaration block are dropped, and other rule types
   * are ignored.
   */
  private void addRules(Vector out, DRuleList list, int origin) {
    for (DCSSRule r = list.first; r != null; r = r._next) {
      switch (r.getType()) {
      case CSSRule.STYLE_RULE:
        if (r.sel != null && r.decl != null) {
          Rule x = new Rule();
          x.sel = r.sel;
          x.decls = r.decl.getDecls();
          x.origin = origin;
          x.order = out.size();
          out.addElement(x);
        }
        break;
      case CSSRule.IMPORT_RULE:
        // Imported rules keep the origin of the importing sheet.
        if (r.importedStyleSheet != null && r.mediaList.matches(media))
          addRules(out, r.importedStyleSheet.rules, origin);
        break;
      case CSSRule.MEDIA_RULE:
        if (r.mediaList.matches(media)) addRules(out, r.ruleList, origin);
        break;
      }
    }
  }

  /** Indices (cascade order) of the rules whose selectors match e, in any state. */
  private int[] match(DElement e) {
    // Growable result buffer, doubled when full.
    int[] buf = new int[16];
    int n = 0;
    Vector lists = new Vector();
    // Candidate lists are the tag list, the universal list, the id list and one list per class;
    // keys are lowercased as in build. Because each rule sits in one list only and a class list is
    // added once even when the class repeats, no index is collected twice.
    Object t = byTag.get(new Integer(e.tagId));
    if (t != null) lists.addElement(t);
    lists.addElement(universal);
    String id = e.getAttribute(50);
    if (id != null && (t = byId.get(CharKit.toLowerCase(id))) != null) lists.addElement(t);
    String cls = e.getAttribute(21);
    if (cls != null && !byClass.isEmpty()) {
      // Trimming first keeps a leading space from producing an empty first class token.
      String[] c = cls.trim().split("\\s+");
      for (int i = 0; i < c.length; i++)
        if ((t = byClass.get(CharKit.toLowerCase(c[i]))) != null && !lists.contains(t)) lists.addElement(t);
    }
    for (int l = 0; l < lists.size(); l++) {
      int[] a = (int[]) lists.elementAt(l);
      for (int i = 0; i < a.length; i++) {
        if (!rules[a[i]].sel.match(e)) continue;
        if (n == buf.length) {
          int[] nb = new int[n * 2];
          System.arraycopy(buf, 0, nb, 0, n);
          buf = nb;
        }
        buf[n++] = a[i];
      }
    }
    int[] r = new int[n];
    System.arraycopy(buf, 0, r, 0, n);
    // Sorting puts matches from the separate lists back into cascade order, which compute relies
    // on.
    Arrays.sort(r);
    return r;
  }

  //------------------------------------------------------------------ cascade

  private boolean applies(Rule r, int state, int pseudoElem) {
    // The element part must agree: with pseudoElem 0 any :before/:after bit rejects the rule,
    // otherwise the rule needs pseudoElem's bit. Every dynamic bit of the rule must also be in
    // state: a hover rule (1) passes state 3 since 1 & ~3 is 0, while a focus rule (4) fails state
    // 1.
    int p = r.sel.pseudo;
    if ((p & (CSSLayout.PSEUDO_BEFORE | CSSLayout.PSEUDO_AFTER)) != pseudoElem && (pseudoElem == 0 || (p & pseudoElem) == 0)) return false;
    return (p & 7 & ~state) == 0;
  }

  /**
   * importance -1 adds every declaration of the chain, 0 only normal ones, 1 only !important ones.
   */
  private static void add(Vector out, CSSDecl d, int importance) {
    for (; d != null; d = d.next)
      if (importance < 0 || d.important == (importance == 1)) out.addElement(d);
  }

  /**
   * The style of e (or of its :before/:after, pseudoElem 8/0x10) in the dynamic state
   * (1 hover, 2 active, 4 focus bits), inheriting from parent.
   */
  private CSSAttribs compute(DElement e, CSSAttribs parent, int zoom, int[] m, int state, int pseudoElem,
      CSSDecl hints, CSSDecl inline) {
    // A child starts from its parent's values so inherited properties carry over; the root starts
    // from defaults for the zoom.
    CSSAttribs css = parent != null ? new CSSAttribs(parent) : new CSSAttribs(zoom);
    css.zoom = zoom;
    Vector ds = new Vector();
    int i = 0;
    // Sorted order puts all user-agent and user rules before index i, the first author rule;
    // user-agent declarations go in whole, user ones only when normal.
    for (; i < m.length && rules[m[i]].origin < AUTHOR; i++)
      if (applies(rules[m[i]], state, pseudoElem))
        add(ds, rules[m[i]].decls, rules[m[i]].origin == UA ? -1 : 0);
    // Resulting order, later entries winning: user-agent and normal user, HTML hints, normal
    // author, normal inline, important author, important inline, important user.
    add(ds, hints, -1);
    for (int j = i; j < m.length; j++)
      if (applies(rules[m[j]], state, pseudoElem)) add(ds, rules[m[j]].decls, 0);
    add(ds, inline, 0);
    for (int j = i; j < m.length; j++)
      if (applies(rules[m[j]], state, pseudoElem)) add(ds, rules[m[j]].decls, 1);
    add(ds, inline, 1);
    for (int j = 0; j < i; j++)
      if (rules[m[j]].origin == USER && applies(rules[m[j]], state, pseudoElem)) add(ds, rules[m[j]].decls, 1);
    // font-size first, so that em lengths use the element's own size
    CSSDecl fs = null;
    // Keeps the last matching declaration, which is the winning one under the order built above.
    for (int j = 0; j < ds.size(); j++)
      if (((CSSDecl) ds.elementAt(j)).id == 44) fs = (CSSDecl) ds.elementAt(j);
    if (fs != null) CSSLookup.apply(css, fs, zoom, parent);
    for (int j = 0; j < ds.size(); j++) {
      CSSDecl d = (CSSDecl) ds.elementAt(j);
      if (d.id != 44) CSSLookup.apply(css, d, zoom, parent);
    }
    // The root flag is true only when there is no parent style.
    finish(css, parent == null);
    return css;
  }

  /** Computed-value fix-ups after the cascade. */
  private static void finish(CSSAttribs c, boolean root) {
    // Zero the border width when the side's style is K_NONE or 121; unset border colours, and an
    // unset outline colour when M_OUTLINE is set, take the element's colour.
    if (c.border_top_style == CSSLookup.K_NONE || c.border_top_style == 121) c.border_top_width = 0;
    if (c.border_right_style == CSSLookup.K_NONE || c.border_right_style == 121) c.border_right_width = 0;
    if (c.border_bottom_style == CSSLookup.K_NONE || c.border_bottom_style == 121) c.border_bottom_width = 0;
    if (c.border_left_style == CSSLookup.K_NONE || c.border_left_style == 121) c.border_left_width = 0;
    if (c.border_top_color == null) c.border_top_color = c.color;
    if (c.border_right_color == null) c.border_right_color = c.color;
    if (c.border_bottom_color == null) c.border_bottom_color = c.color;
    if (c.border_left_color == null) c.border_left_color = c.color;
    if (c.outline_color == null && (c.misc & CSSAttribs.M_OUTLINE) != 0) c.outline_color = c.color;
    if (c.position == 126 || c.position == 6) c.float_type = CSSLookup.K_NONE;
    // floated, absolutely positioned and root boxes are block-level
    if ((root || c.float_type != CSSLookup.K_NONE || c.position == 126 || c.position == 6)
        && (c.display == 42 || c.display == 57 || (c.display >= 44 && c.display <= 46))) c.display = 41;
  }

  //------------------------------------------------------------------ boxes

  /**
   * Computes the style of elem and creates its box, added to parentBox (or registered as a
   * positioned box); null when the element has display:none.
   */
  CSSBox createCSSBox(DElement elem, CSSBox parentBox, CSSLayout layout) {
    // pcss is null for the root box, which makes compute treat the element as root.
    CSSAttribs pcss = parentBox != null ? parentBox.css : null;
    int zoom = layout.getZoom();
    // Matching runs once per element and its result is reused for every state and pseudo-element
    // computed below.
    int[] m = match(elem);
    CSSDecl hints = doc.defaultNamespace == Names.NS_HTML ? hints(elem) : null;
    CSSDecl inline = null;
    if (elem.inlineStyle != null || elem.getAttribute(105) != null)
      inline = ((DStyleDeclaration) elem.getStyle()).getDecls();
    CSSAttribs css = compute(elem, pcss, zoom, m, 0, 0, hints, inline);
    // Returning here also skips the counter updates, so an element with display K_NONE does not
    // step any counter.
    if (css.display == CSSLookup.K_NONE) return null;
    // Applies only when the element is a direct child of the root box and neither the root nor the
    // element has a background image; the element's own colour is then cleared.
    if (elem.tagId == 13 && parentBox != null && parentBox.parentBox == null && pcss.background_color == null
        && pcss.background_image == null && css.background_image == null) {
      pcss.background_color = css.background_color;   // the body's colour fills the canvas
      css.background_color = null;
    }

    // Union of the dynamic and :before/:after bits over all matched rules, so states and
    // pseudo-elements no rule uses are never computed.
    byte dynamic = 0;
    int dynBits = 0, pseudoBits = 0;
    for (int i = 0; i < m.length; i++) {
      dynBits |= rules[m[i]].sel.pseudo & 7;
      pseudoBits |= rules[m[i]].sel.pseudo & (CSSLayout.PSEUDO_BEFORE | CSSLayout.PSEUDO_AFTER);
    }
    // Slot 0 is the normal style, 1 state 1, 2 state 3 (bits 1 and 2 together, computed whenever
    // bit 1 or 2 is used), 3 state 4; unused slots stay null. The array is stored per element in
    // layout.dynamicStyles.
    if (dynBits != 0) {
      CSSAttribs[] dyn = new CSSAttribs[4];
      dyn[0] = css;
      dyn[1] = (dynBits & 1) != 0 ? compute(elem, pcss, zoom, m, 1, 0, hints, inline) : null;
      dyn[2] = (dynBits & 3) != 0 ? compute(elem, pcss, zoom, m, 3, 0, hints, inline) : null;
      dyn[3] = (dynBits & 4) != 0 ? compute(elem, pcss, zoom, m, 4, 0, hints, inline) : null;
      layout.dynamicStyles.put(elem, dyn);
      dynamic = 1;
    }

    // Order is reset, then the value attribute, then increment; the value is stored minus one, so
    // value 5 is set as 4 and a following increment of one shows 5. A malformed value leaves the
    // counter unchanged.
    if (css.counter_reset != null) layout.resetCounters(css.counter_reset);
    if (elem.tagId == 53 && doc.defaultNamespace == Names.NS_HTML && elem.getAttribute(114) != null) {
      try {   // <li value=n>
        Vector v = new Vector();
        v.addElement("list-item");
        v.addElement(new Integer(CSSUtil.parseInt(elem.getAttribute(114)) - 1));
        layout.updateCounters(v);
      } catch (NumberFormatException e) {
      }
    }
    if (css.counter_increment != null) layout.incCounters(css.counter_increment);

    // makeBox returns null for display codes 53 and 54, which then also gets no pseudo content.
    CSSBox box = makeBox(elem, css, parentBox, layout, dynamic);
    if (box == null || elem.isReplacedElement()) return box;   // replaced content has no children
    if ((pseudoBits & CSSLayout.PSEUDO_BEFORE) != 0)
      layout.pseudoBefore = pseudoBox(elem, css, m, CSSLayout.PSEUDO_BEFORE, layout);
    else if (css.display == 43 && css.list_style_type != CSSLookup.K_NONE) {   // list marker
      int t = css.list_style_type;
      String mark = t >= 74 && t <= 76 ? CSSCounters.format(0, t) : layout.getCounterValue("list-item", false, "", t) + ".";
      layout.pseudoBefore = textBox(mark + " ", new CSSAttribs(css), layout);
    }
    if ((pseudoBits & CSSLayout.PSEUDO_AFTER) != 0)
      layout.pseudoAfter = pseudoBox(elem, css, m, CSSLayout.PSEUDO_AFTER, layout);
    return box;
  }

  /**
   * The root is always a BlockBox with position forced to 124. Positioned boxes remember the last
   * child of an inline parent. Code 126 goes to addAbsoluteBox and 6 to addFixedBox without
   * addChild, while 125 is both added and registered through addRelativeBox. For the rest, the
   * first matching test picks the class, so floats and the element-specific case win over display.
   */
  private CSSBox makeBox(DElement elem, CSSAttribs css, CSSBox parentBox, CSSLayout layout, byte dynamic) {
    CSSBox box;
    if (parentBox == null) {
      css.position = 124;
      return new BlockBox(elem, css, layout, dynamic);
    }
    if (css.position == 125 || css.position == 126 || css.position == 6) {
      CSSBox prev = parentBox instanceof InlineBox ? ((InlineBox) parentBox).getLast() : null;
      box = new PositionedBox(elem, css, layout, dynamic, prev);
      if (css.position == 126) {
        layout.addAbsoluteBox(parentBox, box);
        return box;
      }
      if (css.position == 6) {
        box.parentBox = parentBox;
        layout.addFixedBox(box);
        return box;
      }
      parentBox.addChild(box);
      layout.addRelativeBox(parentBox, box);
      return box;
    }
    int d = css.display;
    if (elem.tagId == 15 && doc.defaultNamespace == Names.NS_HTML)
      box = new ButtonBox(elem, css, layout, dynamic);
    else if (css.float_type != CSSLookup.K_NONE)
      box = new FloatBox(elem, css, layout, dynamic);
    else if ((css.overflow == 5 || css.overflow == CSSLookup.K_AUTO) && (d == 41 || d == 43) && elem.tagId != 13)
      box = new ScrollBox(elem, css, layout, dynamic);
    else if (d == 47 || d == 48)
      box = new TableBox(elem, css, layout, dynamic);
    else if (d == 49 || d == 50 || d == 52)
      box = new TableRowGroupBox(elem, css, layout);
    else if (d == 51)
      box = new TableRowBox(elem, css, layout);
    else if (d == 55)
      box = new TableCellBox(elem, css, layout, dynamic);
    else if (d == 53 || d == 54)
      return null;
    else if (d == 42 || d == 57)
      box = new InlineBox(elem, css, layout, dynamic);
    else
      box = new BlockBox(elem, css, layout, dynamic);
    parentBox.addChild(box);
    return box;
  }

  /** The box of elem's :before or :after content, or null when there is none. */
  private CSSBox pseudoBox(DElement elem, CSSAttribs css, int[] m, int which, CSSLayout layout) {
    // Pseudo-element style inherits from the element's computed style and uses no hints, no inline
    // declarations and no dynamic state.
    CSSAttribs pc = compute(elem, css, css.zoom, m, 0, which, null, null);
    if (pc.content == null || pc.display == CSSLookup.K_NONE) return null;
    StringBuffer b = new StringBuffer();
    // A content string is appended unless it is a lone comma separator; types 114 and 115 add
    // curly quotes. For counters(item, ".", upper-roman) the list is [counters, item, ".",
    // upper-roman], so sep is "." and the style is read at index 3; a missing or unknown style
    // falls back to 77.
    for (int i = 0; i < pc.content.size(); i++) {
      CSSDecl d = (CSSDecl) pc.content.elementAt(i);
      if (d.type == CSSDecl.T_STRING && !",".equals(d.val)) b.append(d.val);
      else if (d.type == 114) b.append('\u201c');
      else if (d.type == 115) b.append('\u201d');
      else if (d.type == CSSDecl.T_LIST) {
        Vector f = (Vector) d.val;
        String fn = (String) f.elementAt(0);
        String name = f.size() > 1 ? (String) f.elementAt(1) : "";
        if (fn.equals("attr")) {
          String a = elem.getAttribute(name);
          if (a != null) b.append(a);
        } else if (fn.equals("counter") || fn.equals("counters")) {
          boolean nested = fn.equals("counters");
          String sep = nested && f.size() > 2 ? (String) f.elementAt(2) : "";
          int si = nested ? 3 : 2;
          int style = f.size() > si ? CSSLookup.getKeywordId(((String) f.elementAt(si)).trim()) : 77;
          b.append(layout.getCounterValue(name, nested, sep, style < 0 ? 77 : style));
        }
      }
    }
    // Content that yields no text, such as attr() of an absent attribute, creates no box.
    if (b.length() == 0) return null;
    return textBox(b.toString(), pc, layout);
  }

  private CSSBox textBox(String text, CSSAttribs css, CSSLayout layout) {
    // Display code 41 wraps the text in a BlockBox, any other display in an InlineBox; the text
    // gets its own text node that is not attached to any element.
    InlineBox box = css.display == 41 ? new BlockBox(null, css, layout, (byte) 0)
        : new InlineBox(null, css, layout, (byte) 0);
    box.addChild(new TextBox(new DTextNode(doc, text, false), layout));
    return box;
  }

  //------------------------------------------------------------------ HTML attributes

  private static String len(String v) {
    // Percentages pass through unchanged, e.g. "50%"; anything else is parsed as an integer and
    // given px, so " 20 " becomes "20px". A parse failure throws NumberFormatException to the
    // caller.
    v = v.trim();
    if (v.endsWith("%")) return v;
    int n = CSSUtil.parseInt(v);
    return n + "px";
  }

  /** The number in an attribute, def for a valueless or malformed one. */
  private static int num(String v, int def) {
    try {
      return CSSUtil.parseInt(v);
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * Walks up through element parents only and returns the nearest one with the tag, or null on
   * reaching a non-element node.
   */
  private static DElement ancestor(DElement e, int tag) {
    for (DNode n = e.getParentDNode(); n instanceof DElement; n = n.getParentDNode())
      if (n.tagId == tag) return (DElement) n;
    return null;
  }

  /** The presentational HTML attributes of e as declarations (below author rules in the cascade). */
  private CSSDecl hints(DElement e) {
    // The hints are written as a CSS declaration string and parsed once at the end, so they pass
    // through the same parser as style attributes.
    StringBuffer b = new StringBuffer();
    int tag = e.tagId;
    String v;
    try {
      if ((v = e.getAttribute(37)) != null) b.append("direction:").append(v).append(';');
      if ((v = e.getAttribute(6)) != null) {
        String a = CharKit.toLowerCase(v.trim());
        // For this group of tags, left and right mean float and vertical keywords mean
        // vertical-align; tag 79 also centres through auto margins. Other tags turn the value into
        // text-align.
        if (tag == 46 || tag == 60 || tag == 5 || tag == 45 || tag == 79 || tag == 47) {
          if (a.equals("left") || a.equals("right")) b.append("float:").append(a).append(';');
          else if (tag == 79 && a.equals("center")) b.append("margin-left:auto;margin-right:auto;");
          else if (a.equals("top") || a.equals("bottom") || a.equals("middle"))
            b.append("vertical-align:").append(a).append(';');
          else if (a.equals("absmiddle")) b.append("vertical-align:middle;");
        } else if (a.equals("left") || a.equals("right") || a.equals("center") || a.equals("justify"))
          b.append("text-align:").append(a).append(';');
      }
      if ((v = e.getAttribute(12)) != null) b.append("background-color:").append(color(v)).append(';');
      if ((v = e.getAttribute(11)) != null && tag != 60 && tag != 5)
        b.append("background-image:url(\"").append(v.trim()).append("\");");
      if (tag == 13) {
        if ((v = e.getAttribute(109)) != null) b.append("color:").append(color(v)).append(';');
        // A single attribute value sets both horizontal or both vertical margins.
        if ((v = e.getAttribute(58)) != null) b.append("margin-left:").append(len(v)).append(";margin-right:").append(len(v)).append(';');
        if ((v = e.getAttribute(57)) != null) b.append("margin-top:").append(len(v)).append(";margin-bottom:").append(len(v)).append(';');
      }
      // The document's link colours are used first; if unset, the body element's attribute is the
      // fallback, the visited choice coming from DAnchorElement.getVisited.
      if (tag == 1 && e.getAttribute(46) != null) {
        DElement body = (DElement) doc.getBody();
        boolean visited = e instanceof DAnchorElement && ((DAnchorElement) e).getVisited();
        String c = visited ? doc.getVlinkColor() : doc.getLinkColor();
        if (c == null && body != null) c = body.getAttribute(visited ? 117 : 55);
        if (c != null) b.append("color:").append(color(c)).append(';');
      }
      if (tag == 31) {   // font
        if ((v = e.getAttribute(27)) != null) b.append("color:").append(color(v)).append(';');
        if ((v = e.getAttribute(40)) != null) b.append("font-family:").append(v).append(';');
        if ((v = e.getAttribute(100)) != null) {
          v = v.trim();
          int n = CSSUtil.parseInt(v);
          // A signed value is relative to level 3: "+2" gives level 5 and "-1" level 2, while "4"
          // stays level 4.
          int level = v.startsWith("+") || v.startsWith("-") ? 3 + n : n;
          b.append("font-size:").append(FontCache.getFontSizeAbs(level, 256)).append("px;");
        }
      }
      if (tag == 46 || tag == 79 || tag == 81 || tag == 84 || tag == 42 || tag == 45 || tag == 60
          || tag == 5 || tag == 20 || tag == 21 || tag == 93) {
        if ((v = e.getAttribute(119)) != null) b.append("width:").append(len(v)).append(';');
        // Tag 42 is excluded because its height comes from attribute 100 below.
        if ((v = e.getAttribute(45)) != null && tag != 42) b.append("height:").append(len(v)).append(';');
      }
      if (tag == 42 && (v = e.getAttribute(100)) != null) b.append("height:").append(len(v)).append(';');
      if (tag == 46 || tag == 60 || tag == 5) {
        if ((v = e.getAttribute(48)) != null) b.append("margin-left:").append(len(v)).append(";margin-right:").append(len(v)).append(';');
        if ((v = e.getAttribute(118)) != null) b.append("margin-top:").append(len(v)).append(";margin-bottom:").append(len(v)).append(';');
        if ((v = e.getAttribute(13)) != null) b.append("border:").append(len(v)).append(" solid;");
      }
      if (tag == 79) {
        // An unparseable table border value counts as 1, and cells get an inset border only when
        // their table's value parses to more than zero.
        if ((v = e.getAttribute(13)) != null) b.append("border:").append(num(v, 1)).append("px outset;");
        if ((v = e.getAttribute(15)) != null) b.append("border-spacing:").append(len(v)).append(';');
      }
      if (tag == 81 || tag == 84) {
        DElement table = ancestor(e, 79);
        if (table != null) {
          if ((v = table.getAttribute(14)) != null) b.append("padding:").append(len(v)).append(';');
          if ((v = table.getAttribute(13)) != null && num(v, 1) > 0)
            b.append("border:1px inset;");
        }
        if (e.getAttribute(67) != null) b.append("white-space:nowrap;");
      }
      if ((tag == 81 || tag == 84 || tag == 87 || tag == 80 || tag == 85 || tag == 83 || tag == 20
          || tag == 21) && (v = e.getAttribute(113)) != null)
        b.append("vertical-align:").append(v).append(';');
      if (tag == 14 && (v = e.getAttribute(23)) != null)
        b.append("clear:").append(CharKit.toLowerCase(v.trim()).equals("all") ? "both" : v).append(';');
      if ((tag == 61 || tag == 90 || tag == 53) && (v = e.getAttribute(111)) != null) {
        String t = v.trim();
        // The single-letter types are case-sensitive (a versus A, i versus I); any other value is
        // lowercased and used as a keyword.
        String ls = t.equals("1") ? "decimal" : t.equals("a") ? "lower-alpha" : t.equals("A") ? "upper-alpha"
            : t.equals("i") ? "lower-roman" : t.equals("I") ? "upper-roman" : CharKit.toLowerCase(t);
        b.append("list-style-type:").append(ls).append(';');
      }
      // The counter starts one below the attribute value, e.g. 3 resets list-item to 2, so the
      // first increment yields 3.
      if (tag == 61 && (v = e.getAttribute(104)) != null)
        b.append("counter-reset:list-item ").append(CSSUtil.parseInt(v) - 1).append(';');
    } catch (NumberFormatException ex) {
      // a malformed number drops the remaining attributes
    }
    // Null means the element has no presentational hints, and compute then skips that step.
    if (b.length() == 0) return null;
    DStyleDeclaration d = new DStyleDeclaration(null, null);
    CSSBuilder.parseDeclarations(b.toString(), d);
    return d.getDecls();
  }

  /** An HTML colour attribute as CSS (bare hex digits get their '#'). */
  private static String color(String v) {
    v = v.trim();
    // Only a six-character value that is not a colour name but parses as a colour gets the '#';
    // e.g. ff0000, if parseColor accepts it, becomes #ff0000, while red is returned unchanged.
    if (v.length() == 6 && CSSUtil.getNamedColor(v) == null && CSSUtil.parseColor(v) != null) return "#" + v;
    return v;
  }
}
