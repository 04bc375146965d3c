/*
 * Parses CSS text into the rule lists of a DStyleSheet. build reads a whole Reader and parseRules
 * takes a string; both strip comments, then walk the text held in s with the cursor pos.
 * parseRuleList sends each at-rule to parseAtRule and turns each selector group and body into
 * style rules. @media recurses into a nested rule list, and @import reads the child sheet with a
 * fresh CSSBuilder. sheet, base, s and pos hold the state of one parse, so an instance parses one
 * text at a time. parseSelectors takes its namespace from the sheet of the latest parse.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;
import ice.util.encoding.CharIO;

import java.io.IOException;
import java.io.Reader;
import java.net.URL;
import java.util.Vector;

import org.w3c.dom.css.CSSRule;

/**
 * The CSS parser: style sheets (with @import, @media and @charset), rule texts for insertRule,
 * and declaration blocks for style attributes.
 */
class CSSBuilder {
  private static final int MAX_IMPORT_DEPTH = 8;

  /**
   * Resolves tag and attribute names to ids for selectors; nested builders for imports share it.
   */
  private final Names names;
  private DStyleSheet sheet;
  private URL base;
  /**
   * Text of the current parse with comments removed; pos is the read cursor into it.
   */
  private String s;
  private int pos;

  CSSBuilder(Names names) {
    this.names = names;
  }

  /** Parses the whole sheet from r into sheet's rules; relative URLs resolve against base. */
  void build(DStyleSheet sheet, Reader r, URL base) throws IOException {
    StringBuffer b = new StringBuffer();
    char[] buf = new char[4096];
    // Appends chunks until read returns 0 or -1, so the whole stream is in memory before parsing
    // starts.
    for (int n; (n = r.read(buf)) > 0; ) b.append(buf, 0, n);
    this.base = base;
    parseInto(sheet, b.toString(), sheet.rules, null);
  }

  /** Parses rule text (for insertRule) into a new chain of rules of sheet under parentRule. */
  DCSSRule parseRules(DStyleSheet sheet, String text, DCSSRule parentRule) {
    // A temporary list carries the sheet and parent rule so the parsed rules are created under
    // them; the caller receives tmp.first.
    DRuleList tmp = new DRuleList();
    tmp.sheet = sheet;
    tmp.parentRule = parentRule;
    if (sheet != null && sheet.getHref() != null) {
      try {
        // A malformed href throws MalformedURLException, an IOException, and base then keeps its
        // previous value.
        base = new URL(sheet.getHref());
      } catch (IOException e) {
      }
    }
    parseInto(sheet, text, tmp, parentRule);
    return tmp.first;
  }

  private void parseInto(DStyleSheet sheet, String text, DRuleList list, DCSSRule parentRule) {
    // Resets all per-parse state; the top level is parsed with nested false, so a stray '}' there
    // is skipped rather than ending the parse.
    this.sheet = sheet;
    s = stripComments(text);
    pos = 0;
    parseRuleList(list, parentRule, false);
  }

  private static String stripComments(String t) {
    StringBuffer b = new StringBuffer(t.length());
    int n = t.length();
    for (int i = 0; i < n; i++) {
      char c = t.charAt(i);
      if (c == '/' && i + 1 < n && t.charAt(i + 1) == '*') {
        int e = t.indexOf("*/", i + 2);
        i = e < 0 ? n : e + 1;
        b.append(' ');
      } else if (c == '"' || c == '\'') {
        int e = t.indexOf(c, i + 1);
        if (e < 0) e = n - 1;
        b.append(t, i, e + 1);
        i = e;
      } else b.append(c);
    }
    return b.toString();
  }

  /**
   * Skips control characters and spaces, plus the HTML comment markers "<!--" and "-->" that can
   * wrap a style element's content.
   */
  private void skipBlanks() {
    while (pos < s.length()) {
      char c = s.charAt(pos);
      if (c <= ' ') pos++;
      else if (s.startsWith("<!--", pos)) pos += 4;
      else if (s.startsWith("-->", pos)) pos += 3;
      else break;
    }
  }

