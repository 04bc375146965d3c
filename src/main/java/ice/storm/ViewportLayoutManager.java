/*
 * Hands a viewport's container over to the viewport itself. The area inside the container's insets
 * goes to Viewport.viewportLayout, and the size asked for is the pilot component's preferred size
 * plus the insets.
 */
package ice.storm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays out a viewport's container: the inner area of the container goes to the viewport, which
 * sizes its pilot component or its frameset.
 */
public class ViewportLayoutManager implements LayoutManager {
	private final Viewport viewport;

	public ViewportLayoutManager(Viewport viewport) {
		this.viewport = viewport;
	}

	public void addLayoutComponent(String name, Component comp) {
	}

	public void removeLayoutComponent(Component comp) {
	}

	/**
	 * For example, a 300x200 pilot in a container with insets of 4 on each side asks for 308x208.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Component c = viewport.getPilotComponent();
		Dimension d = (c != null) ? c.getPreferredSize() : parent.getSize();
		Insets in = parent.getInsets();
		return new Dimension(d.width + in.left + in.right, d.height + in.top + in.bottom);
	}

	public Dimension minimumLayoutSize(Container parent) {
		Insets in = parent.getInsets();
		return new Dimension(in.left + in.right, in.top + in.bottom);
	}

	/**
	 * For example, a 400x300 container with a top inset of 20 and 5 on the other sides calls
	 * viewportLayout(5, 20, 390, 275).
	 */
	public void layoutContainer(Container parent) {
		Insets in = parent.getInsets();
		Dimension d = parent.getSize();
		viewport.viewportLayout(in.left, in.top, d.width - in.left - in.right,
				d.height - in.top - in.bottom);
	}
}
