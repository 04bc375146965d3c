/*
 * Holds one CSS style sheet: its rule list, media list, title, href and disabled flag, plus links
 * to the node, parent sheet or rule that owns it. Rule insertion and deletion are handed to the
 * DRuleList, which points back at this sheet so rules parsed into it know their sheet. mutate
 * counts each change here and passes it on to the owner document, or up to the parent sheet when
 * there is no owning document.
 */
package ice.pilots.html4;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

/**
 * A CSS style sheet: its rules, media, title and origin.
 */
public class DStyleSheet implements CSSStyleSheet {
  /** The namespace id used to resolve selector element and attribute names. */
  final int nsId;
  final DNode ownerNode;
  final DStyleSheet parentSheet;
  final DCSSRule ownerRule;
  final DRuleList rules = new DRuleList();
  private final DMediaList media = new DMediaList();
  private String href, title;
  private boolean disabled;
  /**
   * Raised by mutate for changes to this sheet and, through parentSheet, for changes to sheets
   * beneath it.
   */
  int mutation;

  DStyleSheet(int nsId, DNode ownerNode, DStyleSheet parentSheet, DCSSRule ownerRule) {
    this.nsId = nsId;
    this.ownerNode = ownerNode;
    this.parentSheet = parentSheet;
    this.ownerRule = ownerRule;
    // The rule list needs its sheet so insertRule can hand it to the parser.
    rules.sheet = this;
  }

  /** A rule changed: count it here and in the owner document, so the layout is rebuilt. */
  void mutate() {
    mutation++;
    // The owner node's document is bumped when there is one; otherwise the change goes to the
    // parent sheet, which makes the same choice in turn.
    if (ownerNode != null && ownerNode.doc != null) ownerNode.doc.mutation++;
    else if (parentSheet != null) parentSheet.mutate();
  }

  void setTitle(String title) {
    this.title = title;
  }

  void setHref(String href) {
    this.href = href;
  }

  public String getType() {
    return "text/css";
  }

  public boolean getDisabled() {
    return disabled;
  }

  public void setDisabled(boolean disabled) {
    // Only a real change of the flag counts as a mutation; setting the same value again does
    // nothing.
    if (this.disabled != disabled) {
      this.disabled = disabled;
      mutate();
    }
  }

  public Node getOwnerNode() {
    return ownerNode;
  }

  public StyleSheet getParentStyleSheet() {
    return parentSheet;
  }

  public String getHref() {
    return href;
  }

  public String getTitle() {
    return title;
  }

  public MediaList getMedia() {
    return media;
  }

  DMediaList getDMedia() {
    return media;
  }

  public CSSRule getOwnerRule() {
    return ownerRule;
  }

  public CSSRuleList getCssRules() {
    return rules;
  }

  public int insertRule(String rule, int index) throws DOMException {
    return rules.insertRule(rule, index);
  }

  public void deleteRule(int index) throws DOMException {
    rules.deleteRule(index);
  }
}
