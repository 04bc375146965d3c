/*
 * Mirrors an HTML file upload input with a Panel that holds a text field for the path and a Browse
 * button. The button opens a file dialog and puts the chosen path into the text field; typed or
 * chosen text is cut to the maximum length and written to the element's value on each text change.
 * Focus events from the inner text field are fed into the panel's own focus handling, where a
 * snapshot taken on focus gain is compared on permanent focus loss to decide whether a change
 * event is dispatched. Attribute changes on the element are pushed into the text field, and the
 * layout box supplies position and visibility.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

class FormInputUpload extends Panel implements ObjectPainter, TextListener, Movable, ActionListener {
	private TheFactory					factory;
	private DInputElement					element;
	private ObjectBox					box;
	private TextField			    		text;
	private Button						button;
	/**
	 * Hidden frame created only to own the file dialog.
	 */
	private Frame							frame;
	private FileDialog 					fileDialog;
	/**
	 * Length limit used when the element gives no positive maximum length.
	 */
	private int							maxChars = 100;
	/**
	 * Text field contents captured when focus was gained; null means no capture is pending.
	 */
	private String						textOnFocus;
	
	FormInputUpload(TheFactory factory, DElement item) {
		this.factory = factory;
		element = (DInputElement) item;

		// create components
		text = new TextField();
		button = new Button("Browse");
		frame = new Frame();
		fileDialog = new FileDialog(frame);
		
		// discolor button
		button.setBackground(Color.lightGray);

		// sync up with element
		syncWithElement();

		// configure text
		int size = element.getAttributeAsInt("size");
		// A missing or non-positive size attribute gives a 20-column path field.
		if (size <= 0) size = 20;
		text.setColumns(size);
		
		// configure panel
		setLayout(new BorderLayout());
		// BorderLayout lets the path field take the spare width while the button keeps its
		// preferred width on the right.
		add(text, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
		text.setBackground(Color.white);
		text.setFont(new Font("Monospaced", Font.PLAIN, 12));
		// These masks cover the panel itself; the inner text field's focus events arrive through
		// the listener added below.
		enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
			    	AWTEvent.MOUSE_EVENT_MASK);
		// add listeners
		text.addTextListener(this);
		button.addActionListener(this);
		// The inner text field takes the focus, so its focus events are handled as the panel's.
		text.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) { processFocusEvent(e); }
			public void focusLost(FocusEvent e) { processFocusEvent(e); }
		});
	}
	
	private void syncWithElement() {
		text.setEditable(!element.getReadOnly());
		text.setEnabled(!element.getDisabled());
		int limit = element.getMaxLength();
		// A limit of zero or less keeps the previous value, which is 100 at first.
		if (limit > 0) maxChars = limit;
		String value = element.getValue();
		if (value != null) {
			if (!((value).equals(text.getText())))
				text.setText(value);
		}
	}
	
	public void textValueChanged(TextEvent e) {
		String str = text.getText();
		// Over-long text is cut and the caret placed at its end, e.g. with a limit of 4, "C:/abc"
		// becomes "C:/a" with the caret at 4.
		if (str.length() > maxChars) {
			str = str.substring(0, maxChars);
			text.setText(str);
			text.setCaretPosition(maxChars);
		}
		element.setValue(str);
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

	public boolean isFocusTraversable() { return false; }

	public void draw(Graphics g) {
		if (isVisible()) return;
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	}

	public void applyVisibility() {
		if (box != null){
			boolean vis = box.checkIfVisible();
			// The panel is laid out before it is shown so the field and button have sizes and
			// positions when they first appear.
			if (!isValid()) validate();
			setVisible(vis);
		}
	}

	public void syncLocation(int originX, int originY){
		if (box != null) {
			Point p = new Point(0, 0);
			box.findAbsolutePosition(p);
			setLocation(p.x - originX, p.y - originY);
		}
	}
	
	public void actionPerformed(ActionEvent e){
		// Shows the file dialog; the path is read from it once it has been closed.
		fileDialog.show();
		// dialog cancelled: keep the current text
		if (fileDialog.getFile() == null) return;
		// The full path joins the directory and the file name as the dialog returns them.
		String location =  fileDialog.getDirectory() + fileDialog.getFile();
		text.setText(location);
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
			if (textOnFocus == null) textOnFocus = text.getText();
		} else if (id == FocusEvent.FOCUS_LOST) {
			onFocusLost(evt);
		}
		super.processFocusEvent(evt);
	}
	
	private void onFocusLost(FocusEvent evt) {
		// A temporary loss keeps the snapshot, so the comparison waits until focus leaves for
		// good.
		if (evt.isTemporary()) return;
		String str = text.getText();
		// The change event fires only when the path text differs from the snapshot; the snapshot
		// is then cleared for the next focus.
		if (!(str.equals(textOnFocus))) element.dispatchChange();
		textOnFocus = null;
	}
	
		
}
