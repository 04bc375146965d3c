/*
 * Swing push button standing for a form input element; Swing paints it as an absolutely placed
 * child of the document panel. Its label follows the element's value, and its enabled state
 * follows the element's disabled flag. Attribute changes refresh one of these. The assigned
 * ObjectBox supplies position and visibility, and the factory filters its events.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JButton;

class FormInputButton extends JButton implements ObjectPainter, Movable {
	private TheFactory factory;
	private DInputElement element;
	private ObjectBox box;

	FormInputButton(TheFactory factory, DElement e, String value) {
		// The label starts as the given value and is replaced by the element's own value when that
		// is non-null.
		super(value);
		this.factory = factory;
		this.element = (DInputElement) e;
		if ((value = this.element.getValue()) != null)
			setText(value);
		checkAttributes();
	}

	private void checkAttributes() {
		setEnabled(!element.getDisabled());
	}

	public void onElementAttrChange(DElement elem, DAttr attr) {

		String newValue = this.element.getValue();
		// A text change relayouts the box because the button size may change. Only one of this or
		// the enabled-state refresh runs per call.
		if (newValue != null && !newValue.equals(getText())) {
			setText(newValue);
			// the new text may change the button size, so relayout the box
			box.invalidate();
			box.reqReflow();
		} else {
			checkAttributes();
		}
	}

	public void dispose() {
		Container parent = getParent();
		if (parent != null)
			parent.remove(this);
	}

	public void setBox(ObjectBox box) {
		// Until a box is set, applyVisibility and syncLocation do nothing.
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

	public void setPainterSize(int w, int h) {
		setSize(w, h);
	}

	/**
	 * Empty because Swing paints the button itself.
	 */
	public void draw(Graphics g) {
	}

	public void applyVisibility() {
		if (box != null)
			setVisible(box.checkIfVisible());
	}

	public void syncLocation(int sx, int sy) {
		if (box != null) {
			Point p = new Point(0, 0);
			box.findAbsolutePosition(p);
			// The absolute document position minus the scroll offset gives panel coordinates. A
			// box at (50,900) with sy=800 lands at (50,100).
			setLocation(p.x - sx, p.y - sy);
		}
	}

	protected void processEvent(AWTEvent evt) {
		if (factory.onComponentEvent(this, evt))
			super.processEvent(evt);
	}

} // end class FormInputButton
