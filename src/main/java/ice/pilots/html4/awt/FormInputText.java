/*
 * Mirrors an HTML text input element with an AWT TextField. Every edit is cut to the maximum
 * length and written to the element's value at once, while the change event is held back until
 * focus is lost for good and the text differs from what it was when focus arrived. Attribute
 * changes on the element flow back through syncWithElement, which sets editability, enablement,
 * the length limit and the text. Position and visibility come from the layout box given to setBox.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class FormInputText extends TextField implements ObjectPainter, TextListener, Movable {
	private TheFactory					factory;
	private DInputElement					element;
	private ObjectBox					box;
	/**
	 * Length limit used when the element gives no positive maximum length.
	 */
	private int							maxChars = 100;
	/**
	 * Text captured when focus was gained; null means no capture is pending.
	 */
	private String						textOnFocus;
	
	FormInputText(TheFactory factory, DElement item) {
		this.factory = factory;
		element = (DInputElement) item;
		syncWithElement();
		int size = element.getAttributeAsInt("size");
		// A missing or non-positive size attribute falls back to 20 columns.
		if (size <= 0) size = 20;
		setColumns(size);
		setBackground(Color.white);
		setFont(new Font("Monospaced", Font.PLAIN, 12));
				enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
								 AWTEvent.MOUSE_EVENT_MASK);
		setFocusTraversalKeysEnabled(false); // Tab goes to the page's focus manager
		addTextListener(this);
	}
	
	private void syncWithElement() {
		setEditable(!element.getReadOnly());
		setEnabled(!element.getDisabled());
		int limit = element.getMaxLength();
		// A limit of zero or less keeps the previous value, which is 100 at first.
		if (limit > 0) maxChars = limit;
		String value = element.getValue();
		if (value != null) {
			// Setting the text only when it differs avoids resetting the widget's text and caret
			// for an unchanged value.
			if (!((value).equals(getText())))
				setText(value);
		}
	}
	
	public void textValueChanged(TextEvent e) {
		String text = getText();
		int caretPos;
		// Over-long text is cut and the caret kept within it, e.g. with a limit of 5, "abcdefg"
		// with the caret at 7 becomes "abcde" with the caret at 5.
		if (text.length() > maxChars) {
			caretPos = getCaretPosition();
			if (caretPos > maxChars) caretPos = maxChars;
			text = text.substring(0, maxChars);
			setText(text);
			setCaretPosition(caretPos);
		}
		// The element's value follows every edit, not just focus loss.
		element.setValue(text);
	}
	
	public void onElementAttrChange(DElement element, DAttr diff) {
		syncWithElement();
	}
	
	public void dispose() {
		Container parent = getParent();
		if (parent != null) parent.remove(this);
	}
		
	public void setBox(ObjectBox box) {
		this.box = box;
		factory.checkAwtTree(this, this);
	}
	
	public ObjectBox getBox() { return box; }
		
	public int getPrefWidth() { return getPreferredSize().width; }
	public int getPrefHeight() { return getPreferredSize().height; }
		
	public void setPainterSize(int width, int height) {
		setSize(width, height);
	}

	public void draw(Graphics g) {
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
			setLocation(p.x - originX, p.y - originY);
		}
	}
	
	protected void processEvent(AWTEvent e) {
		if (factory.onComponentEvent(this, e))
			super.processEvent(e);
	}
	
	protected void processFocusEvent(FocusEvent evt) {
		int id = evt.getID();
		if (id == FocusEvent.FOCUS_GAINED) {
			// A snapshot already held is kept, so a second gain without a permanent loss in
			// between does not move the baseline.
			if (textOnFocus == null) textOnFocus = getText();
		} else if (id == FocusEvent.FOCUS_LOST) {
			onFocusLost(evt);
		}
		super.processFocusEvent(evt);
	}
	
	private void onFocusLost(FocusEvent evt) {
		// A temporary loss keeps the snapshot, so the comparison waits until focus leaves for
		// good.
		if (evt.isTemporary()) return;
		String text = getText();
		// The change event fires only when the text differs from the snapshot; the snapshot is
		// then cleared for the next focus.
		if (!(text.equals(textOnFocus))) element.dispatchChange();
		textOnFocus = null;
	}
}
