package ice.pilots.html4;

import org.w3c.dom.html.HTMLTextAreaElement;

/**
 * The textarea element. Its default value is its text content; the value follows the user or
 * script once set, and reset goes back to the content.
 */
public class DTextAreaElement extends FormTypeElement implements HTMLTextAreaElement {

  private String value;

  protected DTextAreaElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  public String getDefaultValue() {
    return getInnerText();
  }

  public void setDefaultValue(String v) {
    while (first != null) removeDChild(first);
    appendDChild(doc.createDTextNode(v != null ? v : "", true));
    if (value == null) updatePainter();
  }

  public String getValue() {
    return value != null ? value : getDefaultValue();
  }

  /** Tells the control unless the value is the one it already shows. */
  public void setValue(String v) {
    String old = getValue();
    value = v;
    if (v == null ? old != null : !v.equals(old)) updatePainter();
  }

  public String getAccessKey() { return getAttribute(4); }
  public void setAccessKey(String v) { setAttribute(4, v); }
  public int getCols() { return getIntAttr(28, 20); }
  public void setCols(int v) { setIntAttr(28, v); }
  public int getRows() { return getIntAttr(92, 2); }
  public void setRows(int v) { setIntAttr(92, v); }
  public boolean getDisabled() { return getBoolAttr(38); }
  public void setDisabled(boolean v) { setBoolAttr(38, v); }
  public boolean getReadOnly() { return getBoolAttr(89); }
  public void setReadOnly(boolean v) { setBoolAttr(89, v); }
  public int getTabIndex() { return getIntAttr(107, 0); }
  public void setTabIndex(int v) { setIntAttr(107, v); }

  public String getType() {
    return "textarea";
  }

  public void blur() { viewCall(CALL_BLUR); }
  public void focus() { viewCall(CALL_FOCUS); }
  public void select() { viewCall(CALL_SELECT); }

  public void dispatchChange() {
    fireChange();
  }

  void reset() {
    value = null;
    updatePainter();
  }

  void recordData(FormSubmitData fsd) {
    if (!getDisabled()) fsd.appendData(getName(), getValue());
  }
}
