package ice.pilots.html4.swing;

import java.awt.Graphics;
import java.awt.Panel;

/**
 * Heavyweight host of the lightweight document panel; DocPanel paints through it directly, so
 * update does not clear first.
 */
class HeavyPanel extends Panel {
	/**
	 * Skipping the default clear to background avoids a flash between the clear and the paint.
	 */
	public void update(Graphics g) {
		paint(g);
	}
}
