/*
 * Shows an HTML select element as an AWT List, in multiple selection mode when the element allows
 * several choices. The items are rebuilt from the element's options only when their texts differ
 * from what is shown, and each option marked selected is selected in the list. Selection changes
 * from the element are replayed option by option, while user selection events hand the row index
 * to the element. The updating flag marks the widget's own changes so that item events fired
 * during them are ignored. Label changes replace one row in place and ask the layout box to
 * reflow.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class FormSelectList extends List implements DSelectElement.SelectPainter, ItemListener, Movable {
	private TheFactory						factory;
	private DSelectElement						selectElement;
	private ObjectBox						box;
	/**
	 * True while the list is being changed from the element's side; item events seen then are
	 * ignored.
	 */
	private boolean							updating;
	
	/**
	 * The row count sets how many items are visible without scrolling.
	 */
	FormSelectList(TheFactory factory, DElement element, int nRows) {
		super(nRows);
		this.factory = factory;
		selectElement = (DSelectElement) element;
		
		if (selectElement.getMultiple()) setMultipleMode(true);

		rebuildItems();
		
		setEnabled(!selectElement.getDisabled());
		
		addItemListener(this);
				enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
								 AWTEvent.MOUSE_EVENT_MASK);
	}
	
	private void rebuildItems() {

		int i = 0;
		int n = getItemCount();

		DOptionElement option = selectElement.firstDOption();
		// Walks shown rows and options side by side and stops at the first text mismatch or when
		// either list runs out.
		for (; i < n && option != null; option = selectElement.nextDOption(option), i++) {
			String text = getItem(i);
			String optText = option.getTextOrEmptyString();
			// The length test is a cheap early check before the full string comparison.
			if (text.length() != optText.length() || !text.equals(optText))
				break;
		}

		// Both lists ended together with all texts equal, so the rows and their selection are left
		// as they are, e.g. rows [a, b] with options [a, b] end at i = 2 = n with no option left.
		if (i == n && option == null) return;
		
		updating = true;
		removeAll();
				
		option = selectElement.firstDOption();
		i = 0;
		for (; option != null; option = selectElement.nextDOption(option), i++) {
			add(option.getTextOrEmptyString());
			// The selection comes from each option's own flag, so several rows can be selected in
			// multiple mode.
			if (option.getSelected()) select(i);
		}
		
		updating = false;
	}
	
	private void syncSelection() {
		updating = true;
		DOptionElement option = selectElement.firstDOption();
		int i = 0;
		for (; option != null; option = selectElement.nextDOption(option), i++) {
			// Each option's flag sets its row's state, and index i follows the option order.
			if (option.getSelected()) select(i);
			else deselect(i);
		}
		updating = false;		
	}
	
	public void itemStateChanged(ItemEvent e) {
		if (updating) return;
		// For a List the event item is the row index as an Integer; any other item is ignored.
		Object o = e.getItem();
		if (o instanceof Integer) {
			int index = ((Integer) o).intValue();
			selectElement.setSelectedIndexByUser(index);
		}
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
		// A null label or one equal to the shown text leaves the row untouched.
		if (newLbl != null && !(getItem(index).equals(newLbl))) {
			// The row text is replaced in place at the same index.
			replaceItem(newLbl, index);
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
		// Attaching to a box rebuilds the rows again, so options added since construction appear.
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
		// The list lays itself out before moving to the box's page position taken relative to the
		// origin.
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
