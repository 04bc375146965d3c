/*
 * Keeps the rules of a style sheet or @media rule as a singly linked chain through each rule's
 * _next field, with first and last marking its ends. getLength and item walk the chain from first,
 * so their cost grows with the position. insertRule parses text into a chain and splices it in,
 * and deleteRule unlinks one rule; both then call mutate on the affected rule.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;

/**
 * The rules of a style sheet or @media rule, chained through DCSSRule._next.
 */
class DRuleList implements CSSRuleList {
  DCSSRule first, last;
  DStyleSheet sheet;      // owner sheet, for insertRule
  DCSSRule parentRule;    // the @media rule holding this list, or null

  DRuleList() {
  }

  /**
   * Clears r's own link first, so a rule that was linked elsewhere brings none of its old
   * successors along; on an empty list (last null) r becomes both first and last.
   */
  void append(DCSSRule r) {
    r._next = null;
    if (last == null) first = r;
    else last._next = r;
    last = r;
  }

  public int getLength() {
    int n = 0;
    for (DCSSRule r = first; r != null; r = r._next) n++;
    return n;
  }

  public CSSRule item(int index) {
    // A negative index starts the walk from null, so item returns null; an index at or past the
    // length runs off the end and also gives null.
    DCSSRule r = index < 0 ? null : first;
    for (int i = 0; r != null && i < index; i++) r = r._next;
    return r;
  }

  String getCssText() {
    StringBuffer b = new StringBuffer();
    for (DCSSRule r = first; r != null; r = r._next) {
      String t = r.getCssText();
      if (t != null) b.append(t);
    }
    return b.toString();
  }

  int insertRule(String rule, int index) throws DOMException {
    // index may equal the length, which appends: for a list of 3 rules, 0 to 3 are accepted and 4
    // throws.
    if (index < 0 || index > getLength()) throw new DOMException(DOMException.INDEX_SIZE_ERR, "index");
    DCSSRule chain = new CSSBuilder(Names.instance).parseRules(sheet, rule, parentRule);
    if (chain == null) throw new DOMException(DOMException.SYNTAX_ERR, rule);
    DCSSRule end = chain;
    while (end._next != null) end = end._next;
    if (index == 0) {
      end._next = first;
      first = chain;
    } else {
      DCSSRule p = (DCSSRule) item(index - 1);
      end._next = p._next;
      p._next = chain;
    }
    // When the spliced chain ends the list, last must move to its tail, or a later append would
    // link after the wrong rule.
    if (end._next == null) last = end;
    chain.mutate();
    return index;
  }

  void deleteRule(int index) throws DOMException {
    DCSSRule r = (DCSSRule) item(index);
    if (r == null) throw new DOMException(DOMException.INDEX_SIZE_ERR, "index");
    if (r == first) first = r._next;
    else ((DCSSRule) item(index - 1))._next = r._next;
    // When the deleted rule was last, last moves to the rule before it, or to null when index 0
    // was the only rule.
    if (r == last) last = index == 0 ? null : (DCSSRule) item(index - 1);
    r.mutate();
  }
}
