/*
 * Default keyboard and mouse handling for a rendered document, run after the page's own listeners:
 * handleEvent sorts each DOM event by type id into key, mouse and focus paths. Keys move focus
 * (Tab, arrows), fire a synthetic click on the focused element, scroll, copy the selection, zoom
 * or trigger access keys, and call preventDefault when they consume the event. Mouse events walk
 * up the event chain to the first element handled here, then update the status line, navigate or
 * pass the click to an input element. The focus manager and scroll handler are chosen once from
 * system properties and shared by all these paths.
 */
package ice.pilots.html4;

import ice.util.Defs;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;
import java.net.URL;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class DefaultActionHandler implements EventListener {
  final static int                          KEY_TAB       = KeyEvent.VK_TAB;
  final static int                          KEY_HELP      = KeyEvent.VK_F1;
  final static int                          KEY_ACTION    = KeyEvent.VK_SPACE;
  final static int                          KEY_SUBMIT    = KeyEvent.VK_ENTER;
  /**
   * A second code also counts as a submit key, next to VK_ENTER.
   */
  final static int                          KEY_SUBMIT2   = 13;
  final static int                          KEY_UP        = KeyEvent.VK_UP;
  final static int                          KEY_DOWN      = KeyEvent.VK_DOWN;
  final static int                          KEY_LEFT      = KeyEvent.VK_LEFT;
  final static int                          KEY_RIGHT     = KeyEvent.VK_RIGHT;
  final static int                          KEY_PGDOWN    = KeyEvent.VK_PAGE_DOWN;
  final static int                          KEY_PGUP      = KeyEvent.VK_PAGE_UP;
  final static int                          KEY_END       = KeyEvent.VK_END;
  final static int                          KEY_HOME      = KeyEvent.VK_HOME;

  ThePilot       pilot;
  FocusManager   focusManager;
  ScrollHandler  scrollHandler;
  DefaultActionHandler(ThePilot pilot) {
    this.pilot = pilot;

    CSSLayout layout = pilot.getCSSLayout();
    String directionFocus = Defs.sysProperty("ice.browser.directionFocus");
    // Only the value "true", in any case, selects the direction-based focus manager; unset or any
    // other value gives the plain one.
    if(directionFocus != null && directionFocus.equalsIgnoreCase("true"))
      focusManager = new DirectionFocusManager(pilot.getDDocument(),layout,pilot);
    else
      focusManager = new FocusManager(pilot.getDDocument(),layout,pilot);

    // The layout gets the same focus manager this handler drives, so both see one focus state.
    layout.setFocusManager(focusManager);

    String scroll = Defs.sysProperty("ice.browser.scroll");
    // Only "smooth", in any case, picks the smooth scroller; anything else, including unset, gives
    // the plain one.
    if(scroll != null && scroll.equalsIgnoreCase("smooth")) {
      scrollHandler = new SmoothScrollHandler(pilot);
    } else {
      scrollHandler = new ScrollHandler(pilot);
    }

  }
  private void copySelectedToClipboard() {
    String sel = pilot.getSelectedText();
    // A null or empty selection leaves the clipboard unchanged.
    if(sel != null && sel.length() > 0) {
      Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
      StringSelection ss = new StringSelection(sel);
      // The selection object is passed as both contents and owner.
      cb.setContents(ss,ss);
    }
  }
  protected boolean isTabKey(long keyCode) {
    return keyCode == KEY_TAB;
  }
  protected boolean isActionKey(long keyCode) {
    return keyCode == KEY_ACTION;
  }
  protected boolean isFormSubmitKey(long keyCode) {
    return keyCode == KEY_SUBMIT || keyCode == KEY_SUBMIT2;
  }
  protected boolean isDirectionKey(long keyCode) {
    return keyCode == KEY_UP || keyCode == KEY_DOWN ||
      keyCode == KEY_LEFT || keyCode == KEY_RIGHT;
  }
  private boolean shouldScrollOnly = false;
  protected boolean scrollOnly() {
    return shouldScrollOnly;
  }
  private boolean shouldFocusOnly  = false;
  protected boolean focusOnly() {
    return shouldFocusOnly;
  }
  private void changeZoom(int cinc) {
    CSSLayout layout = pilot.getCSSLayout();
    layout.setZoom(layout.getZoom() + cinc);
  }
  public void handleEvent(Event e) {
    DOMEvent evt = (DOMEvent) e;
    if(e instanceof DOMUIEvent) {
      // Ctrl held turns scrollOnly on, so direction keys skip focus moves; non-UI events leave the
      // last value in place.
      shouldScrollOnly = ((DOMUIEvent)e).getCtrlKey();
    }
    switch(evt.typeId) {
      case DOMEvent.CLICK: // click
        onClick((DOMUIEvent) evt);
        break;
      case DOMEvent.MOUSEDOWN: // mousedown
        onMouseDown((DOMUIEvent) evt);
        break;
      case DOMEvent.MOUSEUP: // mouseup
        onMouseUp((DOMUIEvent) evt);
        break;
      case DOMEvent.MOUSEOVER: // mouseover
        onMouseOver((DOMUIEvent) evt);
        break;
      case DOMEvent.MOUSEMOVE: // mousemove
        onMouseMove((DOMUIEvent) evt);
        break;
      case DOMEvent.MOUSEOUT: // mouseout
        onMouseOut((DOMUIEvent) evt);
        break;
      case DOMEvent.KEYPRESS: // keypress
        onKeyPress((DOMUIEvent) evt);
        break;
      case DOMEvent.KEYDOWN: // keydown
        onKeyDown((DOMUIEvent) evt);
        break;
      case DOMEvent.KEYUP: // keyup
        onKeyUp((DOMUIEvent) evt);
        break;
      case DOMEvent.FOCUS: // focus
        onFocus((DOMUIEvent) evt);
        break;
      case DOMEvent.BLUR: // blur
        onBlur((DOMUIEvent) evt);
        break;
    }
  }
  private void onMouseMove(DOMUIEvent evt) {
    mouseAction(evt);
  }
  private void onMouseOver(DOMUIEvent evt) {
    mouseAction(evt);
  }
  private void onMouseOut(DOMUIEvent evt) {
    mouseAction(evt);
  }
  private void onMouseDown(DOMUIEvent evt) {
    ObjectPainter p = evt.getObjectPainter();
    DNode node = (DNode) evt.getTarget();
    // With an object painter the target itself takes focus; otherwise the nearest ancestor with
    // name id 15 does, the search stops at name id 13, and with no match focus is cleared.
    if(p != null) {
      focusManager.setFocusedBox(node);
    } else {
      DNode btnBox = getButtonBox(node);
      if(btnBox != null) {
        focusManager.setFocusedBox(btnBox);
      } else {
        focusManager.setFocusedBox(null);
      }
    }
  }
  private DNode getButtonBox(DNode node) {
    while(node != null) {
      if(node.getNameId() == 13) break;
      if(node.getNameId() == 15) return node;
      node = (DNode) node.getParentNode();
    }
    return null;
  }
  private void onMouseUp(DOMUIEvent evt) {
  }
  private void onClick(DOMUIEvent evt) {
    mouseAction(evt);
  }
  private long previousTabAction = -1;
  private void onKeyDown(DOMUIEvent evt) {
    // A page listener that cancelled the default action stops all built-in key handling.
    if(evt.isDefaultCancelled()) return;

    int focus;
    long keyCode = evt.getKeyCode();
    if(isTabKey(keyCode)) {
      // The stored value is the key code plus 1 when Shift is held, so Tab and Shift+Tab are told
      // apart; a repeat in the same direction with nothing focused resets it and returns without
      // preventDefault, letting the key go on past the document.
      if(previousTabAction == (keyCode + (evt.getShiftKey()? 1: 0))) {
        if(focusManager.getFocusedElement() == null) {
          previousTabAction = -1;
          return;
        }
      }
      previousTabAction = (keyCode + (evt.getShiftKey()? 1: 0));
      if(evt.getShiftKey())
        focus = focusManager.previousFocus();
      else
        focus = focusManager.nextFocus();

      focusManager.setFocusedBox(focus);
      evt.preventDefault();
    } else if(isActionKey(keyCode)) {
      DNode elem = focusManager.getFocusedElement();
      if(elem == null) return;
      int tagId = elem.getNameId();
      // For tag ids 71 and 82, and for inputs of null, text or password type, the key is left to
      // its default behaviour instead of firing a click.
      if(tagId == 71) return;
      if(tagId == 82) return;

      if(tagId == 47) {
        String type = ((DInputElement)elem).getType();
        if(type == null || type.equalsIgnoreCase("text") || type.equalsIgnoreCase("password"))
          return;
      }
      doAction(elem);
      evt.preventDefault();
    } else if(isFormSubmitKey(keyCode)) {
      DNode elem = focusManager.getFocusedElement();
      if(elem == null) return;
      if(elem instanceof DInputElement) {
        DInputElement inp = (DInputElement) elem;
        String type = inp.getType();
        // Only for text and password inputs in a form that reports submitUsingSubmitkey is the key
        // consumed here; nothing else is done with it in this method.
        if(type.equalsIgnoreCase("text") || type.equalsIgnoreCase("password")) {
          DFormElement form = inp.getDForm();
          if(form != null && form.submitUsingSubmitkey()) {
            evt.preventDefault();
          }
        }
      } else if(elem instanceof DHrefElement) {
        doAction(elem);
        evt.preventDefault();
      }
    } else if(isDirectionKey(keyCode)) {
      if(doDirectionKey((int)keyCode))
        evt.preventDefault();
    } else if(evt.getObjectPainter() != null){
      // no scrolling or shortcuts while an object painter has the event
      return;
    } else if(scrollAction((int)keyCode)) {
      evt.preventDefault();
    } else switch((int)keyCode) {
      case 'C': case 'X': {
        if(evt.getCtrlKey()) {
          copySelectedToClipboard();
          evt.preventDefault();
        }} break;
      case KeyEvent.VK_ADD: // numpad add
        // Each numpad plus or minus changes the zoom by 16 from its current value, e.g. 100
        // becomes 116.
        changeZoom(16);
        evt.preventDefault();
        break;
      case KeyEvent.VK_SUBTRACT: // numpad subtract
        changeZoom(-16);
        evt.preventDefault();
        break;
    }
  }
  protected boolean doDirectionKey(int keyCode) {
    // Direction keys try, in this order, a focus move near the current element, then scrolling,
    // then a focus move across the whole document; the first that succeeds consumes the key.
    if(!scrollOnly()) {
      if(focusManager.localDFM(keyCode))
        return true;
    }
    if(!focusOnly()) {
      if(scrollHandler.scrollRequest(keyCode))
        return true;
    }
    if(!scrollOnly()) {
      if(focusManager.globalDFM(keyCode))
        return true;
    }
    return false;
  }
  private void onKeyUp(DOMUIEvent evt) {
  }
  private void onKeyPress(DOMUIEvent evt) {
    if(evt.isDefaultCancelled()) return;

    if(evt.getAltKey()) {
      long ac = evt.getCharCode();
      // Access keys are matched in lower case unless shift is held.
      if(!evt.getShiftKey() && ac >= 'A' && ac <= 'Z') ac += ('a' - 'A');
      if(focusManager.processAccessKey(ac)) {
        evt.preventDefault();
      }
    }
  }
  private void onFocus(DOMUIEvent evt) {
    scrollHandler.scrollRequest(evt.getPosX(),evt.getPosY());
  }
  private void onBlur(DOMUIEvent evt) {
  }
  protected void doAction(DNode dElem) {
    DDocument doc = (DDocument)pilot.getDocument();
    if(doc == null) return;
    // The synthetic click goes through the document's normal event processing, so page listeners
    // and default handling see it like a real click.
    DOMEvent event = doc.createDOMEvent(DOMEvent.CLICK);
    event.target = dElem;
    doc.processEvent(event);
  }
  private boolean scrollAction(int keyCode) {
    // Only PageDown, PageUp, End and Home are passed to the scroll handler; other keys return
    // false so the shortcut switch can try them.
    if(keyCode == KEY_PGDOWN || keyCode == KEY_PGUP ||
       keyCode == KEY_END || keyCode == KEY_HOME) {
      return scrollHandler.scrollRequest(keyCode);
    }

    return false;
  }

   /** Handle mouse action
     */
  private void mouseAction(DOMUIEvent evt) {
    DNode targetElem = evt.target;
    // Climbs the event chain until the first element with tag id 1 or 6 (href handling) or 15 or
    // 47 (input handling); only that nearest match is handled, then the loop ends.
    while(targetElem != null) {
      switch(targetElem.tagId) {
        case 1:
        case 6:
          DElement dElem = (DElement) targetElem;
          handleDefaultActionOnLinks(evt,dElem);
          break;
        case 15:
        case 47:
          inputMouseAction(evt,(DInputElement) targetElem);
          break;
        default:
          targetElem = targetElem.getEventChainParent(evt);
          continue;
      }
      break;
    }
  }
  private void inputMouseAction(DOMUIEvent e,DInputElement targetElem) {
    int evtId = e.typeId;
    switch(evtId) {
    case DOMEvent.CLICK: // click
      targetElem.mouseClick(e.posX,e.posY);
      break;
    }
  }

  private void handleDefaultActionOnLinks(DOMUIEvent e,
                                            DElement dElem) {
    //Find the HREF.
    String href = dElem.getAttribute(46);
    if(href == null) return;

    // A bare "#" href still updates the status line but never navigates on click.
    boolean isJump = href.equals("#");
    // server side image map: append the click position
    boolean isServer = false;

    // For tag id 1 around an image with isMap set, the click position is appended, e.g. posX 12
    // and posY 40 turn "map" into "map?12,40", before resolving against the document.
    if(dElem.tagId == 1
      && e.target instanceof DImageElement
      && (!isJump)
      && ((DImageElement)e.target).getIsMap()) {
      isServer = true;
      href += "?"+e.posX+","+e.posY;
    }
    DDocument aDoc = pilot.getDDocument();
    URL turl = aDoc.resolveURL(href);
    // If the href cannot be resolved it is used as written.
    if(turl != null) href = turl.toExternalForm();

    switch(e.typeId) {
    case DOMEvent.MOUSEOVER: // mouseover
      pilot.firePropertyChange("statusLine", null, href);
      break;
    case DOMEvent.MOUSEOUT: // mouseout
      pilot.firePropertyChange("statusLine", null, "");
      break;
    case DOMEvent.MOUSEMOVE: // mousemove
      // Mouse moves only refresh the status line for the position-dependent href, since its text
      // changes with every move.
      if(isServer) {
        pilot.firePropertyChange("statusLine", null, href);
      }
      break;
    case DOMEvent.CLICK: // click
      if(isJump) return;

      short button=e.getButton();

      // Button 0 uses attribute 108, falling back to the document's base target when that is
      // absent or empty; button 1 always opens in "_blank"; other buttons do nothing.
      if(button != 0 && button != 1) {
        return;
      }
      String nextTarget = "_blank";
      if(button == 0) {
        nextTarget = dElem.getAttribute(108);
        if(nextTarget==null || nextTarget.length()==0) {
         nextTarget = aDoc.getBaseTarget();
        }
      }

      pilot.renderContent(href,null,nextTarget);
    }
  }
}
