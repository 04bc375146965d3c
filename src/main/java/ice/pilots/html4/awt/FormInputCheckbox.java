/*
 * Mirrors an HTML checkbox input element with an AWT Checkbox and keeps the widget's state and the
 * element's checked flag in step both ways. A user toggle reaches the element through
 * itemStateChanged, which writes the checked flag and dispatches a change only when the two
 * differ. A DOM click event on the element flips the widget and goes down the same path. Attribute
 * changes push checked and disabled back into the widget. The layout box given to setBox supplies
 * the position and visibility used by syncLocation and applyVisibility.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputCheckbox extends Checkbox implements ObjectPainter, ItemListener, EventListener, Movable {
	private TheFactory						factory;
	private DInputElement						element;
	private ObjectBox						box;
	private Checkbox							master;
	
	/**
	 * Starts from the element's checked and disabled state and registers for DOM click events;
	 * dispose removes that listener again.
	 */
	FormInputCheckbox(TheFactory factory, DElement element, Checkbox master) {
		this.factory = factory;
		this.element = (DInputElement) element;
		this.master = master;
		setState(this.element.getChecked());
		setEnabled(!this.element.getDisabled());
				enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
								 AWTEvent.MOUSE_EVENT_MASK);
		addItemListener(this);
		this.element.addEventListener("click", this, false);
	}
	
	public void itemStateChanged(ItemEvent e) {				
		// Only a real difference is written back and announced, so a repeated call for the same
		// state dispatches no change event.
		if (getState() != element.getChecked()) {
			element.setChecked(getState());
			element.dispatchChange();
		}
	}
	
	public void onElementAttrChange(DElement element, DAttr diff) {
		setState(this.element.getChecked());
		setEnabled(!this.element.getDisabled());
	}
	
	public void handleEvent(Event evt) {
		if (evt.getType().equals("click")) {
			// Flips the widget, then reuses the item path with a null event, which
			// itemStateChanged never reads.
			setState(!getState());
			itemStateChanged(null);
		}
	}
		
	protected void processMouseEvent(MouseEvent e) {
		// Each mouse event is marked consumed before the standard processing runs.
		e.consume();
		super.processMouseEvent(e);
	}
	
	protected void processKeyEvent(KeyEvent e) {
		e.consume();
		super.processKeyEvent(e);
	}
	
	public void dispose() {
		element.removeEventListener("click", this, false);
		Container parent = getParent();
		if (parent != null) parent.remove(this);
	}
		
	public void setBox(ObjectBox box) {
		this.box = box;
		this.factory.checkAwtTree(this, this);
	}
	
	public ObjectBox getBox() { return box; }
		
	public int getPrefWidth() { return getPreferredSize().width; }
	public int getPrefHeight() { return getPreferredSize().height; }
		
	public void setPainterSize(int width, int height) {
		setSize(width, height);
	}

	public boolean isFocusTraversable() { return false; }

	public void draw(Graphics g) {
		// The outline is drawn only while the component is hidden; a visible component paints
		// itself.
		if (isVisible()) return;
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	}
	
	public void applyVisibility() {
		if (box != null) setVisible(box.checkIfVisible());
	}
	
	public void syncLocation(int originX, int originY){
		if (box != null) {
			Point p = new Point(0, 0);
			box.findAbsolutePosition(p);
			// The box's absolute page position is made relative to the given origin, e.g. a box at
			// (120, 300) with origin (0, 250) lands at (120, 50).
			setLocation(p.x - originX, p.y - originY);
		}
	}
	
	protected void processEvent(AWTEvent e) {
		// The factory sees every enabled event first and decides whether standard AWT processing,
		// and with it the listeners and process overrides, runs at all.
		if (factory.onComponentEvent(this, e))
			super.processEvent(e);
	}
	
}
