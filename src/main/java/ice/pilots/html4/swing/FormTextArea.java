/*
 * Shows a textarea form element as an editable text area inside a scroll pane and keeps the
 * element's value and the widget's text in step both ways. The constructor sizes the area from the
 * rows and cols attributes. It then loads the value and read-only flag through checkAttributes and
 * only after that starts listening to the document, so that each edit writes the whole text back
 * to the element. Attribute changes run checkAttributes again. setBox asks the factory to place
 * the component under the right container, and the Movable methods position and show it from its
 * layout box.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormTextArea 
	extends JScrollPane 
	implements ObjectPainter, DocumentListener, Movable
{
	private TheFactory factory;
	private DTextAreaElement element;
	private ObjectBox box;
	private JTextArea ta;
	
	FormTextArea(TheFactory factory, DElement el)
	{
		this.factory = factory;
		element = (DTextAreaElement)el;

		int rows = el.getAttributeAsInt("rows");
		int cols = el.getAttributeAsInt("cols");
		// A negative rows or cols value falls back to a 2 by 20 area.
		if (rows < 0)
			rows = 2;
		if (cols < 0)
			cols = 20;

		ta = new MyTextArea(rows, cols, factory, element);
		setViewportView(ta);
		checkAttributes();
		
		// set caret position to the beginning
		ta.setCaretPosition(0);
		
		ta.getDocument().addDocumentListener(this);
		
		setOpaque(true);
	}

	private void checkAttributes()
	{
		ta.setEditable(!element.getReadOnly());

		String value = element.getValue();
		// The text is replaced only when the value differs, because setText fires removal and
		// insertion events that the listeners below turn into element.setValue calls.
		if (value != null)
			if (!value.equals(ta.getText()))
				ta.setText(value);
	}

	/**
	 * Every insertion, removal or attribute change copies the full current text to the element,
	 * not just the changed range.
	 */
	public void insertUpdate(DocumentEvent ev)
	{
		element.setValue(ta.getText());
	}

	public void removeUpdate(DocumentEvent ev)
	{
		element.setValue(ta.getText());
	}

	public void changedUpdate(DocumentEvent ev)
	{
		element.setValue(ta.getText());
	}

	public void onElementAttrChange(DElement el, DAttr attr)
	{
		checkAttributes();
	}

	public void setFont(Font f)
	{
		super.setFont(f);
		// These setters can run while the scroll pane itself is being constructed, before ta is
		// assigned, which is why ta is checked for null.
		if (ta != null)
			ta.setFont(f);
	}

	public void setBackground(Color c)
	{
		super.setBackground(c);
		if (ta != null)
			ta.setBackground(c);
	}

	public void setForeground(Color c)
	{
		super.setForeground(c);
		if (ta != null)
			ta.setForeground(c);
	}

	public void dispose()
	{
		Container parent = getParent();
		if (parent != null)
			parent.remove(this);
	}
	
// ObjectPainter:
	public void setBox(ObjectBox box)
	{
		this.box = box;
		// The factory reparents this component into a scroller's view or the document panel,
		// depending on where the new box sits.
		factory.checkAwtTree(this, this);
	}
	public ObjectBox getBox() { return box; }
	public int getPrefWidth()
	{
		return getPreferredSize().width;
	}
	public int getPrefHeight()
	{
		return getPreferredSize().height;
	}
	public void setPainterSize(int w, int h)
	{
		setSize(w, h);
	}
	/**
	 * Nothing to draw here: the Swing component paints itself.
	 */
	public void draw(Graphics g)
	{
	}

// Movable:
	public void applyVisibility()
	{
		if (box != null)
			setVisible(box.checkIfVisible());
	}
	/**
	 * The box's absolute position is shifted by the scroll offsets. For example, a box at (120,
	 * 300) with offsets (0, 250) is placed at (120, 50).
	 */
	public void syncLocation(int xOffset, int yOffset)
	{
		if (box != null) {
			Point pt = new Point(0, 0);
			box.findAbsolutePosition(pt);
			
			setLocation(pt.x - xOffset, pt.y - yOffset);
		}
	}
}
