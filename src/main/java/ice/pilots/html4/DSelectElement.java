/*
 * Models the HTML select control. Its options are not stored but found by a depth-first walk of
 * the subtree (optionAfter), so counting, indexing and lookups all rewalk from the first option.
 * Selection lives in each option's selected state; every setter changes those states and then
 * calls selectionChanged, which tells the painter only when it is a SelectPainter. Scripts reach
 * the same methods through getDynamicValue, setDynamicValue and execDynamicMethod, and form reset
 * and submission go through reset and recordData.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLSelectElement;

/**
 * The select element. Its options are the option elements inside it (also inside optgroups), in
 * document order. A single select without a selected option shows and submits its first one.
 */
public class DSelectElement extends FormTypeElement implements HTMLSelectElement {

  /** The toolkit control showing a select. */
  public interface SelectPainter extends ObjectPainter {
    void onOptionSelectionChange();
    void onOptionAttrChange(DOptionElement option, DAttr attr);
  }

  /**
   * Collection returned by getOptions; stays null until first asked for, then is reused.
   */
  private DNodeList options;

  protected DSelectElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  /** The next option after node inside this select, in document order. */
  private DOptionElement optionAfter(DNode n) {
    // Walks in document order, descending into non-option children such as optgroups but never
    // into an option, so anything nested inside an option is passed over.
    while (n != null) {
      DNode c = n.getFirstDChild();
      if (c == null || n instanceof DOptionElement) {
        while (n != this && n.next == null) n = n.parent;
        if (n == this) return null;
        c = n.next;
      }
      n = c;
      if (n instanceof DOptionElement) return (DOptionElement) n;
    }
    return null;
  }

  public DOptionElement firstDOption() {
    return optionAfter(this);
  }

  public DOptionElement nextDOption(DOptionElement opt) {
    return optionAfter(opt);
  }

  public HTMLCollection getOptions() {
    if (options == null) options = new DNodeList(this, "option");
    return options;
  }

