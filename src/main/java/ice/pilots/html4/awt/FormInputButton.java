/*
 * AWT button for a form input element, acting as painter for its layout box and as a Movable
 * widget on the document panel. The label comes from the element's value and the enabled state
 * from its disabled flag, both reread on attribute changes. The layout sizes it from its preferred
 * size, and events pass through the factory's filter first.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

class FormInputButton extends Button implements ObjectPainter, Movable {
	private TheFactory factory;
	private DInputElement element;
	private ObjectBox box;

	FormInputButton(TheFactory factory, DElement element, String label) {
		super(label);
		this.factory = factory;
		this.element = (DInputElement) element;

		String s = this.element.getValue();
		if (s != null) {
		    setLabel(s);
		}
		setEnabled(!this.element.getDisabled());
		enableEvents(
		  AWTEvent.FOCUS_EVENT_MASK
		| AWTEvent.MOUSE_EVENT_MASK
		| AWTEvent.KEY_EVENT_MASK
		);
	}

	// propagate changed values to component
	public void onElementAttrChange(DElement element, DAttr attr) {
		// A changed label alters the preferred size, so the box is invalidated and reflowed; this
		// call returns before the enabled state is reread.
		String label = this.element.getValue();
		if (label != null && !label.equals(getLabel())) {
			setLabel(label);
			// Assumes setBox has already run.
			box.invalidate();
			box.reqReflow();
			return;
		}
		setEnabled(!this.element.getDisabled());
	}

	public void dispose() {
		Container parent = getParent();
		if (parent != null) {
			parent.remove(this);
		}
	}

	public boolean isFocusTraversable() {
		return false;
	}

	public void setBox(ObjectBox box) {
		this.box = box;
		factory.checkAwtTree(this, this);
	}

	public ObjectBox getBox() {
		return box;
	}

	public int getPrefWidth() {
		return getPreferredSize().width;
	}

	public int getPrefHeight() {
		return getPreferredSize().height;
	}

	public void setPainterSize(int width, int height) {
		setSize(width, height);
	}

	public void draw(Graphics g) {
		if (isVisible()) {
			// displayed
		} else {
			// hidden
			g.setColor(Color.lightGray);
			g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
		}
	}

	// Movable interface
	public void applyVisibility() {
		// Without a box the visibility is left unchanged.
		if (box != null) {
			setVisible(box.checkIfVisible());
		}
	}

	public void syncLocation(int panelX, int panelY) {
		if (box != null) {
			Point p = new Point(0, 0);
			box.findAbsolutePosition(p);
			setLocation(p.x - panelX, p.y - panelY);
		}
	}

	// let the factory filter events first
	protected void processEvent(AWTEvent ev) {
		if (factory.onComponentEvent(this, ev)) {
			super.processEvent(ev);
		}
	}

}
