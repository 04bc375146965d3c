package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLButtonElement;
import org.w3c.dom.html.HTMLInputElement;

/**
 * The input element (tag 47) and the button element (tag 15). Value and checked state start
 * from the attributes and follow the user or script from then on; reset goes back to them.
 * A button is laid out as content, not as a toolkit control.
 */
public class DInputElement extends FormTypeElement implements HTMLInputElement, HTMLButtonElement {

  private String value;
  /**
   * checked holds the live state only once checkedDirty is set; until then the checked attribute
   * decides.
   */
  private boolean checked, checkedDirty;
  /** Set while this button's click submits its form, so its name and value are sent. */
  private boolean activated;
  /**
   * Point of the last click on an image input, sent as name.x and name.y.
   */
  private int clickX, clickY;

  protected DInputElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  boolean isFormControl() {
    // A button element is not a form control here; an input always is.
    return tagId != 15;
  }

  /** The type in lower case; "text" for an input without one, "submit" for a button. */
  public String getType() {
    String t = getAttribute(111);
    // e.g. type="CheckBox" gives "checkbox".
    return t != null ? t.toLowerCase() : (tagId == 15 ? "submit" : "text");
  }

  private boolean isType(String t) {
    return t.equals(getType());
  }

  public String getDefaultValue() { return getAttribute(114); }
  public void setDefaultValue(String v) { setAttribute(114, v); }
  public boolean getDefaultChecked() { return getBoolAttr(19); }
  public void setDefaultChecked(boolean v) { setBoolAttr(19, v); }

  public String getValue() {
    // Until user or script sets it, or after setting null, the value follows the value attribute.
    return value != null ? value : getAttribute(114);
  }

  /** Tells the control unless the value is the one it already shows. */
  public void setValue(String v) {
    // Read before the write, so the painter is told only on a real change.
    String old = getValue();
    value = v;
    if (v == null ? old != null : !v.equals(old)) updatePainter();
  }

  public boolean getChecked() {
    return checkedDirty ? checked : getBoolAttr(19);
  }

  /** Checking a radio button unchecks the others of its group (same form and name). */
  public void setChecked(boolean on) {
    boolean old = getChecked();
    // Dirty even when the state is unchanged, so the checked attribute no longer decides it.
    checked = on;
    checkedDirty = true;
    // Only turning a radio on touches its group; unchecking leaves the others alone.
    if (on && isType("radio")) uncheckGroup();
    if (old != on) updatePainter();
  }

  private void uncheckGroup() {
    String name = getName();
    // A radio without a name has no group.
    if (name == null) return;
    DFormElement form = getDForm();
    // Without a form the whole document is searched, and only radios without a form match.
    DNode root = form != null ? (DNode) form : (DNode) doc;
    DNodeList l = new DNodeList(root, "input");
    for (int i = 0; i < l.getLength(); i++) {
      DInputElement r = (DInputElement) l.item(i);
      if (r != this && r.getChecked() && name.equals(r.getName()) && r.isType("radio")
          && r.getDForm() == form) {
        // Unchecking never recurses into the group, since uncheckGroup runs only when turning on.
        r.setChecked(false);
      }
    }
  }

  public boolean getDisabled() { return getBoolAttr(38); }
  public void setDisabled(boolean v) { setBoolAttr(38, v); }
  public boolean getReadOnly() { return getBoolAttr(89); }
  public void setReadOnly(boolean v) { setBoolAttr(89, v); }
  /** 0 when there is no limit. */
  public int getMaxLength() { return getIntAttr(59, 0); }
  public void setMaxLength(int v) { setIntAttr(59, v); }
  public String getAccept() { return getAttribute(3); }
  public void setAccept(String v) { setAttribute(3, v); }
  public String getAccessKey() { return getAttribute(4); }
  public void setAccessKey(String v) { setAttribute(4, v); }
  public String getAlign() { return getAttribute(6); }
  public void setAlign(String v) { setAttribute(6, v); }
  public String getAlt() { return getAttribute(8); }
  public void setAlt(String v) { setAttribute(8, v); }
  public String getSize() { return getAttribute(100); }
  public void setSize(String v) { setAttribute(100, v); }
  public String getSrc() { return getAttribute(102); }
  public void setSrc(String v) { setAttribute(102, v); }
  public int getTabIndex() { return getIntAttr(107, 0); }
  public void setTabIndex(int v) { setIntAttr(107, v); }
  public String getUseMap() { return getAttribute(112); }
  public void setUseMap(String v) { setAttribute(112, v); }

  public void blur() { viewCall(CALL_BLUR); }
  public void focus() { viewCall(CALL_FOCUS); }
  public void select() { viewCall(CALL_SELECT); }

