/*
 * Keeps the keyboard focus order of a laid-out document and moves the focus through it.
 * registerNewElement fills two parallel vectors, one of DOM nodes and one of their CSS boxes,
 * ordered by tabindex, and theFocusedElement is an index into both. nextFocus and previousFocus
 * pick neighbouring enabled indexes. setFocusedBox moves the focus, tells the layout which box to
 * draw as focused, and queues blur and focus DOM events. Access keys map a character code to an
 * element so processAccessKey can jump straight to it. isOnScreen and focusDefaultBox compare
 * boxes against the view size that layoutComplete records.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

public class FocusManager {
 public static final int UP = java.awt.event.KeyEvent.VK_UP;
 public static final int DOWN = java.awt.event.KeyEvent.VK_DOWN;
 public static final int LEFT = java.awt.event.KeyEvent.VK_LEFT;
 public static final int RIGHT = java.awt.event.KeyEvent.VK_RIGHT;

 // -- tab focus
 protected int theFocusedElement = -1;
 /**
  * Parallel to cssboxes: the node at index i was laid out as the box at index i. Indexes below
  * tabIndexStart hold tabindex 0 elements. Indexes from tabIndexStart up to tabIndexEnd hold
  * nonzero tabindexes sorted ascending. The rest have no parseable tabindex and stay in
  * registration order.
  */
 protected Vector domnodes = new Vector();
 protected Vector cssboxes = new Vector();
 protected Hashtable accesskeys = new Hashtable();

 private int tabIndexStart = 0;
 private int tabIndexEnd = 0;

 protected DDocument doc;
 protected CSSLayout layout;
 protected ThePilot pilot;
 protected DocumentGui docView;
 private boolean frameHasFocus = false;

 public FocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
  this.doc = doc;
  this.layout = layout;
  this.pilot = pilot;
  docView = layout.documentGui;
 }

 /**
  * When full is false the focus index is kept, so it points at whatever element is registered
  * at that position afterwards.
  */
 void clearElements(boolean full) {
  domnodes.removeAllElements();
  cssboxes.removeAllElements();
  if (full) {
   theFocusedElement = -1;
  }
  // Both group bounds are reset along with the vectors, so the next registrations rebuild the
  // tabindex groups from empty.
  tabIndexStart = 0;
  tabIndexEnd = 0;
 }

 /**
  * Called when frame focus changes. Frame focus is actually an indication that there is
  * no content focus.
  */
 public final void setFrameFocused(boolean newState) {
  frameHasFocus = newState;
  
  // Layout is revalidated only when this system property is set at all; its value is not read.
  if (Defs.sysProperty("ice.pilots.html4.documentFocusOutline") != null) {
   layout.validateLayout();
  }
 }
 
 public final boolean isFrameFocused() {
  // True only while the frame flag is set and no element holds focus.
  return frameHasFocus && theFocusedElement == -1;
 }

 protected Point documentScrollPosition = new Point();
 protected Dimension viewDimension = new Dimension();

 // this is called when the layout is complete.
 void layoutComplete() {
  viewDimension.width = 0; viewDimension.height = 0; //for recycling
  pilot.getViewDimension(viewDimension);
  docView = layout.documentGui;//need to do this every time
 }

 protected boolean isOnScreen(Rectangle b){
  if (b==null) return false;
  // documentScrollPosition is reused as scratch space and overwritten with the current scroll
  // offset on each call.
  Point p = documentScrollPosition;
  p.y = 0; p.x = 0;
  docView.getScrollPosition(p);
  // Each test rejects a box lying wholly beyond one edge of the viewport, so boxes that only touch
  // an edge still count. Example: with scroll y 100 and view height 400, a box at y 500 passes and
  // one at y 501 fails.
  if (b.y > p.y + viewDimension.height) return false;
  if (b.x > p.x + viewDimension.width) return false;
  if (b.y+b.height < p.y) return false;
  if (b.x+b.width < p.x) return false;
  return true;
 }
 private Rectangle tmpRect = new Rectangle();

 /**
  * Returns the index of the first registered box, in focus order, whose bounding rectangle reaches
  * into the view. It returns -1 when none does or nothing is registered.
  */
 protected int focusDefaultBox() {
  //the first box that is visible on screen:
  for (int i = 0; i < cssboxes.size(); i++) {
   CSSBox box = (CSSBox) cssboxes.elementAt(i);
   tmpRect.width = 0; tmpRect.height = 0;
   tmpRect.x = 0; tmpRect.y = 0;
   box.findBoundingBox(tmpRect);
   if (isOnScreen(tmpRect)) return i;
  }
  return -1;
 }

 protected boolean localDFM(int keyCode) {
  return false;
 }

 protected boolean globalDFM(int keyCode) {
  return false;
 }

 protected void registerAccesskey(Object letters, Object ob) {
  // Only the first character counts, widened to its char code: "a" is stored under 97L and "A"
  // under 65L, so letter case matters.
  long c = letters.toString().charAt(0);
  accesskeys.put(new Long(c), ob);
 }

 protected Object lookupAccesskey(Object c) {
  return accesskeys.get(c);
 }

 /**
  * Sets the focused node; null clears the content focus.
  */
 protected void setFocusedBox(DNode n) {
  // A node that was never registered gives indexOf -1, which clears the focus instead of failing.
  if (n == null) setFocusedBox(-1);
  else setFocusedBox(domnodes.indexOf(n));
 }
 
 /**
  * fe must be -1 or a valid index into both vectors. An equal index returns early, so no duplicate
  * events are sent.
  */
 protected void setFocusedBox(int fe) {
  if (theFocusedElement == fe) return;
  DOMUIEvent blurEvent = null, focusEvent = null;
  
  //these placed nodes should be DNodes:
  if (theFocusedElement != -1) {
   DNode prevTarget = (DNode)domnodes.elementAt(theFocusedElement);
   CSSBox paintedBox = (CSSBox)cssboxes.elementAt(theFocusedElement);
   // For an area element whose box wraps an ObjectBox, the change is also reported to that box
   // directly, besides the DOM event.
   if (prevTarget instanceof DAreaElement && (paintedBox.getFirstChild() instanceof ObjectBox)) {
    ((ObjectBox)paintedBox.getFirstChild()).onBoxFocusChange(prevTarget, DOMEvent.BLUR);
   }
   //blur event (22)
   blurEvent = (DOMUIEvent)doc.createDOMEvent(DOMEvent.BLUR);
   blurEvent.target = prevTarget;
  } else {
   setFrameFocused(true);
  }

  // The index changes only after the blur target has been read from the old position.
  theFocusedElement = fe;
  if (theFocusedElement == -1) {
   layout.setFocusedBox(null);
   setFrameFocused(true);
  } else {
   DNode newTarget = (DNode)domnodes.elementAt(theFocusedElement);
   CSSBox box = (CSSBox)cssboxes.elementAt(fe);
   if (newTarget instanceof DAreaElement && (box.getFirstChild() instanceof ObjectBox)) {
    ((ObjectBox)box.getFirstChild()).onBoxFocusChange(newTarget, DOMEvent.FOCUS);
   }
   layout.setFocusedBox(box);
   //focus event (21)
   focusEvent = (DOMUIEvent)doc.createDOMEvent(DOMEvent.FOCUS);
   focusEvent.target = newTarget;
   Point p = new Point();
   box.findAbsolutePosition(p);
   focusEvent.setPosX(p.x);
   focusEvent.setPosY(p.y);
   
   // When focus moves from one element to another, each event names the other element as its
   // related node.
   if (blurEvent != null) {
    focusEvent.relatedNode = blurEvent.target;
    blurEvent.relatedNode = focusEvent.target;
   }
  }
  //send event as well.
  //post into the main thread's queue...
  if (blurEvent != null) {
   // Blur is queued before focus, so listeners see the old element lose focus first.
   postFocusEvent(blurEvent);
  }
  if (focusEvent != null) {
   postFocusEvent(focusEvent);
  }
 }

 private void postFocusEvent(final DOMUIEvent uiEvent) {
  // The listener runs in the bubble phase. It passes the event to the target pilot's component
  // factory, when there is one, as a focus or blur notice chosen by event type.
  uiEvent.addBubblePhaseListener(new EventListener() {
   public void handleEvent(Event evt) {
    DNode target = uiEvent.target;
    ComponentFactory compFactory = target.doc.pilot.componentFactory;
    if (compFactory != null) {
     if (uiEvent.typeId == DOMEvent.FOCUS) {
      compFactory.onNodeFocusEvent(uiEvent, target);
     } else if (uiEvent.typeId == DOMEvent.BLUR) {
      compFactory.onNodeBlurEvent(uiEvent, target);
     }
    }
   }
  });
  // Dispatch is queued with zero delay instead of run here, so the caller returns before any
  // listener runs.
  doc.pilot.processEventLater(uiEvent, 0L);
 }
 
 /**
  * A missing attribute throws the same NumberFormatException as a non-numeric value, so callers
  * treat both alike.
  */
 private int findTabIndex(DElement el) throws NumberFormatException {
  String tabIndex = el.getAttribute("tabindex");
  if (tabIndex != null) {
   return Integer.valueOf(tabIndex.trim());
  } else {
   throw new NumberFormatException("Not specified");
  }
 }

 void registerNewElement(CSSBox box, DElement el) {
  try {
   int tabIndex = findTabIndex(el);
   // Example: with tabindexes 1, 2, 5 registered, a new 3 stops the scan at 5 and is inserted
   // before it. A second 3 lands after the first, since the scan stops only on a strictly greater
   // value.
   if (0 != tabIndex) {
    int i = tabIndexStart;
    for (; i < tabIndexEnd; i++) {
     DElement test = (DElement)domnodes.elementAt(i);
     try {
      int testIndex = findTabIndex(test);
      if (testIndex > tabIndex) break;
     } catch (NumberFormatException ex2) {
      if (Debug.trace) Debug.trace("tabIndex problem");
     }
    }
    //we have the index where this should go.
    domnodes.insertElementAt(el, i);
    cssboxes.insertElementAt(box, i);
    tabIndexEnd++;
   } else {
    //add to the beginning
    domnodes.insertElementAt(el, tabIndexStart);
    cssboxes.insertElementAt(box, tabIndexStart);
    tabIndexStart++; tabIndexEnd++;
   }
  } catch (NumberFormatException ex) {
   // An element with no tabindex, or one that does not parse, goes after both groups.
   domnodes.addElement(el);
   cssboxes.addElement(box);
  }
  // A non-empty value of attribute 4 becomes this element's access key. A later element with the
  // same first letter replaces it in the table.
  if (el.getAttribute(4) != null && el.getAttribute(4).length() > 0) {
   registerAccesskey(el.getAttribute(4), el);
  }
 }

 /** If there's an accesskey associated with keyCode switch focus to and return true. Otherwise return false. */
 boolean processAccessKey(long keyCode) {
  // keyCode must equal the char code the access key was stored under.
  DNode n = (DNode)lookupAccesskey(new Long(keyCode));
  if (n == null) return false;
  setFocusedBox(n);
  return true;
 }


 protected boolean isDisabled(int index){
  // Out-of-range indexes count as disabled, and a disabled attribute of any value, even empty,
  // disables an element.
  if (index < 0 || index >= domnodes.size()) return true;
  DNode n = (DNode)domnodes.elementAt(index);
  if (n instanceof DElement && ((DElement)n).getAttribute("disabled") != null) return true;
  return false;
 }

 protected int nextFocus() {
  if (domnodes.size() == 0) return -1;
  // From no focus or from a tabindex-0 element, this jumps to the first element after the
  // tabindex-0 group without checking whether it is disabled; with none after it, focus leaves.
  if (theFocusedElement < tabIndexStart) return tabIndexStart < domnodes.size() ? tabIndexStart : -1;
  // Focus on the last element yields -1, so focus leaves the content.
  if (domnodes.elementAt(theFocusedElement) == domnodes.lastElement()) return -1;
  int nextFocus = theFocusedElement+1;
  // Skips disabled elements forward; running off the end returns -1.
  for (boolean looking = true; looking; ) {
   if (nextFocus == domnodes.size()) return -1;
   if (isDisabled(nextFocus)) nextFocus++;
   else looking = false;
  }
  return nextFocus;
 }

 protected int previousFocus() {
  if (domnodes.size() == 0) return -1;
  // With no focus, backward navigation starts at the last registered element.
  if (theFocusedElement == -1) return domnodes.indexOf(domnodes.lastElement());
  int prevFocus = theFocusedElement-1;
  for (boolean looking = true; looking; ) {
   // The scan stops at tabIndexStart, so moving backwards never enters the tabindex 0 group and
   // returns -1 there instead.
   if (prevFocus < tabIndexStart) return -1;
   if (isDisabled(prevFocus)) prevFocus--;
   else looking = false;
  }
  return prevFocus;
 }

 public DNode getFocusedElement(){
  if (theFocusedElement == -1) return null;
  return (DNode)domnodes.elementAt(theFocusedElement);
 }

 /**
  * Returns true only when the focused box is an ObjectBox whose painter is an AWT Component, which
  * is then asked for keyboard focus.
  */
 public boolean requestFocus() {
  if (theFocusedElement == -1) return false;
  CSSBox box = (CSSBox)cssboxes.elementAt(theFocusedElement);
  if (box instanceof ObjectBox) {
   ObjectPainter paint = ((ObjectBox)box).getObjectPainter();
   if (paint instanceof Component) {
    ((Component)paint).requestFocus();
    return true;
   }
  }
  return false;
 }
}
