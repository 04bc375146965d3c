/*
 * Represents one DOM event together with the state a dispatcher updates as it walks the tree:
 * target, current node, phase, the stop-propagation and prevent-default flags, and mouse data.
 * Static tables translate type strings to integer ids and back, and decide per id whether the
 * event bubbles or can be cancelled. getType, getBubbles and getCancelable compute their answers
 * from the stored id rather than keeping copies. Each event can also carry its own bubble-phase
 * listeners, kept through DNodeListeners. Script sees the event through DynamicObject, where
 * toDynamicId maps property names to positive field ids and method names to negative method ids.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class DOMEvent extends DynamicObject implements Event {

  /**
   * Constant true, so the from and to element getters always substitute relatedNode for mouse over
   * and mouse out events.
   */
  private static final boolean ENABLE_FROM_TO_ELEM_SUPPORT = true;

  // event ids

  public static final int CLICK = 1;
  public static final int DBLCLICK = 2;
  public static final int MOUSEDOWN = 3;
  public static final int MOUSEUP = 4;
  public static final int MOUSEOVER = 5;
  public static final int MOUSEMOVE = 6;
  public static final int MOUSEOUT = 7;
  public static final int KEYPRESS = 8;
  public static final int KEYDOWN = 9;
  public static final int KEYUP = 10;

  public static final int RESIZE = 11;
  public static final int SCROLL = 12;
  public static final int LOAD = 13;
  public static final int UNLOAD = 14;
  public static final int ABORT = 15;
  public static final int ERROR = 16;
  public static final int SELECT = 17;
  public static final int CHANGE = 18;
  public static final int SUBMIT = 19;
  public static final int RESET = 20;

  public static final int FOCUS = 21;
  public static final int BLUR = 22;

  public static final int ATTR_MODIFIED = 23;

  public static final int HELP = 24;
  public static final int CONTEXTMENU = 25;
  /**
   * One past the highest id. mapEventTypeToId uses it as a no-match marker before turning it into
   * -1.
   */
  public static final int NUM_EVENTS = 26;

  // mapping

  static int mapEventTypeToId(String type) {
    // Overwritten whenever a candidate is chosen. If none is chosen, the check below turns the
    // result into -1 regardless.
    int id = CLICK;
    // map type to id
    String nstype = null;
    int tl = type.length();
    // The length plus one distinguishing character picks at most one candidate name, so only one
    // full comparison is needed. For six-letter names charAt(4) differs: select 'c', unload 'a',
    // change 'g', submit 'i', scroll 'l', resize 'z'.
    switch (tl) {
      case 4:
        char ch = type.charAt(0);
        if (ch == 'b') {
          nstype = "blur";
          id = BLUR;
        }
        else if (ch == 'h') {
          nstype = "help";
          id = HELP;
        }
        else if (ch == 'l') {
          nstype = "load";
          id = LOAD;
        }
        break;
      case 5:
        switch (type.charAt(0)) {
          case 'a':
            nstype = "abort";
            id = ABORT;
            break;
          case 'c':
            nstype = "click";
            id = CLICK;
            break;
          case 'e':
            nstype = "error";
            id = ERROR;
            break;
          case 'f':
            nstype = "focus";
            id = FOCUS;
            break;
          case 'k':
            nstype = "keyup";
            id = KEYUP;
            break;
          case 'r':
            nstype = "reset";
            id = RESET;
            break;
        }
        break;
      case 6:
        ch = type.charAt(4);
        if (ch == 'c') {
          nstype = "select";
          id = SELECT;
        }
        else if (ch == 'a') {
          nstype = "unload";
          id = UNLOAD;
        }
        else if (ch == 'g') {
          nstype = "change";
          id = CHANGE;
        }
        else if (ch == 'i') {
          nstype = "submit";
          id = SUBMIT;
        }
        else if (ch == 'l') {
          nstype = "scroll";
          id = SCROLL;
        }
        else if (ch == 'z') {
          nstype = "resize";
          id = RESIZE;
        }
        break;
      case 7:
        ch = type.charAt(0);
        if (ch == 'k') {
          nstype = "keydown";
          id = KEYDOWN;
        }
        else if (ch == 'm') {
          nstype = "mouseup";
          id = MOUSEUP;
        }
        break;
      case 8:
        ch = type.charAt(0);
        if (ch == 'd') {
          nstype = "dblclick";
          id = DBLCLICK;
        }
        else if (ch == 'k') {
          nstype = "keypress";
          id = KEYPRESS;
        }
        else if (ch == 'm') {
          nstype = "mouseout";
          id = MOUSEOUT;
        }
        break;
      case 9: // mouseover, mousedown, mousemove
        // charAt(5) is the letter right after "mouse": 'd', 'm' or 'o'.
        ch = type.charAt(5);
        if (ch == 'd') {
          nstype = "mousedown";
          id = MOUSEDOWN;
        }
        else if (ch == 'm') {
          nstype = "mousemove";
          id = MOUSEMOVE;
        }
        else if (ch == 'o') {
          nstype = "mouseover";
          id = MOUSEOVER;
        }
        break;
      case 11:
        nstype = "contextmenu";
        id = CONTEXTMENU;
        break;
      case 12:
        nstype = "attrModified";
        id = ATTR_MODIFIED;
        break;
    }

    // The candidate must equal the input exactly, so matching is case-sensitive. "mousedown" gives
    // MOUSEDOWN (3), while "mouseDown" has 'D' at index 5, gets no candidate and yields -1. The
    // reference test lets a caller passing the same literal skip equals.
    if (nstype == null || (nstype != type && !nstype.equals(type)))
      id = NUM_EVENTS;
    if (id == NUM_EVENTS) {
      id = -1;
    }
    return id;
  }

  /**
   * Inverse of mapEventTypeToId. -1, NUM_EVENTS and any other id outside the table give null.
   */
  static String mapEventIdToType(int id) {
    switch (id) {
      default:
        return null;

      case SCROLL:
        return "scroll";
      case RESIZE:
        return "resize";
      case LOAD:
        return "load";
      case UNLOAD:
        return "unload";
      case ABORT:
        return "abort";
      case ERROR:
        return "error";
      case SELECT:
        return "select";

      case CHANGE:
        return "change";
      case SUBMIT:
        return "submit";
      case RESET:
        return "reset";
      case FOCUS:
        return "focus";
      case BLUR:
        return "blur";
      case CLICK:
        return "click";
      case DBLCLICK:
        return "dblclick";
      case MOUSEDOWN:
        return "mousedown";
      case MOUSEUP:
        return "mouseup";
      case MOUSEOVER:
        return "mouseover";
      case MOUSEMOVE:
        return "mousemove";
      case MOUSEOUT:
        return "mouseout";
      case KEYPRESS:
        return "keypress";
      case KEYDOWN:
        return "keydown";
      case KEYUP:
        return "keyup";
      case ATTR_MODIFIED:
        return "attrModified";
      case HELP:
        return "help";
      case CONTEXTMENU:
        return "contextmenu";
    }
  }

  static String internType(String type) {
    // Returns the table's own literal for a known type, which then passes the reference test in
    // mapEventTypeToId. Unknown types give null.
    return mapEventIdToType(mapEventTypeToId(type));
  }

  static boolean canBubbleEvent(int id) {
    // Unlisted ids, including CONTEXTMENU and -1, land in default and do not bubble.
    switch (id) {
      default:
      case FOCUS:
      case BLUR:
      case LOAD:
      case UNLOAD:
      case ATTR_MODIFIED:
      case HELP:
          return false;

      case CLICK:
      case DBLCLICK:
      case MOUSEDOWN:
      case MOUSEUP:
      case MOUSEOVER:
      case MOUSEMOVE:
      case MOUSEOUT:
      case KEYPRESS:
      case KEYDOWN:
      case KEYUP:

      case RESIZE:
      case SCROLL:
      case ABORT:
      case ERROR:
      case SELECT:

      case CHANGE:
      case SUBMIT:
      case RESET:
        return true;
    }

  }

  static boolean canCancelEvent(int id) {
    // Only the ids in the second group are cancelable. default shares the false branch, so
    // MOUSEMOVE, SELECT and unknown ids cannot be cancelled.
    switch (id) {
      default:

      case MOUSEMOVE:

      case RESIZE:
      case SCROLL:
      case LOAD:
      case UNLOAD:
      case ABORT:
      case ERROR:
      case SELECT:
      case CHANGE:
      case RESET:
      case FOCUS:
      case BLUR:
      case ATTR_MODIFIED:
        return false;

      case CLICK:
      case DBLCLICK:
      case MOUSEDOWN:
      case MOUSEUP:
      case MOUSEOVER:
      case MOUSEOUT:
      case KEYPRESS:
      case KEYDOWN:
      case KEYUP:
      case SUBMIT:
      case CONTEXTMENU:
      case HELP:
        return true;
    }
  }

  int typeId;
  /**
   * Milliseconds since the epoch, taken once in the constructor.
   */
  long timestamp;
  DNode target;
  /**
   * Node whose listeners are currently running, set through setCurrentNode.
   */
  DNode currentNode;
  DNode nodeAfterMap;
  short eventPhase;
  /**
   * Set by stopPropagation or by the script cancelBubble property; both share this flag.
   */
  boolean cancel = false;
  /**
   * Set only when the event is cancelable, and nothing in this class clears it again.
   */
  protected boolean cancelDefault = false;

  protected DNode defaultActionTarget;

  // mouse

  int posX, posY;
  DNode relatedNode; // related node for mouseover / mouseout

  // event listeners relating to the event

  private Object[] bubblePhaseListeners = null;

  protected DOMEvent(int typeId) {
    this.typeId = typeId;
    timestamp = System.currentTimeMillis();
  }

  protected DOMEvent(int typeId, DNode target) {
    this(typeId);
    this.target = target;
  }

  protected void copyUIDataFrom(DOMEvent event) {
    // Copies only the position and node references. typeId, timestamp, phase and both cancel flags
    // stay this event's own.
    target = event.target;
    currentNode = event.currentNode;
    nodeAfterMap = event.nodeAfterMap;
    defaultActionTarget = event.defaultActionTarget;

    posX = event.posX;
    posY = event.posY;
    relatedNode = event.relatedNode;
  }

  // DOM (2.0) Event interface

  public int getTypeId() {
    return typeId;
  }

  public String getType() {
    // Derived from typeId on each call, so an unknown id gives null and toString prints "[event
    // null]".
    return mapEventIdToType(typeId);
  }

  public EventTarget getTarget() {
    return target;
  }

  public EventTarget getCurrentTarget() {
    return currentNode;
  }

  public Node getCurrentNode() {
    return currentNode;
  }

  public short getEventPhase() {
    return eventPhase;
  }

  public boolean getBubbles() {
    return canBubbleEvent(typeId);
  }

  public boolean getCancelable() {
    return canCancelEvent(typeId);
  }

  public void stopPropagation() {
    cancel = true;
  }

  public void preventDefault() {
    // On a non-cancelable type such as LOAD this has no effect, and isDefaultCancelled stays
    // false.
    if (!cancelDefault && getCancelable()) cancelDefault = true;
  }

  public void initEvent(String eventTypeArg, boolean canBubble, boolean cancelable) {
  }

  void setTarget(DNode target) {
    this.target = target;
  }

  void setCurrentNode(Node currentNode) {
    // Because of the cast, only DNode instances may be passed; any other Node throws
    // ClassCastException.
    this.currentNode = (DNode)currentNode;
  }

  void setEventPhase(short eventPhase) {
    this.eventPhase = eventPhase;
  }

  public boolean isDefaultCancelled() {
    return cancelDefault;
  }

  public long getTimeStamp() {
    return timestamp;
  }

  public String toString() {
    return "[event " + getType() + "]";
  }

  private DNode getSrcElement() {
    DNode node = target;
    // Walks up from the target through getParentDNode to the nearest DElement, the target itself
    // included. If no element lies on the way, or there is no target, the result is null.
    while (node != null && !(node instanceof DElement))
      node = node.getParentDNode();
    return node;
  }

  private DNode getToElement() {
    DNode node = target;
    // For MOUSEOUT the related node is reported as the element moved to. Every other type reports
    // the target.
    if (ENABLE_FROM_TO_ELEM_SUPPORT && typeId == MOUSEOUT) {
      node = relatedNode;
    }
    return node;
  }

  private DNode getFromElement() {
    DNode node = target;
    // Mirror of getToElement: MOUSEOVER reports the related node, and other types report the
    // target.
    if (ENABLE_FROM_TO_ELEM_SUPPORT && typeId == MOUSEOVER) {
      node = relatedNode;
    }
    return node;
  }

  private void setCancelBubble(boolean cancel) {
    // Unlike stopPropagation, this also lets script clear the flag by assigning false.
    this.cancel = cancel;
  }

  private boolean getCancelBubble() {
    return cancel;
  }

  // Bubble phase listeners

  public void addBubblePhaseListener(EventListener listener) {
    synchronized (this) {
      // The array is replaced rather than changed in place, under this object's lock, so
      // concurrent add and remove calls each build on the latest array.
      bubblePhaseListeners = DNodeListeners.addEventListener(bubblePhaseListeners,
                                                             null, false, listener);
    }
  }

  public void removeBubblePhaseListener(EventListener listener) {
    synchronized (this) {
      bubblePhaseListeners = DNodeListeners.removeEventListener(bubblePhaseListeners,
                                                                null, false, listener);
    }
  }

  void runBubblePhaseListener() {
    // Passes the current array and this event, with the same false flag used when the listeners
    // were added and removed.
    DNodeListeners.handleEvent(bubblePhaseListeners, this, false);
  }

  // DynamicObject

  public Object getDynamicValue(String key, DynEnv env) {
    int id = toDynamicId(key);
    // Negative ids are methods and return a bound callable, positive ids are fields, and 0 defers
    // to the superclass.
    if (id < 0)
      return env.wrapMethod(this, key);
    if (id > 0)
      return getDynamicValue(id, env);
    return super.getDynamicValue(key, env);
  }

  public int setDynamicValue(String key, Object value, DynEnv env) {
    int id = toDynamicId(key);
    // Assignments to method names are ignored.
    if (id < 0)
      return SETD_IGNORE;
    if (id > 0)
      return setDynamicValue(id, value, env);
    return super.setDynamicValue(key, value, env);
  }

  public Object execDynamicMethod(String key, Object args[], DynEnv env) {
    int id = toDynamicId(key);
    if (id < 0)
      return execDynamicMethod(id, args, env);
    return super.execDynamicMethod(key, args, env);
  }

  // Methods for DOMEvent.

  private Object getDynamicValue(int id, DynEnv env) {
    // Primitive results are wrapped through env; node results are returned as they are.
    switch (id) {
      case Field_type:
        return getType();
      case Field_target:
        return getTarget();
      case Field_currentTarget:
        return getCurrentTarget();
      case Field_currentNode:
        return getCurrentNode();
      case Field_eventPhase:
        return env.wrapInt(getEventPhase());
      case Field_bubbles:
        return env.wrapBoolean(getBubbles());
      case Field_cancelable:
        return env.wrapBoolean(getCancelable());
      case Field_timeStamp:
        return env.wrapLong(getTimeStamp());
      case Field_srcElement:
        return getSrcElement();
      case Field_fromElement:
        return getFromElement();
      case Field_toElement:
        return getToElement();
      case Field_cancelBubble:
        return env.wrapBoolean(getCancelBubble());
    }
    return null;
  }

  private int setDynamicValue(int id, Object value, DynEnv env) {
    switch (id) {
      // Only target, eventPhase and cancelBubble change state. The other known fields are
      // read-only yet still report SETD_OK, so script assignments to them have no effect.
      case Field_type:
        break;
      case Field_target:
        // The assigned value is unwrapped and cast, so a non-null native value that is not a DNode
        // throws ClassCastException.
        setTarget((DNode)env.toNative(value));
        break;
      case Field_currentTarget:
        break;
      case Field_currentNode:
        break;
      case Field_eventPhase:
        setEventPhase(env.toShort(value));
        break;
      case Field_bubbles:
        break;
      case Field_cancelable:
        break;
      case Field_timeStamp:
        break;
      case Field_srcElement:
        break;
      case Field_fromElement:
        break;
      case Field_toElement:
        break;
      case Field_cancelBubble:
        setCancelBubble(env.toBoolean(value));
        break;
      default:
        return SETD_IGNORE;

    }
    return SETD_OK;
  }

  private Object execDynamicMethod(int id, Object args[], DynEnv env) {
    switch (id) {
      case Method_initEvent:
        initEvent(env.toStr(args, 0), env.toBoolean(args, 1), env.toBoolean(args, 2));
        break;
      case Method_preventDefault:
        preventDefault();
        break;
      case Method_isDefaultCancelled:
        // The only method with a result. The others, and unknown ids, return a void value.
        return env.wrapBoolean(isDefaultCancelled());
      case Method_stopPropagation:
        stopPropagation();
        break;
    }
    return env.wrapVoid();
  }

  // Field ids.
  private static final int Field_bubbles = 1;
  private static final int Field_cancelable = 2;
  private static final int Field_cancelBubble = 3;
  private static final int Field_currentNode = 4;
  private static final int Field_currentTarget = 5;
  private static final int Field_eventPhase = 6;
  private static final int Field_fromElement = 7;
  private static final int Field_srcElement = 8;
  private static final int Field_target = 9;
  private static final int Field_timeStamp = 10;
  private static final int Field_toElement = 11;
  private static final int Field_type = 12;

  // Method ids.
  private static final int Method_initEvent = - 1;
  private static final int Method_isDefaultCancelled = - 2;
  private static final int Method_preventDefault = - 3;
  private static final int Method_stopPropagation = - 4;

  private static int toDynamicId(String key) {
    int n = 0;
    String id = null;

    // Uses the same scheme as mapEventTypeToId: the length first, then one character where names
    // share a length. For nine letters charAt(1) splits timeStamp 'i', initEvent 'n' and toElement
    // 'o'. For ten and eleven letters charAt(0) decides.
    switch (key.length()) {
      case 4:
        id = "type";
        n = Field_type;
        break;
      case 6:
        id = "target";
        n = Field_target;
        break;
      case 7:
        id = "bubbles";
        n = Field_bubbles;
        break;
      case 9:
        char ch = key.charAt(1);
        if (ch == 'i') {
          id = "timeStamp";
          n = Field_timeStamp;
        }
        else if (ch == 'n') {
          id = "initEvent";
          n = Method_initEvent;
        }
        else if (ch == 'o') {
          id = "toElement";
          n = Field_toElement;
        }
        break;
      case 10:
        ch = key.charAt(0);
        if (ch == 'c') {
          id = "cancelable";
          n = Field_cancelable;
        }
        else if (ch == 'e') {
          id = "eventPhase";
          n = Field_eventPhase;
        }
        else if (ch == 's') {
          id = "srcElement";
          n = Field_srcElement;
        }
        break;
      case 11:
        ch = key.charAt(0);
        if (ch == 'c') {
          id = "currentNode";
          n = Field_currentNode;
        }
        else if (ch == 'f') {
          id = "fromElement";
          n = Field_fromElement;
        }
        break;
      case 12:
        id = "cancelBubble";
        n = Field_cancelBubble;
        break;
      case 13:
        id = "currentTarget";
        n = Field_currentTarget;
        break;
      case 14:
        id = "preventDefault";
        n = Method_preventDefault;
        break;
      case 15:
        id = "stopPropagation";
        n = Method_stopPropagation;
        break;
      case 18:
        id = "isDefaultCancelled";
        n = Method_isDefaultCancelled;
        break;
    }
    // An exact, case-sensitive match is required. "TimeStamp" has 'i' at index 1, is tried against
    // "timeStamp", fails equals and yields 0, which sends it to the superclass.
    if ( (id == null) || (id != key && !id.equals(key)))
      n = 0;
    return (n);
  }

}
