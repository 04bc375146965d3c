/*
 * Wraps an embedded object in a panel that the document panel places like a Movable widget, at its
 * box's absolute position minus the scroll offset.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import java.awt.Panel;
import java.awt.Point;

class EmbeddedObjectContainer extends Panel implements Movable {

	EmbeddedObject object;

	EmbeddedObjectContainer(EmbeddedObject object) {
		super();
		this.object = object;
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
		validate();
	}

	// Movable interface
	public void applyVisibility() {
		ObjectBox box = object.getBox();
		if (box != null) {
			setVisible(box.checkIfVisible());
		} else {
			// Without a box the panel stays hidden.
			setVisible(false);
		}
	}

	public void syncLocation(int panelX, int panelY) {
		ObjectBox box = object.getBox();
		if (box != null) {
			Point p = new Point(0, 0);
			box.findAbsolutePosition(p);
			// Box position is in document coordinates; subtracting the scroll offset gives panel
			// coordinates.
			setLocation(p.x - panelX, p.y - panelY);
		}
	}

}