  /**
   * Acts as a mouse click. A checkbox or radio shown by a control that does not itself listen
   * for DOM clicks is switched here, since its control is not the one clicked.
   */
  public void click() {
    if ((isType("checkbox") || isType("radio")) && painter() != null
        && !(painter() instanceof org.w3c.dom.events.EventListener)) {
      toggle();
    }
    viewCall(CALL_CLICK);
  }

  private void toggle() {
    // A checkbox flips; a radio only turns on, so clicking a checked radio changes nothing and
    // sends no change event.
    if (isType("checkbox")) setChecked(!getChecked());
    else if (!getChecked()) setChecked(true);
    else return;
    dispatchChange();
  }

  /**
   * Default action of a click at (x, y) in the element: submit (an image remembers the point),
   * reset, or switching a checkbox or radio that has no control of its own.
   */
  void mouseClick(int x, int y) {
    // A disabled control takes no default action.
    if (getDisabled()) return;
    String type = getType();
    DFormElement form = getDForm();
    if (type.equals("submit") || type.equals("image")) {
      // A submit or image outside a form does nothing.
      if (form == null) return;
      clickX = x;
      clickY = y;
      // Set only during the submit, so recordData sends this button's data and no other's; finally
      // clears it even when submit throws.
      activated = true;
      try {
        form.submit(true);
      } finally {
        activated = false;
      }
    } else if (type.equals("reset")) {
      if (form != null) form.reset();
    } else if ((type.equals("checkbox") || type.equals("radio")) && painter() == null) {
      toggle();
    }
  }

  public void dispatchChange() {
    fireChange();
  }

  void reset() {
    // Drops user state so value and checked read from the attributes again.
    value = null;
    checkedDirty = false;
    updatePainter();
  }

  void recordData(FormSubmitData fsd) {
    // Disabled controls send nothing.
    if (getDisabled()) return;
    String name = getName();
    String type = getType();
    if (type.equals("checkbox") || type.equals("radio")) {
      if (getChecked()) {
        String v = getValue();
        // A checked box or radio without a value sends "on".
        fsd.appendData(name, v != null ? v : "on");
      }
    } else if (type.equals("file")) {
      fsd.appendFileData(name, getValue() != null ? getValue() : "");
    } else if (type.equals("image")) {
      if (activated) {
        // e.g. name "go" clicked at 10,20 sends go.x=10 and go.y=20; without a name, x and y.
        String prefix = name != null ? name + "." : "";
        fsd.appendData(prefix + "x", Integer.toString(clickX));
        fsd.appendData(prefix + "y", Integer.toString(clickY));
      }
    } else if (type.equals("submit") || type.equals("button") || type.equals("reset")) {
      // Only the submit button that was clicked sends its pair; button and reset never do.
      if (activated && type.equals("submit")) fsd.appendData(name, getValue() != null ? getValue() : "");
    } else {
      // Every other type sends its value, empty when null.
      fsd.appendData(name, getValue() != null ? getValue() : "");
    }
  }

  // ---------------------------------------------------------------- script

  public Object getDynamicValue(String name, DynEnv env) {
    if ("value".equals(name)) return getValue();
    if ("checked".equals(name)) return env.wrapBoolean(getChecked());
    if ("defaultValue".equals(name)) return getDefaultValue();
    if ("defaultChecked".equals(name)) return env.wrapBoolean(getDefaultChecked());
    if ("type".equals(name)) return getType();
    if ("disabled".equals(name)) return env.wrapBoolean(getDisabled());
    if ("readOnly".equals(name)) return env.wrapBoolean(getReadOnly());
    if ("form".equals(name)) return getDForm();
    if ("click".equals(name) || "focus".equals(name) || "blur".equals(name) || "select".equals(name)) {
      // Read as properties these give a bound method, which execDynamicMethod runs.
      return env.wrapMethod(this, name);
    }
    return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object v, DynEnv env) {
    // Script writes use the same setters, so radio groups and the painter stay in step.
    if ("value".equals(name)) setValue(env.toStr(v));
    else if ("checked".equals(name)) setChecked(env.toBoolean(v));
    else if ("defaultValue".equals(name)) setDefaultValue(env.toStr(v));
    else if ("defaultChecked".equals(name)) setDefaultChecked(env.toBoolean(v));
    else if ("disabled".equals(name)) setDisabled(env.toBoolean(v));
    else if ("readOnly".equals(name)) setReadOnly(env.toBoolean(v));
    else return super.setDynamicValue(name, v, env);
    return SETD_OK;
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    if ("click".equals(name)) click();
    else if ("focus".equals(name)) focus();
    else if ("blur".equals(name)) blur();
    else if ("select".equals(name)) select();
    else return super.execDynamicMethod(name, args, env);
    return env.wrapVoid();
  }
}
