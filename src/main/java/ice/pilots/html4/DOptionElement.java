package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

/**
 * An option of a select. Its selection state starts from the selected attribute and follows
 * the user or script from then on; reset goes back to the attribute.
 */
public class DOptionElement extends DElement implements HTMLOptionElement {

  private boolean selected;
  /** Set once the state was changed after parsing; until then the attribute counts. */
  private boolean dirty;

  protected DOptionElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  /** The select this option belongs to (through an optgroup too), or null. */
  DSelectElement getSelect() {
    for (DNode n = parent; n != null; n = n.parent) {
      if (n instanceof DSelectElement) return (DSelectElement) n;
      // Any other element between the option and a select ends the search with null.
      if (n.tagId != 62) return null;
    }
    return null;
  }

  /** State change without notification, for the select. */
  void setSelectedState(boolean on) {
    selected = on;
    // Setting dirty makes getSelected stop reading the attribute.
    dirty = true;
  }

  void resetState() {
    // Only the flag is cleared, so getSelected reads the attribute again until the next state
    // change.
    dirty = false;
  }

  public boolean getSelected() {
    // Before any state change, this follows the same attribute as getDefaultSelected, so attribute
    // edits still show.
    return dirty ? selected : getBoolAttr(98);
  }

  /** In a single select, selecting one option clears the others. */
  public void setSelected(boolean on) {
    DSelectElement sel = getSelect();
    // Without a select, only this option's own state changes.
    if (sel != null) sel.setOptionSelected(this, on, !sel.getMultiple());
    else setSelectedState(on);
  }

  public HTMLFormElement getForm() {
    DSelectElement sel = getSelect();
    // Without a select, the form is looked up from the option itself.
    return sel != null ? sel.getForm() : DFormElement.parentForm(this);
  }

  public boolean getDefaultSelected() { return getBoolAttr(98); }
  public void setDefaultSelected(boolean v) { setBoolAttr(98, v); }

  /** The option's text with white space runs collapsed. */
  public String getText() {
    StringBuffer sb = new StringBuffer();
    // Trimming first leaves no leading or trailing space. Every char at or below space, control
    // chars included, counts as white space; "  a \n\t b " gives "a b".
    String t = getInnerText().trim();
    boolean space = false;
    for (int i = 0; i < t.length(); i++) {
      char c = t.charAt(i);
      if (c <= ' ') {
        if (!space) sb.append(' ');
        space = true;
      } else {
        sb.append(c);
        space = false;
      }
    }
    return sb.toString();
  }

  public String getTextOrEmptyString() {
    String t = getText();
    return t != null ? t : "";
  }

  /** Replaces the content with the text and tells the select's painter. */
  public void setText(String text) {
    while (first != null) removeDChild(first);
    appendDChild(doc.createDTextNode(text != null ? text : ""));
    DSelectElement sel = getSelect();
    if (sel != null) sel.optionChanged(this, null);
  }

  public int getIndex() {
    DSelectElement sel = getSelect();
    // An option outside any select reports index 0.
    return sel != null ? sel.getOptionIndex(this) : 0;
  }

  /** The index is read-only (DOM Level 2). */
  public void setIndex(int index) {
    throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NO_MODIFICATION_ALLOWED_ERR, "index");
  }

  public boolean getDisabled() { return getBoolAttr(38); }
  public void setDisabled(boolean v) { setBoolAttr(38, v); }

  /** The label attribute, else the text. */
  public String getLabel() {
    String l = getAttribute(52);
    // Only a missing label attribute falls back to the text; an empty one is returned as is.
    return l != null ? l : getTextOrEmptyString();
  }

  public void setLabel(String v) { setAttribute(52, v); }

  /** The value attribute, else the text. */
  public String getValue() {
    String v = getAttribute(114);
    // Only a missing value attribute falls back to the text; an empty one is returned as is.
    return v != null ? v : getText();
  }

  public void setValue(String v) { setAttribute(114, v); }

  protected void onDAttrValueChange(DAttr attr) {
    super.onDAttrValueChange(attr);
    DSelectElement sel = getSelect();
    // The select hears of the change after the element's own handling.
    if (sel != null) sel.optionChanged(this, attr);
  }

  // ---------------------------------------------------------------- script

  public Object getDynamicValue(String name, DynEnv env) {
    if ("selected".equals(name)) return env.wrapBoolean(getSelected());
    if ("defaultSelected".equals(name)) return env.wrapBoolean(getDefaultSelected());
    if ("text".equals(name)) return getText();
    if ("value".equals(name)) return getValue();
    if ("index".equals(name)) return env.wrapInt(getIndex());
    if ("form".equals(name)) return getForm();
    return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object v, DynEnv env) {
    if ("selected".equals(name)) setSelected(env.toBoolean(v));
    else if ("defaultSelected".equals(name)) setDefaultSelected(env.toBoolean(v));
    else if ("text".equals(name)) setText(env.toStr(v));
    else if ("value".equals(name)) setValue(env.toStr(v));
    else return super.setDynamicValue(name, v, env);
    // index and form are not handled here and go to the superclass.
    return SETD_OK;
  }
}
