/*
 * Holds the pointer, key and modifier data of a document input event and exposes it through the
 * DOM MouseEvent getters and to scripts by name. copyUIDataFrom carries this data over from
 * another event. initUIEvent and initMouseEvent fill it from script arguments. getDynamicValue and
 * setDynamicValue map script property names onto the same fields through an index table.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.awt.event.InputEvent;
import java.util.Hashtable;

import org.w3c.dom.events.EventTarget;
import org.w3c.dom.events.MouseEvent;
import org.w3c.dom.views.AbstractView;

/**
 * Mouse and key event of the document. posX/posY start as the position in the view and are set
 * to the position inside the hit box when the layout dispatches the event; clientX/clientY keep
 * the view position. Modifiers use the AWT InputEvent masks.
 */
public class DOMUIEvent extends DOMEvent implements MouseEvent {

  /** Click count. */
  int detail;
  private int clientX, clientY, screenX, screenY, scrollX, scrollY;
  private int modifiers;
  private short button;
  private int keyCode, charCode;
  private ObjectPainter objectPainter;
  private AbstractView view;

  public DOMUIEvent(int typeId) {
    super(typeId);
  }

  public DOMUIEvent(int typeId, DNode target) {
    super(typeId, target);
  }

  /**
   * Copies coordinates, scroll offsets, modifiers, button and painter; keyCode, charCode, detail
   * and view are not copied here.
   */
  protected void copyUIDataFrom(DOMEvent event) {
    super.copyUIDataFrom(event);
    if (event instanceof DOMUIEvent) {
      DOMUIEvent e = (DOMUIEvent) event;
      clientX = e.clientX;
      clientY = e.clientY;
      screenX = e.screenX;
      screenY = e.screenY;
      scrollX = e.scrollX;
      scrollY = e.scrollY;
      modifiers = e.modifiers;
      button = e.button;
      objectPainter = e.objectPainter;
    }
  }

  public int getPosX() { return posX; }
  public int getPosY() { return posY; }
  void setPosX(int x) { posX = x; }
  void setPosY(int y) { posY = y; }
  int getScrollX() { return scrollX; }
  int getScrollY() { return scrollY; }

  /** Position in the view and the view's scroll offset. */
  public void setClientCoords(int x, int y, int scrollX, int scrollY) {
    // posX/posY are reset to the view position here, so a later setPosX/setPosY for the hit box
    // must come after this call.
    posX = clientX = x;
    posY = clientY = y;
    this.scrollX = scrollX;
    this.scrollY = scrollY;
  }

  public void setScreenCoords(int x, int y) {
    screenX = x;
    screenY = y;
  }

  /** AWT InputEvent modifier masks. */
  public void setModifiers(int awtModifiers) { modifiers = awtModifiers; }
  /** 0 left, 1 middle, 2 right. */
  public void setButton(short b) { button = b; }
  /** An AWT virtual key code. */
  public void setKeyCode(int code) { keyCode = code; }
  public void setCharCode(int code) { charCode = code; }
  public void setObjectPainter(ObjectPainter p) { objectPainter = p; }

  /** The form control the event came from, or null. */
  public ObjectPainter getObjectPainter() { return objectPainter; }
  public int getKeyCode() { return keyCode; }
  public int getCharCode() { return charCode; }

  public int getScreenX() { return screenX; }
  public int getScreenY() { return screenY; }
  public int getClientX() { return clientX; }
  public int getClientY() { return clientY; }
  public boolean getCtrlKey() { return (modifiers & InputEvent.CTRL_MASK) != 0; }
  public boolean getShiftKey() { return (modifiers & InputEvent.SHIFT_MASK) != 0; }
  public boolean getAltKey() { return (modifiers & InputEvent.ALT_MASK) != 0; }
  public boolean getMetaKey() { return (modifiers & InputEvent.META_MASK) != 0; }
  public short getButton() { return button; }

  public EventTarget getRelatedTarget() {
    return relatedNode;
  }

  public AbstractView getView() {
    // Without a view from initUIEvent, the target document's default view is returned each time
    // without being stored.
    if (view == null && target != null && target.doc != null) return target.doc.getDefaultView();
    return view;
  }