  public int getLength() {
    int n = 0;
    for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) n++;
    return n;
  }

  public Node item(int index) {
    DOptionElement o = firstDOption();
    // A negative index skips the loop and leaves index non-zero, and an index past the end leaves
    // o null, so both return null.
    for (; o != null && index > 0; index--) o = nextDOption(o);
    return index == 0 ? o : null;
  }

  /** -1 when the option is not one of this select's. */
  public int getOptionIndex(DOptionElement opt) {
    int i = 0;
    for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++) {
      if (o == opt) return i;
    }
    return -1;
  }

  public String getType() {
    return getMultiple() ? "select-multiple" : "select-one";
  }

  private boolean showsFirstByDefault() {
    // Reads the same size attribute as getSize but with a default of 1, so an absent size counts
    // as 1; a size of 2 or more, or a multiple select, turns the fallback off.
    return !getMultiple() && getIntAttr(100, 1) <= 1;
  }

  /** The first selected option, -1 if none. */
  public int getSelectedIndex() {
    int i = 0;
    for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++) {
      if (o.getSelected()) return i;
    }
    // After the loop i is the option count, so i > 0 means there are options: three unselected
    // options in a single select of size 1 give 0, with size 4 they give -1.
    return (i > 0 && showsFirstByDefault()) ? 0 : -1;
  }

  /** Selects that option alone (-1 clears the selection). */
  public void setSelectedIndex(int index) {
    int i = 0;
    for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++) {
      // Every option is written, so any index outside 0..length-1, including -1, leaves all of
      // them unselected.
      o.setSelectedState(i == index);
    }
    selectionChanged();
  }

  /** A user choice: exclusive in a single select, a toggle in a multiple one; sends change. */
  public void setSelectedIndexByUser(int index) {
    DOptionElement o = (DOptionElement) item(index);
    // An out-of-range index does nothing and sends no change event.
    if (o == null) return;
    if (getMultiple()) setOptionSelected(o, !o.getSelected(), false);
    else setOptionSelected(o, true, true);
    dispatchChange();
  }

  void setOptionSelected(DOptionElement opt, boolean on, boolean exclusive) {
    // Other options are cleared only when turning one on exclusively; turning off, or turning on
    // without exclusive, leaves the rest as they are.
    if (on && exclusive) {
      for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) {
        if (o != opt) o.setSelectedState(false);
      }
    }
    opt.setSelectedState(on);
    selectionChanged();
  }

  private void selectionChanged() {
    ObjectPainter p = painter();
    if (p instanceof SelectPainter) ((SelectPainter) p).onOptionSelectionChange();
  }

  void optionChanged(DOptionElement opt, DAttr attr) {
    ObjectPainter p = painter();
    if (p instanceof SelectPainter) ((SelectPainter) p).onOptionAttrChange(opt, attr);
  }

  public void dispatchChange() {
    fireChange();
  }

  public String getValue() {
    // With nothing selected and no fallback, getSelectedIndex is -1, item(-1) is null, and the
    // value is null.
    DOptionElement o = (DOptionElement) item(getSelectedIndex());
    return o != null ? o.getValue() : null;
  }

  /** Selects the first option with that value. */
  public void setValue(String value) {
    int i = 0;
    for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++) {
      // Only the first matching option is selected and setSelectedIndex clears all others; with no
      // match the selection is left unchanged.
      if (o.getValue().equals(value)) {
        setSelectedIndex(i);
        return;
      }
    }
  }

  public boolean getDisabled() { return getBoolAttr(38); }
  public void setDisabled(boolean v) { setBoolAttr(38, v); }
  public boolean getMultiple() { return getBoolAttr(62); }
  public void setMultiple(boolean v) { setBoolAttr(62, v); }
  public int getSize() { return getIntAttr(100, 0); }
  public void setSize(int v) { setIntAttr(100, v); }
  public int getTabIndex() { return getIntAttr(107, 0); }
  public void setTabIndex(int v) { setIntAttr(107, v); }

  /** Inserts the option before another one of this select, or at the end. */
  public void add(HTMLElement element, HTMLElement before) {
    // Inserts into before's own parent, so the new option can land inside an optgroup.
    if (before == null) appendChild(element);
    else ((DNode) before).parent.insertBefore(element, before);
  }

  public void remove(int index) {
    Node o = item(index);
    // Removes the option from its actual parent, which may be an optgroup rather than the select.
    if (o != null) o.getParentNode().removeChild(o);
  }

  public void blur() { viewCall(CALL_BLUR); }
  public void focus() { viewCall(CALL_FOCUS); }

  /** Back to the selected attributes of the options. */
  void reset() {
    for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) o.resetState();
    selectionChanged();
  }

  void recordData(FormSubmitData fsd) {
    if (getDisabled()) return;
    String name = getName();
    // first includes the single-select fallback, so a single select with no selected option still
    // submits its first option; in a multiple select every selected option is sent, and a disabled
    // option never is.
    int first = getSelectedIndex(), i = 0;
    for (DOptionElement o = firstDOption(); o != null; o = nextDOption(o), i++) {
      if ((i == first || (getMultiple() && o.getSelected())) && !o.getDisabled()) {
        fsd.appendData(name, o.getValue());
      }
    }
  }

  // ---------------------------------------------------------------- script

  /** select[i] is the i-th option. */
  public Object getSlot(int index, DynEnv env) {
    Node o = item(index);
    // Indices outside the options fall through to the superclass slot lookup.
    return o != null ? o : super.getSlot(index, env);
  }

  public Object getDynamicValue(String name, DynEnv env) {
    if ("value".equals(name)) return getValue();
    if ("selectedIndex".equals(name)) return env.wrapInt(getSelectedIndex());
    if ("length".equals(name)) return env.wrapInt(getLength());
    if ("options".equals(name)) return getOptions();
    if ("type".equals(name)) return getType();
    if ("disabled".equals(name)) return env.wrapBoolean(getDisabled());
    if ("multiple".equals(name)) return env.wrapBoolean(getMultiple());
    if ("form".equals(name)) return getDForm();
    if ("add".equals(name) || "remove".equals(name) || "focus".equals(name) || "blur".equals(name)) {
      // Returns a callable wrapper, so script calls come back through execDynamicMethod under the
      // same name.
      return env.wrapMethod(this, name);
    }
    return super.getDynamicValue(name, env);
  }

  public int setDynamicValue(String name, Object v, DynEnv env) {
    if ("value".equals(name)) setValue(env.toStr(v));
    else if ("selectedIndex".equals(name)) setSelectedIndex(env.toInt(v));
    else if ("disabled".equals(name)) setDisabled(env.toBoolean(v));
    else return super.setDynamicValue(name, v, env);
    return SETD_OK;
  }

  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    if ("add".equals(name)) {
      // The second argument is optional; without it the option is appended at the end.
      add((HTMLElement) env.toNative(args, 0), args.length > 1 ? (HTMLElement) env.toNative(args, 1) : null);
    } else if ("remove".equals(name)) remove(env.toInt(args, 0));
    else if ("focus".equals(name)) focus();
    else if ("blur".equals(name)) blur();
    else return super.execDynamicMethod(name, args, env);
    return env.wrapVoid();
  }
}
