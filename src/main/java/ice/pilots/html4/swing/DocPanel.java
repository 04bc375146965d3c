/*
 * Paints the laid-out document and hosts its form components as absolutely placed children, all
 * offset by the scroll position sx, sy. doLayout records the panel width and calls reflowImpl.
 * reflowImpl lays out the CSSLayout, fits the scroll bar ranges and visibility to the result, then
 * re-places the children. scroll changes the offset, re-places the children and repaints. Every
 * AWT event first passes the factory's filter.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

class DocPanel extends JPanel {

	private TheFactory factory;
	DocView docView;

	/**
	 * Current scroll offset in document pixels. paintInto translates by its negation, and Movable
	 * children are placed at their absolute position minus it.
	 */
	int sx = 0, sy = 0;
	int nsx = 0, nsy = 0;
	/**
	 * Set by DocView.beginAutoLayout (both to 2) and endAutoLayout (max to 0).
	 */
	int auto_delay_counter = 0, max_auto_delay = 2;

	DocPanel(TheFactory factory, DocView docView) {
		this.factory = factory;
		this.docView = docView;
		// Enabling these masks makes processEvent receive focus, key and mouse events even when no
		// listener is registered, so the factory filter always sees them.
		enableEvents(AWTEvent.FOCUS_EVENT_MASK
				| AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
		// With no layout manager, children keep only the positions that syncLocation gives them.
		setLayout(null);
	}

	public boolean isFocusTraversable() {
		return true;
	}

	public boolean isManagingFocus() {
		return true;
	}

	/**
	 * Moves the Movable children to the current scroll position and updates
	 * their visibility.
	 */
	void scrollLightweightChildren() {
		int count = getComponentCount();
		for (int i = 0; i < count; i++) {
			Component c = getComponent(i);
			// Only JComponent children are handled here. Movable ones follow the scroll offset and
			// their box's visibility, and any other JComponent is forced visible.
			if (c != null && c instanceof JComponent) {
				if (c instanceof Movable) {
					Movable m = (Movable) c;
					m.syncLocation(sx, sy);
					m.applyVisibility();
				} else if (!c.isVisible())
					c.setVisible(true);
			}
		}
	}

	public void doLayout() {
		// viewWidth is stored before reflowing, so DocView and paintInto see the width the layout
		// was run with.
		docView.viewWidth = getSize().width;
		reflowImpl(docView.viewWidth);
	}

	void scroll(int x, int y) {
		// canScroll clamps the target to the scrollable range and returns false when that equals
		// the current offset, so scrolling to the same spot does no repaint.
		if (!docView.canScroll(x, y))
			return;
		nsx = x;
		nsy = y;
		sx = nsx;
		sy = nsy;
		// With a heavyweight AWT container, the repaint is done later on the event thread by
		// calling update with its graphics, which are disposed in finally.
		if (docView.heavyPanel != null)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					scrollLightweightChildren();
					Graphics g = docView.heavyPanel.getGraphics();
					try {
						docView.heavyPanel.update(g);
					} finally {
						g.dispose();
					}
				}
			});
		else {
			scrollLightweightChildren();
			repaint();
		}
	}

	void reflowImpl(int viewWidth) {
		CSSLayout cssLayout = docView.cssLayout;
		// Layout runs first so that getHeight and getWidth below describe the new content.
		cssLayout.layout(viewWidth, getSize().height);
		JScrollBar vbar = docView.vbar;
		JScrollBar hbar = docView.hbar;
		if (vbar != null && isVisible()) {
			boolean changed = false;
			int newSy = vbar.getValue();
			int h = cssLayout.getHeight();
			int sh = getSize().height;
			// The visible extent is capped at the content size. Content 300 px tall in a 500 px
			// panel gives an extent of 300.
			if (sh >= h)
				sh = h;
			// If the content shrank past the current position, the position is pulled back to the
			// last full page. For example h=1000, sh=400 and value 800 becomes 600, and sy is
			// updated so painting matches the bar.
			if (newSy + sh >= h) {
				newSy = h - sh;
				nsy = newSy;
				sy = newSy;
			}
			// Arguments are value, extent, min and max. One block step is a page, and one unit
			// step is 20 px, which mouseWheelMoved also uses.
			vbar.setValues(newSy, sh, 0, h);
			vbar.setBlockIncrement(sh);
			vbar.setUnitIncrement(20);
			// hbar is read without a null check; DocView creates it together with vbar.
			int newSx = hbar.getValue();
			int w = cssLayout.getWidth();
			int sw = getSize().width;
			if (sw >= w)
				sw = w;
			if (newSx + sw >= w) {
				newSx = w - sw;
				nsx = newSx;
				sx = newSx;
			}
			hbar.setValues(newSx, sw, 0, w);
			hbar.setBlockIncrement(sw);
			hbar.setUnitIncrement(20);

			// Vertical bar
			if (h <= sh) {
				if (vbar.isVisible()) {
					vbar.setVisible(false);
					changed = true;
				}
			} else {
				if (!vbar.isVisible()) {
					vbar.setVisible(true);
					changed = true;
				}
			}
			// Horizontal bar
			if (w <= sw) {
				if (hbar.isVisible()) {
					hbar.setVisible(false);
					changed = true;
				}
			} else {
				if (!hbar.isVisible()) {
					hbar.setVisible(true);
					changed = true;
				}
			}

			if (changed) {
				// Showing or hiding a bar resizes this panel, so revalidate is deferred to a later
				// event-thread turn, which runs doLayout again with the new size.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						revalidate();
					}
				});
			}
		}
		cssLayout.postLayout();
		// Children are re-placed last, after any clamping of sx and sy above.
		scrollLightweightChildren();
	}

	public void paintComponent(Graphics g) {
		Rectangle clip = g.getClipBounds();
		// A null clip means the whole panel is painted.
		if (clip == null) {
			g.setClip(0, 0, getSize().width, getSize().height);
			clip = g.getClipBounds();
		}
		paintInto(g, clip);

	} // ends paintComponent

	private void paintInto(Graphics g, Rectangle clip) {
		g.setColor(Color.white);
		g.fillRect(clip.x, clip.y, clip.width, clip.height);

		CSSLayout layout = docView.cssLayout;

		// The origin moves by the scroll offset so the layout paints in document coordinates. The
		// clip is moved by the same amount so it still covers the same screen area. paintFixed
		// runs after translating back, in view coordinates.
		g.translate(-sx, -sy);
		g.setClip(clip.x + sx, clip.y + sy, clip.width, clip.height);
		layout.paint(g);
		g.translate(sx, sy);
		layout.paintFixed(g);

		g.setColor(Color.blue);
		int viewWidth = docView.viewWidth;
		g.drawLine(viewWidth, 0, viewWidth, getSize().height);
	}

	protected void processEvent(AWTEvent event) {
		// Normal Swing processing, and so any listener such as DocView's mouse handlers, runs only
		// when the factory returns true.
		if (factory.onComponentEvent(this, event))
			super.processEvent(event);
	}
}
