package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.Scrollbar;

/**
 * Scrolling viewport that paints the layout through a back buffer. A daemon worker thread polls
 * the flags below and runs the pending removal, validation and reflow.
 */
class DocPanel extends Panel implements Runnable {
	private DocView docView;
	/**
	 * sx/sy is the position currently on screen and reqX/reqY is the requested one; paint() moves
	 * the former to the latter.
	 */
	int sx, sy;
	int reqX, reqY;
	private Image buffer;

	private int layoutDelay;
	boolean needsReflow = false;
	private boolean needsRemove = false;
	boolean needsValidate = false;

	private Thread thread;
	private boolean running = false;

	private boolean componentsHidden = false;

	boolean widthFixed = false;

	int autoLayoutCounter;
	int autoLayoutInterval = 2;

	/**
	 * The worker is not interrupted, so it stops at its next loop check, up to about 100 ms later.
	 */
	void stopThread() {
		running = false;
		thread = null;
	}

	DocPanel(DocView v) {
		docView = v;
		enableEvents(
		  AWTEvent.FOCUS_EVENT_MASK
		| AWTEvent.MOUSE_EVENT_MASK
		| AWTEvent.MOUSE_MOTION_EVENT_MASK
		| AWTEvent.KEY_EVENT_MASK
		);

        setLayout(null); // no layout to absolute positioning
        setFocusTraversalKeysEnabled(false); // Tab reaches processEvent, the focus manager moves focus
	}

	public boolean isFocusTraversable() {
		return true;
	}

	public Component add(Component widget) {
		widget.setVisible(false); // showComponents() makes it visible again
		super.add(widget);
		return widget;
	}

	public void addNotify() {
		super.addNotify();

		// create the worker thread
		// A new worker starts each time the peer is created; removeNotify stops it.
		thread = new Thread(this, "html4-awt");
		thread.setDaemon(true);
		running = true;
		thread.start();
	}

	public void removeNotify() {
		stopThread();
		super.removeNotify();
		if (buffer != null) {
			buffer.flush();
			buffer = null;
		}
	}

	// WORKER THREAD //
	public void run() {
		// A worker whose panel was removed and added again before it woke up is no longer the
		// panel's thread and ends.
		while (running && thread == Thread.currentThread()) {

			if (needsRemove) {
				removeAll();
				needsRemove = false;
			}

			if (needsValidate) {
				// Cleared before validate() because doLayout() sets needsReflow again during
				// validation.
				needsValidate = false;
				needsReflow = false;
				getParent().validate(); // calls doLayout(), sets needsReflow=true
			}

			if (needsReflow) {
				// While hidden, the reflow waits and the flag stays set.
				if (isVisible()) {
					needsReflow = false;
					reflow(docView.viewWidth);
					repaint();
				}
			}

			// Sleeps only when nothing is pending, so queued work runs back to back. Each idle
			// tick is about 100 ms.
			if (!needsReflow && !needsValidate && !needsRemove) {
				// queue empty: wake up periodically...
				try { Thread.sleep(100); } catch (InterruptedException e) {}

				// update component positions while scrolling
				if (layoutDelay > 0) {
					layoutDelay--;
					if (layoutDelay == 0) showComponents();
				}

				// periodically re-check the automatic layout
				if (autoLayoutCounter > 0) {
					autoLayoutCounter--;
					if (autoLayoutCounter == 0) {
						docView.cssLayout.checkAutoLayout();
						// exponential interval increase:
						// 2,4,8,16,32...
						autoLayoutInterval *= 2;
						autoLayoutCounter = autoLayoutInterval;
					}
				}
			}
		}
	}

	private void hideComponents() {
		// Reset on every scroll, so the widgets reappear only about three idle ticks after
		// scrolling pauses.
		layoutDelay = 3;
		synchronized (getTreeLock()) {
			if (componentsHidden) return;
			componentsHidden = true;
			int numComp = getComponentCount();
			for (int i = 0; i < numComp; ++i) {
				Component widget = getComponent(i);
				if (widget.isVisible()) {
					widget.setVisible(false);
				}
			}
		}
	}

	void showComponents() {
		synchronized (getTreeLock()) {
			componentsHidden = false;
			int numComp = getComponentCount();
			for (int i = 0; i < numComp; ++i) {
				Component widget = getComponent(i);
				if (widget instanceof Movable) {
					Movable m = (Movable) widget;
					m.syncLocation(sx, sy);
					m.applyVisibility();
				}
			}
		}
		// reclaim focus if enabled; the focus manager gets the first chance
		if (docView.reclaimFocus) {
		    if (!docView.cssLayout.getFocusManager().requestFocus()) requestFocus();
		}
	}

	public void doLayout() {
		Dimension d = getSize();
		int width = d.width;
		int height = d.height;

		// invalidate backbuffer
		if (buffer != null
		&& ( buffer.getWidth(null) != width
		|| buffer.getHeight(null) != height
		)) {
			buffer.flush();
			buffer = null;
		}

		// is constant doc width enabled?
		if (!widthFixed) docView.viewWidth = width;

		// request reflow
		docView.reqReflow();
	}

	void scrollTo(int x, int y) {
		if (docView.canScroll(x, y)) {
			reqX = x;
			reqY = y;
			hideComponents();
			repaint();
		}
	}

