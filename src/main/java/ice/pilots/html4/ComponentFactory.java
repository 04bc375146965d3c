package ice.pilots.html4;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * Toolkit factory of the HTML pilot: the awt and swing TheFactory make the document view, the
 * form controls, scrollers and embedded-object holders, and pass the toolkit's input events on
 * to the document as DOM events.
 */
public abstract class ComponentFactory {
    private DDocument doc;
    private CSSLayout layout;

    /**
     * Until this is called, onComponentEvent passes every event through untouched.
     */
    void prepareFactory(DDocument doc, CSSLayout layout) {
        this.doc = doc;
        this.layout = layout;
    }

    protected CSSLayout cssLayout() {
        return layout;
    }

    protected abstract Component createDocView(ThePilot pilot, int scrolling);

    public abstract ObjectPainter createFormControl(DElement e);

    public abstract ObjectPainter createScroller();

    public abstract Container createEmbeddedContainer(EmbeddedObject eo, Component c);

    public abstract String getMedia();

    public abstract void dispose();

    /** Puts a control's component under the right parent once its box is known. */
    protected abstract void checkAwtTree(ObjectPainter painter, Component c);

    protected ObjectPainter getNodePainter(DNode node) {
        // Null when there is no document, pilot or object pool yet.
        ObjectPool pool = doc != null && doc.pilot != null ? doc.pilot.objectPool : null;
        return pool != null ? pool.getNodePainter(node) : null;
    }

    protected DOMUIEvent createDomUIEvent(int type) {
        // Needs prepareFactory to have run. The cast assumes the type is a UI event type.
        return (DOMUIEvent) doc.createDOMEvent(type);
    }

    /**
     * Copies the modifiers, the button (0 left, 1 middle, 2 right) and the form control the event
     * came from, then lets the layout dispatch the event.
     */
    protected void uiEvent(DOMUIEvent e, MouseEvent src) {
        if (src != null) {
            int b = src.getButton();
            e.setModifiers(src.getModifiers());
            // AWT numbers buttons from 1. Here BUTTON2 becomes 1 and BUTTON3 becomes 2, and
            // anything else, including NOBUTTON, becomes 0.
            e.setButton((short) (b == MouseEvent.BUTTON2 ? 1 : b == MouseEvent.BUTTON3 ? 2 : 0));
            e.setObjectPainter(painterOf(src.getComponent()));
        }
        // Without a layout, the event is filled in but never dispatched.
        if (layout != null)
            layout.handleEvent(e);
    }

    /** The form control that holds c (c itself or an ancestor), or null. */
    private static ObjectPainter painterOf(Component c) {
        // Walks the parents, so an event from a component nested inside a control still finds that
        // control.
        for (; c != null; c = c.getParent())
            if (c instanceof ObjectPainter)
                return (ObjectPainter) c;
        return null;
    }

    /**
     * First look at every event of the document view, the scrollers and the form controls.
     * Returns false, and consumes the event, when the DOM cancelled its default action.
     */
    public boolean onComponentEvent(Component c, AWTEvent ev) {
        if (layout == null || doc == null)
            return true;
        if (ev instanceof MouseEvent)
            return onComponentMouseEvent(c, (MouseEvent) ev);
        if (ev instanceof KeyEvent)
            return onComponentKeyEvent(c, (KeyEvent) ev);
        if (ev instanceof FocusEvent)
            onComponentFocusEvent(c, (FocusEvent) ev);
        return true;
    }

    /**
     * By default every mouse event goes on to the toolkit. Subclasses override this.
     */
    protected boolean onComponentMouseEvent(Component c, MouseEvent ev) {
        return true;
    }

    /** Key pressed, typed, released become keydown (9), keypress (8), keyup (10). */
    private boolean onComponentKeyEvent(Component c, KeyEvent ev) {
        int type;
        switch (ev.getID()) {
        case KeyEvent.KEY_PRESSED: type = DOMEvent.KEYDOWN; break;
        case KeyEvent.KEY_TYPED: type = DOMEvent.KEYPRESS; break;
        case KeyEvent.KEY_RELEASED: type = DOMEvent.KEYUP; break;
        default: return true;
        }
        DOMUIEvent e = createDomUIEvent(type);
        e.setModifiers(ev.getModifiers());
        e.setKeyCode(ev.getKeyCode());
        char ch = ev.getKeyChar();
        // Pressed and released events for non-character keys carry CHAR_UNDEFINED, which is
        // reported as charCode 0.
        e.setCharCode(ch == KeyEvent.CHAR_UNDEFINED ? 0 : ch);
        e.setObjectPainter(painterOf(c));
        layout.handleEvent(e);
        // Consuming keeps the toolkit from acting on the key, for example typing into a text
        // field.
        if (e.isDefaultCancelled()) {
            ev.consume();
            return false;
        }
        return true;
    }

    /**
     * A form control taking the focus makes its element the focused one; the document view
     * taking or losing it sets the frame focus and makes this viewport the active one.
     */
    private void onComponentFocusEvent(Component c, FocusEvent ev) {
        FocusManager fm = layout.getFocusManager();
        if (fm == null)
            return;
        ObjectPainter op = painterOf(c);
        if (ev.getID() == FocusEvent.FOCUS_GAINED) {
            // A control that has no box yet changes nothing. Only the document view itself (op ==
            // null) sets the frame focus.
            if (op != null && op.getBox() != null) {
                DNode node = op.getBox().getDomNode();
                // Skips the call when the element is already focused.
                if (node != null && fm.getFocusedElement() != node)
                    fm.setFocusedBox(node);
            } else if (op == null) {
                fm.setFrameFocused(true);
            }
            // Any focus gain, by a control or by the view, makes this viewport active.
            if (doc.pilot != null)
                doc.pilot.viewportBecameActive();
        } else if (ev.getID() == FocusEvent.FOCUS_LOST && op == null && !ev.isTemporary()) {
            fm.setFrameFocused(false);
        }
    }

    protected void onNodeSelectCall(DNode node) {
    }

    protected void onNodeFocusEvent(DOMUIEvent ev, DNode node) {
    }

    protected void onNodeBlurEvent(DOMUIEvent ev, DNode node) {
    }

    /** Script focus(): the node becomes the focused element. */
    void onNodeFocusCall(DNode node) {
        // Does nothing until a layout is set.
        FocusManager fm = layout != null ? layout.getFocusManager() : null;
        if (fm != null)
            fm.setFocusedBox(node);
    }

    /** Script blur(): the node loses the focus if it has it. */
    void onNodeBlurCall(DNode node) {
        FocusManager fm = layout != null ? layout.getFocusManager() : null;
        // Blurring a node that does not have the focus leaves the focus where it is.
        if (fm != null && fm.getFocusedElement() == node)
            fm.setFocusedBox((DNode) null);
    }
}
