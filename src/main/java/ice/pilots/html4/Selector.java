package ice.pilots.html4;

/**
 * A selector: simple selectors from left to right, each followed by its combinator
 * (' ' descendant, '>' child, '+' adjacent sibling; -1 on the last).
 */
class Selector {
  /**
   * The last part is the subject that is tested against the element itself.
   */
  final SimpleSelector[] parts;
  /**
   * The sum of the parts' specificities.
   */
  final int weight;
  /** The dynamic and generated-content pseudo bits (1 hover, 2 active, 4 focus, 8 before, 0x10 after) of all parts. */
  final byte pseudo;

  Selector(SimpleSelector[] parts) {
    this.parts = parts;
    int w = 0, p = 0;
    for (int i = 0; i < parts.length; i++) {
      w += parts[i].computeWeight();
      p |= parts[i].pseudo;
    }
    weight = w;
    pseudo = (byte) p;
  }

  SimpleSelector subject() {
    return parts[parts.length - 1];
  }

  boolean match(DElement e) {
    return match(e, parts.length - 1);
  }

  /**
   * Matching runs right to left. The combinator stored on part i-1 says where part i-1 must match
   * relative to e.
   */
  private boolean match(DElement e, int i) {
    if (!parts[i].match(e)) return false;
    if (i == 0) return true;
    int comb = parts[i - 1].combinator;
    if (comb == '+') {
      DNode n = e.prev;
      while (n != null && !(n instanceof DElement)) n = n.prev;
      return n != null && match((DElement) n, i - 1);
    }
    for (DNode n = e.getParentDNode(); n instanceof DElement; n = n.getParentDNode()) {
      if (match((DElement) n, i - 1)) return true;
      // A descendant combinator tries every ancestor, backtracking; a child combinator stops after
      // the parent.
      if (comb == '>') return false;
    }
    return false;
  }

  public String toString() {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < parts.length; i++) {
      b.append(parts[i].toString());
      if (parts[i].combinator == '>' || parts[i].combinator == '+') b.append(' ');
    }
    return b.toString();
  }
}