	void reflow(int width) {
		CSSLayout cssLayout = docView.cssLayout;
		try {
			cssLayout.layout(width, getSize().height);
		} catch (Exception e) {}
		Scrollbar v = docView.vScrollbar, h = docView.hScrollbar;
		if (v != null && isVisible()) {
			int y = v.getValue();
			int height = cssLayout.getHeight();
			int pageHeight = getSize().height;
			// If the view extends past the end, y is pulled back. For example, height 1000, page
			// 400 and y=700 give y=600.
			if (pageHeight >= height) pageHeight = height;
			if (y + pageHeight >= height) {
				y = height - pageHeight;
				reqY = sy = y;
			}
			v.setValues(y, pageHeight, 0, height);
			v.setBlockIncrement(pageHeight);
			v.setUnitIncrement(20);

			int x = h.getValue();
			int docWidth = cssLayout.getWidth();
			int pageWidth = getSize().width;
			if (pageWidth >= docWidth) pageWidth = docWidth;
			if (x + pageWidth >= docWidth) {
				x = docWidth - pageWidth;
				reqX = sx = x;
			}
			h.setValues(x, pageWidth, 0, docWidth);
			h.setBlockIncrement(pageWidth);
			h.setUnitIncrement(20);

			// show scrollbars only where needed, revalidate on change
			if (height <= pageHeight) {
				if (v.isVisible()) {
					v.setVisible(false);
					needsValidate = true;
				}
			} else if (!v.isVisible()) {
				v.setVisible(true);
				needsValidate = true;
			}
			if (docWidth <= pageWidth) {
				if (h.isVisible()) {
					h.setVisible(false);
					needsValidate = true;
				}
			} else if (!h.isVisible()) {
				h.setVisible(true);
				needsValidate = true;
			}
		}
		cssLayout.postLayout();
		showComponents();
	}

	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		if (g == null) return;

		// is it worth to paint?
		Rectangle clp = g.getClipBounds();
		Dimension s = getSize();
		if (clp != null) {
			if (clp.x >= s.width) return;
			if (clp.y >= s.height) return;
			if (clp.x + clp.width < 0) return;
			if (clp.y + clp.height < 0) return;
		}

		// backbuffer doesn't exist?
		if (buffer == null) {
			// Without a buffer there is nothing to draw into, so this paint is skipped.
			try { buffer = createImage(s.width, s.height); } catch (Exception ex) { return; }
		}
		Graphics bg = buffer.getGraphics();
		if (bg == null) {
			if (buffer != null) buffer.flush();
			buffer = null;
			return;
		}

		// optimize scrolling by copying already painted content
		if (!docView.cssLayout.containsFixedBoxes() && (reqX == sx || reqY == sy)) {
			// only if the whole view is to be repainted
			if (clp == null
			|| clp.width == s.width && clp.height == s.height
			) {
				if (reqY < sy) {
					if (sy - reqY < s.height) {
						// For example, sy=100, reqY=60 and height 400: the top 360 rows move down
						// 40, and only the top 40 rows are redrawn.
						g.copyArea(0, 0, s.width, s.height - (sy - reqY), 0, sy - reqY);
						// set clip to newly come pixels on top
						g.setClip(0, 0, s.width, sy - reqY);
					}
				} else if (reqY > sy) {
					if (reqY - sy < s.height) {
						g.copyArea(0, reqY - sy, s.width, s.height - (reqY - sy), 0, sy - reqY);
						// set clip to newly come pixels on bottom
						g.setClip(0, s.height - (reqY - sy), s.width, reqY - sy);
					}
				} else if (reqX < sx) {
					if (sx - reqX < s.width) {
						g.copyArea(0, 0, s.width - (sx - reqX), s.height, sx - reqX, 0);
						// set clip to newly come pixels on left
						g.setClip(0, 0, sx - reqX, s.height);
					}
				} else if (reqX > sx) {
					if (reqX - sx < s.width) {
						g.copyArea(reqX - sx, 0, s.width - (reqX - sx), s.height, sx - reqX, 0);
						// set clip to newly come pixels on right
						g.setClip(s.width - (reqX - sx), 0, reqX - sx, s.height);
					}
				}
				clp = g.getClipBounds();
				// For a partial repaint sx/sy stay unchanged, so the pixels drawn still match what
				// is on screen.
				sx = reqX;
				sy = reqY;
			}
		} else {
			sx = reqX;
			sy = reqY;
		}

		if (clp == null) {
			g.setClip(0, 0, s.width, s.height);
			clp = g.getClipBounds();
		}
		bg.setClip(clp);

		// paint
		paintContent(bg, clp);

		// output to canvas
		bg.dispose();
		if (buffer != null) {
			g.drawImage(buffer,
				clp.x, clp.y, clp.x + clp.width, clp.y + clp.height,
				clp.x, clp.y, clp.x + clp.width, clp.y + clp.height,
				null
				);
		}
	}

	/**
	 * The clip is given in viewport coordinates and is shifted by the scroll offset once the
	 * translation applies.
	 */
	private void paintContent(Graphics g, Rectangle inwardsClip) {
		// compensate scrollpos
		g.translate(-sx, -sy);

		// disable painting outside inward (relative) clip for scrolling etc
		g.setClip(inwardsClip.x + sx, inwardsClip.y + sy, inwardsClip.width, inwardsClip.height);

		// paint scrollable content
		docView.cssLayout.paint(g);

		// remove scrollpos compensation
		g.translate(sx, sy);

		// paint fixed content
		docView.cssLayout.paintFixed(g);

		// show vertical constant width line
		g.setColor(Color.blue);
		int viewWidth = docView.viewWidth;
		g.drawLine(viewWidth, 0, viewWidth, getSize().height);
	}

	// let the factory filter events first
	protected void processEvent(AWTEvent ev) {
		// The factory may consume the event, in which case normal AWT processing is skipped.
		if (docView.factory.onComponentEvent(this, ev)) {
			super.processEvent(ev);
		}
	}
}