  /** The index of the first stop character at nesting depth 0 from pos, or the end. */
  private int scanTo(String stops) {
    // Quoted strings are jumped over whole, and () and [] raise the depth. A ';' inside url(a;b)
    // or [title="x;y"] therefore does not stop the scan; braces are not counted.
    int depth = 0;
    for (int i = pos; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '"' || c == '\'') {
        int e = s.indexOf(c, i + 1);
        i = e < 0 ? s.length() - 1 : e;
      } else if (c == '(' || c == '[') depth++;
      else if (c == ')' || c == ']') depth--;
      else if (depth <= 0 && stops.indexOf(c) >= 0) return i;
    }
    return s.length();
  }

  /** Skips a {...} block starting at pos (which is at '{'). */
  private void skipBlock() {
    // Counts { and } nesting and leaves pos just past the brace that brings the depth back to 0.
    // Quoted text is skipped, and an unterminated block leaves pos at the end.
    int depth = 0;
    for (; pos < s.length(); pos++) {
      char c = s.charAt(pos);
      if (c == '{') depth++;
      else if (c == '}' && --depth == 0) { pos++; return; }
      else if (c == '"' || c == '\'') {
        int e = s.indexOf(c, pos + 1);
        pos = e < 0 ? s.length() : e;
      }
    }
  }

  private void parseRuleList(DRuleList list, DCSSRule parentRule, boolean nested) {
    while (true) {
      skipBlanks();
      if (pos >= s.length()) return;
      char c = s.charAt(pos);
      if (c == '}') {
        pos++;
        if (nested) return;
        continue;
      }
      if (c == '@') {
        parseAtRule(list, parentRule);
        continue;
      }
      int brace = scanTo("{;}");
      // Text that reaches ';' or '}' before any '{', or runs off the end, is dropped through that
      // character. For example, "foo; p{...}" loses "foo;" and then parses p.
      if (brace >= s.length() || s.charAt(brace) != '{') {   // garbage: drop it
        pos = brace + 1;
        continue;
      }
      String selText = s.substring(pos, brace).trim();
      pos = brace + 1;
      // The body ends at the first '}' outside parentheses, because braces in a body are not
      // nested. With no '}', the body is the rest of the text and pos moves past the end, which
      // ends the loop.
      int end = scanTo("}");
      String body = s.substring(pos, Math.min(end, s.length()));
      pos = end + 1;
      Vector sels = parseSelectors(selText);
      // A group with any invalid selector drops the whole rule, body included.
      if (sels == null) continue;
      DStyleDeclaration decl = null;
      // Creates one style rule per selector, all sharing one declaration that is parsed once and
      // owned by the first rule. "h1, h2 {color:red}" gives two rules with the same declaration.
      for (int i = 0; i < sels.size(); i++) {
        DCSSRule rule = new DCSSRule(CSSRule.STYLE_RULE, sheet, parentRule);
        if (decl == null) {
          decl = new DStyleDeclaration(rule, null);
          parseDeclarations(body, decl);
        }
        rule.setStyleRule((Selector) sels.elementAt(i), decl);
        list.append(rule);
      }
    }
  }

  private void parseAtRule(DRuleList list, DCSSRule parentRule) {
    // The keyword is the run of letters, digits and '-' after '@', lowercased. The prelude runs up
    // to the first '{' or ';' outside brackets.
    int start = pos + 1;
    int i = start;
    while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '-')) i++;
    String kw = CharKit.toLowerCase(s.substring(start, i));
    pos = i;
    int stop = scanTo("{;");
    String prelude = s.substring(pos, Math.min(stop, s.length())).trim();
    // For the block form, only @media is kept: its body is parsed as a nested list, which consumes
    // the closing '}'. Every other block is skipped whole.
    if (stop < s.length() && s.charAt(stop) == '{') {
      pos = stop;
      if (kw.equals("media")) {
        pos = stop + 1;
        DCSSRule rule = new DCSSRule(CSSRule.MEDIA_RULE, sheet, parentRule);
        rule.mediaList.setMediaText(prelude);
        rule.ruleList.sheet = sheet;
        rule.ruleList.parentRule = rule;
        parseRuleList(rule.ruleList, rule, true);
        list.append(rule);
      } else
        skipBlock();   // @page, @font-face and unknown blocks
      return;
    }
    // For the statement form, pos moves past the ';', or past the end when there is none.
    pos = stop + 1;
    if (kw.equals("charset")) {
      DCSSRule rule = new DCSSRule(CSSRule.CHARSET_RULE, sheet, parentRule);
      rule.setEncoding(unquote(prelude));
      list.append(rule);
    } else if (kw.equals("import")) {
      // The first prelude token must be a url() or a quoted string, otherwise the @import is
      // ignored.
      Vector t = CSSLookup.tokens(prelude);
      if (t.isEmpty()) return;
      CSSDecl u = CSSLookup.parseToken((String) t.elementAt(0));
      if (u == null || (u.type != CSSDecl.T_URL && u.type != CSSDecl.T_STRING)) return;
      String href = (String) u.val;
      DCSSRule rule = new DCSSRule(CSSRule.IMPORT_RULE, sheet, parentRule);
      // The media text is whatever follows the first token. For `url(a.css) screen, print` it is
      // "screen, print".
      rule.mediaList.setMediaText(prelude.substring(prelude.indexOf((String) t.elementAt(0))
          + ((String) t.elementAt(0)).length()).trim());
      // The child sheet is parented to this sheet and to the import rule.
      DStyleSheet child = new DStyleSheet(sheet.nsId, null, sheet, rule);
      int depth = 0;
      for (DStyleSheet p = sheet; p != null; p = p.parentSheet) depth++;
      try {
        // A relative href with no base throws MalformedURLException; it is caught and the child
        // then gets no href.
        URL url = base != null ? new URL(base, href) : new URL(href);
        child.setHref(url.toExternalForm());
        if (depth <= MAX_IMPORT_DEPTH) {
          Reader r = CharIO.createURLReader(url);
          try {
            // A new builder is used so the nested parse does not overwrite this builder's s, pos,
            // sheet and base.
            new CSSBuilder(names).build(child, r, url);
          } finally {
            r.close();
          }
        }
      } catch (IOException e) {
        // an unreadable sheet imports nothing
      }
      // The import rule is appended even when the fetch failed or the depth limit stopped it.
      rule.setImportRule(child, href);
      list.append(rule);
    }
  }

  /**
   * When the trimmed text starts with a quote, it drops the first and the last character; it does
   * not check that they match.
   */
  private static String unquote(String t) {
    t = t.trim();
    if (t.length() > 1 && (t.charAt(0) == '"' || t.charAt(0) == '\'')) return t.substring(1, t.length() - 1);
    return t;
  }

  /** Adds each "name: value" of a declaration block to decl. */
  static void parseDeclarations(String body, DStyleDeclaration decl) {
    int n = body.length();
    int i = 0;
    while (i < n) {
      int depth = 0, j = i;
      for (; j < n; j++) {
        char c = body.charAt(j);
        if (c == '"' || c == '\'') {
          int e = body.indexOf(c, j + 1);
          j = e < 0 ? n - 1 : e;
        } else if (c == '(') depth++;
        else if (c == ')') depth--;
        else if (c == ';' && depth <= 0) break;
      }
      // The colon search can land past this piece, so colon < j confirms it belongs to the piece.
      int colon = body.indexOf(':', i);
      if (colon > i && colon < j) {
        String name = body.substring(i, colon).trim();
        String value = body.substring(colon + 1, j).trim();
        String prio = "";
        int bang = value.lastIndexOf('!');
        if (bang >= 0 && CharKit.toLowerCase(value.substring(bang + 1).trim()).equals("important")) {
          prio = "important";
          value = value.substring(0, bang).trim();
        }
        if (name.length() > 0 && value.length() > 0) decl.addProperty(name, value, prio);
      }
      i = j + 1;
    }
  }

  //------------------------------------------------------------------ selectors

  /** The selectors of a comma-separated group, or null if any of them is invalid. */
  Vector parseSelectors(String text) {
    Vector v = new Vector();
    int ns = sheet != null ? sheet.nsId : Names.NS_HTML;
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || (text.charAt(i) == ',' && outsideBrackets(text, i))) {
        Selector sel = parseSelector(text.substring(start, i).trim(), ns);
        if (sel == null) return null;
        v.addElement(sel);
        start = i + 1;
      }
    }
    return v;
  }

  /**
   * A comma is outside brackets when the last ']' before it is no earlier than the last '['; with
   * neither present, both are -1.
   */
  private static boolean outsideBrackets(String t, int i) {
    return t.lastIndexOf('[', i) <= t.lastIndexOf(']', i);
  }

  /**
   * Builds one SimpleSelector per compound. Whitespace, '>' and '+' end a compound and set its
   * combinator. "div > p.x" yields [div with '>', p with class x]. Any character that is not
   * understood makes the whole selector invalid.
   */
  private Selector parseSelector(String t, int ns) {
    if (t.length() == 0) return null;
    Vector parts = new Vector();
    int i = 0, n = t.length();
    SimpleSelector cur = null;
    while (i < n) {
      char c = t.charAt(i);
      if (c <= ' ' || c == '>' || c == '+') {
        int comb = ' ';
        // A run of blanks and combinators collapses to the last non-blank character, or ' '
        // (descendant) if it is only blanks. A leading or trailing combinator is invalid.
        while (i < n && (t.charAt(i) <= ' ' || t.charAt(i) == '>' || t.charAt(i) == '+')) {
          if (t.charAt(i) != ' ' && t.charAt(i) > ' ') comb = t.charAt(i);
          i++;
        }
        if (cur == null || i >= n) return null;
        cur.combinator = comb;
        cur = null;
        continue;
      }
      if (cur == null) {
        // A compound with no type name, or with '*', gets tag 0. If c is '.', '#', ':' or '[', i
        // is not advanced, and the next pass reads it on the new compound.
        int tag = 0;
        if (c == '*') i++;
        else if (isNameChar(c)) {
          int e = nameEnd(t, i);
          String name = t.substring(i, e);
          // HTML names are lowercased before lookup; names in other namespaces are case-sensitive.
          tag = names.getTagId(ns, ns == Names.NS_HTML ? CharKit.toLowerCase(name) : name);
          // Any negative id from the lookup is stored as -1.
          if (tag < 0) tag = -1;   // unknown element: never matches
          i = e;
        }
        cur = new SimpleSelector(tag);
        parts.addElement(cur);
        continue;
      }
      if (c == '#' || c == '.') {
        int e = nameEnd(t, i + 1);
        if (e == i + 1) return null;
        String name = t.substring(i + 1, e);
        if (c == '#') cur.setIDSelector(name);
        else cur.addAttributeSelector(new AttributeSelector(21, "class", AttributeSelector.CLASS, name));
        i = e;
      } else if (c == ':') {
        i++;
        // "::" is accepted the same way as ":".
        if (i < n && t.charAt(i) == ':') i++;
        int e = nameEnd(t, i);
        if (e == i) return null;
        cur.addPseudoSelector(t.substring(i, e));
        i = e;
        // A functional pseudo-class such as ":nth-child(2)" adds "nth-child" and then
        // "-unsupported", and skips its arguments.
        if (i < n && t.charAt(i) == '(') {   // functional pseudo-classes are not supported
          int close = t.indexOf(')', i);
          i = close < 0 ? n : close + 1;
          cur.addPseudoSelector("-unsupported");
        }
      } else if (c == '[') {
        // The first ']' closes the attribute, so a quoted value that contains ']' is cut there.
        int close = t.indexOf(']', i);
        if (close < 0) return null;
        AttributeSelector a = parseAttr(t.substring(i + 1, close).trim(), ns);
        if (a == null) return null;
        cur.addAttributeSelector(a);
        i = close + 1;
      } else
        return null;
    }
    if (parts.isEmpty()) return null;
    SimpleSelector[] arr = new SimpleSelector[parts.size()];
    parts.copyInto(arr);
    return new Selector(arr);
  }

  /**
   * Handles the forms [a], [a=v], [a~=v] and [a|=v]. "[lang|=en]" gives DASH with "en", and quotes
   * around the value are removed. Any other operator, such as ^=, makes the selector invalid.
   */
  private AttributeSelector parseAttr(String a, int ns) {
    int e = nameEnd(a, 0);
    if (e == 0) return null;
    String name = a.substring(0, e);
    int id = names.getAttrId(ns, ns == Names.NS_HTML ? CharKit.toLowerCase(name) : name);
    String rest = a.substring(e).trim();
    if (rest.length() == 0) return new AttributeSelector(id, name, AttributeSelector.EXISTS, null);
    int op;
    if (rest.startsWith("=")) { op = AttributeSelector.EQUALS; rest = rest.substring(1); }
    else if (rest.startsWith("~=")) { op = AttributeSelector.INCLUDES; rest = rest.substring(2); }
    else if (rest.startsWith("|=")) { op = AttributeSelector.DASH; rest = rest.substring(2); }
    else return null;
    return new AttributeSelector(id, name, op, unquote(rest));
  }

  private static boolean isNameChar(char c) {
    // The backslash is let through, so escapes stay in the name as written.
    return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '\\' || c > 127;
  }

  private static int nameEnd(String t, int i) {
    while (i < t.length() && isNameChar(t.charAt(i))) i++;
    return i;
  }
}
