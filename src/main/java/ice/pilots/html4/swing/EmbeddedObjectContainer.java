/*
 * A null-layout Swing panel that holds an embedded object and follows its ObjectBox, shown only
 * while the box reports itself visible and moved to the box's position.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;

import java.awt.Point;

import javax.swing.JPanel;

/**
 * Swing holder for an embedded object, placed over its ObjectBox.
 */
class EmbeddedObjectContainer extends JPanel implements Movable {

	EmbeddedObject object;

	EmbeddedObjectContainer(EmbeddedObject object) {
		super(null);
		this.object = object;
	}

	public void setSize(int width, int height) {
		super.setSize(width, height);
		validate();
	}

	public void applyVisibility() {
		ObjectBox box = object.getBox();
		setVisible(box != null && box.checkIfVisible());
	}

	public void syncLocation(int panelX, int panelY) {
		ObjectBox box = object.getBox();
		if (box != null) {
			Point p = new Point(0, 0);
			// The box's absolute position minus the panel origin gives a location relative to that
			// panel; with no box the location is left unchanged.
			box.findAbsolutePosition(p);
			setLocation(p.x - panelX, p.y - panelY);
		}
	}
}
