/*
 * Shows an HTML select element as an AWT drop-down Choice. The items are rebuilt from the
 * element's options only when their texts differ from what is already shown, and the element's
 * selected index is then pushed into the widget. A user pick is handed to the element as a user
 * selection. The updating flag marks the widget's own changes so that item events fired during
 * them are ignored. Option label changes replace one item in place and ask the layout box to
 * reflow, since the widget's preferred size may change.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class FormSelectChoice extends Choice implements DSelectElement.SelectPainter, ItemListener, Movable {
	private TheFactory						factory;
	private DSelectElement						selectElement;
	private ObjectBox						box;
	/**
	 * True while the widget is being changed from the element's side; item events seen then are
	 * ignored.
	 */
	private boolean							updating;
	
	FormSelectChoice(TheFactory factory, DElement element) {
		this.factory = factory;
		selectElement = (DSelectElement) element;
		
		rebuildItems();
		
				enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
								 AWTEvent.MOUSE_EVENT_MASK);
		addItemListener(this);
	}
	
	private void rebuildItems() {
		
		int i = 0;
		int n = getItemCount();

		DOptionElement option = selectElement.firstDOption();
		// Walks shown items and options side by side and stops at the first text mismatch or when
		// either list runs out.
		for (; i < n && option != null; option = selectElement.nextDOption(option), i++) {
			String text = getItem(i);
			String optText = option.getTextOrEmptyString();
			// The length test is a cheap early check before the full string comparison.
			if (text.length() != optText.length() || !text.equals(optText))
				break;
		}

		// A rebuild is needed unless both lists ended together, e.g. shown items [a, b] with
		// options [a, b, c] end at i = 2 = n with option c still left, so everything is rebuilt.
		if (i != n || option != null) {
			updating = true;
			removeAll();
					
			option = selectElement.firstDOption();
			i = 0;
			for (; option != null; option = selectElement.nextDOption(option), i++) {
				addItem(option.getTextOrEmptyString());
			}
			
			setEnabled(!selectElement.getDisabled());
			updating = false;
		}
		
		// Runs whether or not a rebuild took place, so the selection always matches the element
		// afterwards.
		syncSelection();
	}
	
	private void syncSelection() {
		updating = true;
		int index = selectElement.getSelectedIndex();
		// An index of -1 or one past the shown items leaves the current choice as it is.
		if (index >= 0 && index < getItemCount()) select(index);
		updating = false;
	}
	
	public void itemStateChanged(ItemEvent e) {
		if (updating) return;
		
		// A Choice always has one selected entry, so the widget's selected index is passed as the
		// user's selection.
		selectElement.setSelectedIndexByUser(getSelectedIndex());
	}

	public void onElementAttrChange(DElement element, DAttr diff) {
		setEnabled(!selectElement.getDisabled());
	}
		
	public void onOptionSelectionChange() {
		syncSelection();
	}
	
	public void onOptionAttrChange(DOptionElement option, DAttr diff) {
		int index = selectElement.getOptionIndex(option);
		if (index < 0 || index >= getItemCount()) return;
		updating = true;
		String newLbl = option.getLabel();
		// A null label or one equal to the shown text leaves the item untouched.
		if (newLbl != null && !(getItem(index).equals(newLbl))) {
			remove(index);
			// A Choice has no replace, so the item is removed and a new one inserted at the same
			// index.
			insert(newLbl, index);
			box.invalidate();
			box.reqReflow();
		}
		updating = false;
	}
	
	public void dispose() {
		Container parent = getParent();
		if (parent != null) parent.remove(this);
	}
	
	public void setBox(ObjectBox box) {
		this.box = box;
		factory.checkAwtTree(this, this);
		// Attaching to a box rebuilds the items again, so options added since construction appear.
		if (box != null) rebuildItems();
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
		if (box != null) setVisible(box.checkIfVisible());
	}

	public void syncLocation(int originX, int originY){
		// The widget lays itself out before moving to the box's page position taken relative to
		// the origin.
		super.doLayout();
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
	
}