  public int getDetail() {
    return detail;
  }

  public void initUIEvent(String type, boolean canBubble, boolean cancelable, AbstractView view, int detail) {
    initEvent(type, canBubble, cancelable);
    int id = mapEventTypeToId(type);
    // Only a positive id replaces typeId, so an unrecognized type string keeps the id the event
    // was constructed with.
    if (id > 0) typeId = id;
    this.view = view;
    this.detail = detail;
  }

  public void initMouseEvent(String type, boolean canBubble, boolean cancelable, AbstractView view,
      int detail, int screenX, int screenY, int clientX, int clientY, boolean ctrlKey,
      boolean altKey, boolean shiftKey, boolean metaKey, short button, EventTarget relatedTarget) {
    initUIEvent(type, canBubble, cancelable, view, detail);
    setScreenCoords(screenX, screenY);
    // Passes the current scroll offsets back in, so initMouseEvent leaves scrollX/scrollY
    // unchanged.
    setClientCoords(clientX, clientY, scrollX, scrollY);
    // Replaces all earlier modifier bits; for example, ctrlKey and shiftKey true give CTRL_MASK |
    // SHIFT_MASK, which getCtrlKey and getShiftKey then report.
    modifiers = (ctrlKey ? InputEvent.CTRL_MASK : 0) | (altKey ? InputEvent.ALT_MASK : 0)
        | (shiftKey ? InputEvent.SHIFT_MASK : 0) | (metaKey ? InputEvent.META_MASK : 0);
    this.button = button;
    // A related target that is not a DNode is stored as null.
    relatedNode = relatedTarget instanceof DNode ? (DNode) relatedTarget : null;
  }

  // ---------------------------------------------------------------- script

  private static final String[] FIELDS = {
    "clientX", "clientY", "screenX", "screenY", "offsetX", "offsetY", "x", "y", "keyCode",
    "charCode", "button", "altKey", "ctrlKey", "shiftKey", "metaKey", "detail", "relatedTarget"
  };
  private static final Hashtable fieldIds = new Hashtable();
  static {
    // Each name maps to its index in FIELDS, for example keyCode to 8. The switch cases below use
    // these indexes, so the array order must not change.
    for (int i = 0; i < FIELDS.length; i++) fieldIds.put(FIELDS[i], new Integer(i));
  }

  public Object getDynamicValue(String name, DynEnv env) {
    Integer id = (Integer) fieldIds.get(name);
    if (id == null) return super.getDynamicValue(name, env);
    switch (id.intValue()) {
      // x and y read the same as clientX and clientY, while offsetX/offsetY read posX/posY, the
      // hit-box position once the layout has set it.
      case 0: case 6: return env.wrapInt(clientX);
      case 1: case 7: return env.wrapInt(clientY);
      case 2: return env.wrapInt(screenX);
      case 3: return env.wrapInt(screenY);
      case 4: return env.wrapInt(posX);
      case 5: return env.wrapInt(posY);
      // Falls back to charCode when no key code is set: keyCode 0 with charCode 97 reads 97.
      case 8: return env.wrapInt(keyCode != 0 ? keyCode : charCode);
      case 9: return env.wrapInt(charCode);
      case 10: return env.wrapInt(button);
      case 11: return env.wrapBoolean(getAltKey());
      case 12: return env.wrapBoolean(getCtrlKey());
      case 13: return env.wrapBoolean(getShiftKey());
      case 14: return env.wrapBoolean(getMetaKey());
      case 15: return env.wrapInt(detail);
      // Index 16, relatedTarget, returns the node itself, possibly null, without wrapping.
      default: return relatedNode;
    }
  }

  /** Only keyCode can be written (as scripts do to swallow a key); the rest is read-only. */
  public int setDynamicValue(String name, Object value, DynEnv env) {
    Integer id = (Integer) fieldIds.get(name);
    if (id == null) return super.setDynamicValue(name, value, env);
    if (id.intValue() == 8) {
      keyCode = env.toInt(value);
      return SETD_OK;
    }
    // Known names other than keyCode are ignored here and not passed to the superclass.
    return SETD_IGNORE;
  }
}
