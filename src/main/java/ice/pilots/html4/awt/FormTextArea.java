/*
 * Mirrors an HTML textarea element with an AWT TextArea. Each edit writes the whole text into the
 * element's value at once, while a change event is dispatched only when focus is lost for good and
 * the text differs from the snapshot taken when focus arrived. Attribute changes on the element
 * push read-only, disabled and value back into the widget through syncWithElement. Position and
 * visibility come from the layout box given to setBox.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class FormTextArea extends TextArea implements ObjectPainter, TextListener, Movable {
	private TheFactory						factory;
	private DTextAreaElement					textAreaElement;
	private ObjectBox						box;
	/**
	 * Text captured when focus was gained; null means no capture is pending.
	 */
	private String							textOnFocus;
	
	FormTextArea(TheFactory factory, DElement element) {
		this.factory = factory;
		textAreaElement = (DTextAreaElement) element;
		
		int rows = element.getAttributeAsInt("rows");
		int cols = element.getAttributeAsInt("cols");
		
		// Only negative values get defaults, so a rows attribute of 0 stays 0 and gives one row
		// below.
		if (rows < 0) rows = 2;
		if (cols < 0) cols = 20;
		
		// One extra row and column is added, e.g. rows 5 and cols 40 give a 6 by 41 area.
		setRows(rows+1);
		setColumns(cols+1);
		
		String text = textAreaElement.getValue();
		// The text is set here first, and syncWithElement below then finds it unchanged.
		if (text != null) setText(text);
		
		syncWithElement();
		addTextListener(this);
				enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
								 AWTEvent.MOUSE_EVENT_MASK);
		setFocusTraversalKeysEnabled(false); // Tab goes to the page's focus manager
	}
	
	private void syncWithElement() {
		setEditable(!textAreaElement.getReadOnly());
		setEnabled(!textAreaElement.getDisabled());
		String value = textAreaElement.getValue();
		if (value != null) {
			// Setting the text only when it differs avoids resetting the widget's text and caret
			// for an unchanged value.
			if (!((value).equals(getText())))
				setText(value);
		}
	}
	
	public void textValueChanged(TextEvent e) {
		String text = getText();
		// There is no length limit here; the full text goes to the element on every edit.
		textAreaElement.setValue(text);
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
		if (!(text.equals(textOnFocus))) textAreaElement.dispatchChange();
		textOnFocus = null;
	}
	
}
