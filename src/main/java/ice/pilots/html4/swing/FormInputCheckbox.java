/*
 * Swing checkbox standing for a form checkbox element, kept in step both ways. User clicks write
 * the checked state to the element and dispatch a change. Attribute changes on the element refresh
 * the selection and the enabled state. The ObjectBox supplies position and visibility, and the
 * factory filters its events.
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

class FormInputCheckbox extends JCheckBox implements ObjectPainter,
		ItemListener, Movable {
  private TheFactory factory;
  private DInputElement element;
  private ObjectBox box;

  FormInputCheckbox(TheFactory factory, DElement e) {
		this.factory = factory;
		this.element = (DInputElement) e;
		// Initial state is taken from the element before the listener is added, so it dispatches
		// no change.
		setSelected(this.element.getChecked());
		checkAttributes();
		addItemListener(this);
		// Non-opaque so the document background painted by the panel shows through.
		setOpaque(false);
  }

  private void checkAttributes() {
		setEnabled(!element.getDisabled());
  }

  public void itemStateChanged(ItemEvent e) {
		// setSelected in onElementAttrChange also fires this listener. The element already matches
		// then, so no change is dispatched and no loop starts.
		if (element.getChecked() != isSelected()) {
			element.setChecked(isSelected());
			element.dispatchChange();
		}
  }

  public void onElementAttrChange(DElement elem, DAttr attr) {
		checkAttributes();
		// Refreshed on every attribute change, whichever attribute changed.
		setSelected(element.getChecked());
  }

  public void dispose() {
		Container parent = getParent();
		if (parent != null)
			parent.remove(this);
  }

  /**
   * With a null box, applyVisibility and syncLocation leave the checkbox unchanged.
   */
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

  public void setPainterSize(int w, int h) {
		setSize(w, h);
  }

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
	  // Document position minus the scroll offset; a box at (10,500) with sy=450 is placed at
	  // (10,50).
	  setLocation(p.x-sx, p.y-sy);
		}
  }

  protected void processEvent(AWTEvent evt) {
		// Swing's own handling, including toggling on click, runs only when the factory returns
		// true.
		if (factory.onComponentEvent(this, evt))
	  super.processEvent(evt);
  }

} // end class FormInputCheckbox
