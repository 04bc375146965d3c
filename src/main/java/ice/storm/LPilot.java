package ice.storm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * A lightweight pilot: content of a known size that paints itself, rather than a widget tree.
 * Unless a subclass makes its own, the component is a plain lightweight one that paints the pilot.
 */
public abstract class LPilot extends Pilot {

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void paint(Graphics g);

	/**
	 * Asks the pilot to show its content at the given size; ignored unless a subclass can scale.
	 */
	public void setSize(int width, int height) {
	}

	/**
	 * Only size and paint are needed for this default, so subclasses with their own widget
	 * override it.
	 */
	public Component createComponent() {
		return new PilotComponent(this);
	}

	/**
	 * Paints the pilot at the top left corner; its preferred size is the pilot's size. A click
	 * gives it the focus and the focus makes its viewport the active one.
	 */
	static class PilotComponent extends Component implements FocusListener {
		private final LPilot pilot;

		PilotComponent(LPilot pilot) {
			this.pilot = pilot;
			addFocusListener(this);
			// The press requests the focus so that focusGained fires and makes this viewport the
			// active one.
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					requestFocus();
				}
			});
		}

		/**
		 * Asked anew on every layout, so a pilot whose size changes reports the new size.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(pilot.getWidth(), pilot.getHeight());
		}

		public void paint(Graphics g) {
			pilot.paint(g);
		}

		public void focusGained(FocusEvent e) {
			pilot.viewportBecameActive();
		}

		/**
		 * Losing the focus leaves the viewport active; only a gain changes it.
		 */
		public void focusLost(FocusEvent e) {
		}
	}
}
