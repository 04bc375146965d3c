/*
 * Keeps a textarea's current value apart from its child text: the value field stays null until
 * set, and while it is null getValue reads the text content instead. Setters call updatePainter
 * only when the text shown can change, and reset and form submission both go through getValue.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLTextAreaElement;

/**
 * The textarea element. Its default value is its text content; the value follows the user or
 * script once set, and reset goes back to the content.
 */
public class DTextAreaElement extends FormTypeElement implements HTMLTextAreaElement {

  /**
   * Null means no value has been set, so the child text serves as the value; any non-null string,
   * even an empty one, overrides it.
   */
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
    // The shown text follows the default only while no value is set; otherwise it is unchanged and
    // the painter is left alone.
    if (value == null) updatePainter();
  }

  public String getValue() {
    return value != null ? value : getDefaultValue();
  }

  /** Tells the control unless the value is the one it already shows. */
  public void setValue(String v) {
    // old is read before the assignment, so it reflects the default when value was null: with
    // default "abc", setValue("abc") stores the value but does not update the painter.
    String old = getValue();
    value = v;
    if (v == null ? old != null : !v.equals(old)) updatePainter();
  }

  public String getAccessKey() { return getAttribute(4); }
  public void setAccessKey(String v) { setAttribute(4, v); }
  /**
   * Without the attributes the control is 20 columns by 2 rows.
   */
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
    // Clearing value makes getValue return the child text again.
    value = null;
    updatePainter();
  }

  void recordData(FormSubmitData fsd) {
    // A disabled textarea sends nothing; otherwise the value is sent, even when empty.
    if (!getDisabled()) fsd.appendData(getName(), getValue());
  }

  // ---------------------------------------------------------------- script

  public Object getDynamicValue(String name, DynEnv env) {
    if ("value".equals(name)) return getValue();
    if ("defaultValue".equals(name)) return getDefaultValue();
    if ("type".equals(name)) return getType();
    if ("disabled".equals(name)) return env.wrapBoolean(getDisabled());
    if ("readOnly".equals(name)) return env.wrapBoolean(getReadOnly());
    if ("form".equals(name)) return getDForm();
    if ("focus".equals(name) || "blur".equals(name) || "select".equals(name)) return env.wrapMethod(this, name);
    return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object v, DynEnv env) {
    if ("value".equals(name)) setValue(env.toStr(v));
    else if ("defaultValue".equals(name)) setDefaultValue(env.toStr(v));
    else if ("disabled".equals(name)) setDisabled(env.toBoolean(v));
    else if ("readOnly".equals(name)) setReadOnly(env.toBoolean(v));
    else return super.setDynamicValue(name, v, env);
    return SETD_OK;
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    if ("focus".equals(name)) focus();
    else if ("blur".equals(name)) blur();
    else if ("select".equals(name)) select();
    else return super.execDynamicMethod(name, args, env);
    return env.wrapVoid();
  }
}
