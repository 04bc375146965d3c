/*
 * Holds the document panel in the center of a border layout and, unless running in pjava mode or
 * mode 2, a vertical scrollbar to the east and a horizontal one to the south, and serves as the
 * layout's document GUI. Scrollbar adjustments, scroll drags and selection autoscroll are clamped
 * to the document size and handed to the panel's scrollTo, which stores the requested position in
 * reqX/reqY; sx/sy hold the position actually painted. Reflow requests set a flag for the panel's
 * worker thread. Dragging with the select button past the panel edge schedules ScrollTimer
 * callbacks that keep scrolling while the pointer stays still.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DocumentGui;
import ice.pilots.html4.ThePilot;
import ice.util.Defs;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;

class DocView extends Panel
	implements DocumentGui, java.awt.event.AdjustmentListener, java.awt.event.MouseListener, java.awt.event.MouseMotionListener
{
	TheFactory factory;
    CSSLayout cssLayout;
	DDocument doc;
	Scrollbar vScrollbar;
	Scrollbar hScrollbar;
	DocPanel docPanel;
	ThePilot pilot;

	/**
	 * Width the layout is reflowed to; the panel's doLayout replaces it with the panel width
	 * unless widthFixed is set, and the panel draws a blue line at this x.
	 */
	int viewWidth = 1;

    /**
     * 0 means left button, 1 right, -1 none, as isButton reads it; by default selection uses the
     * left button and scrolling the right.
     */
    private int selectButton;
    private int scrollButton = 1;
    /**
     * Last pointer position of a scroll drag; -1 means no drag yet, so the first drag event only
     * records the point.
     */
    private int dragX = -1;
    private int dragY = -1;
    /**
     * Selection anchor in viewport coordinates; -1 means no selection drag, which also stops
     * pending autoscroll timers.
     */
    private int selectX = -1;
    private int selectY = -1;
    private boolean pjava = false;
    private boolean cursorAllowed = true;
    private int scrollStep;
    private int scrollTimeout;
    /**
     * Y of the latest drag event; a ScrollTimer carrying a different y is stale and ignored.
     */
    private int lastY;
    private long lastScrollTime;
    boolean reclaimFocus = false;

	DocView(TheFactory factory, ThePilot pilot, CSSLayout cssLayout, int mode) {
		this.factory = factory;
		this.pilot = pilot;
		this.doc = (DDocument)pilot.getDocument();
		this.cssLayout = cssLayout;

		setLayout(new BorderLayout());
		docPanel = new DocPanel(this);

		// process properties
		scrollStep = Defs.sysPropertyInt("ice.pilots.html4.scrollHeight", 14);
		scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout", 100);
		pjava = Defs.sysPropertyBoolean("ice.browser.pjava");
		cursorAllowed = !Defs.sysPropertyBoolean("ice.pilots.html4.cssCursor");
        // Only "left", "right" and "none" are read; any other value keeps the default button.
        String button = Defs.sysProperty("ice.pilots.html4.selectButton");
        if (button != null) {
            if (button.equals("left")) {
                selectButton = 0;
            } else if (button.equals("right")) {
                selectButton = 1;
            } else if (button.equals("none")) {
                selectButton = -1;
            }
        }
        button = Defs.sysProperty("ice.pilots.html4.scrollButton");
        if (button != null) {
            if (button.equals("left")) {
                scrollButton = 0;
            } else if (button.equals("right")) {
                scrollButton = 1;
            } else if (button.equals("none")) {
                scrollButton = -1;
            }
        }
        reclaimFocus = Defs.sysPropertyBoolean("ice.pilots.html4.awt.reclaimFocus");

		// mode 2 gets no scrollbars
		if (!pjava && mode != 2) {
			vScrollbar = new Scrollbar(Scrollbar.VERTICAL);
			hScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
		}

		docPanel.addMouseMotionListener(this);
		docPanel.addMouseListener(this);

		add(docPanel, "Center");
		if (vScrollbar != null) {
			add(vScrollbar, "East");
			add(hScrollbar, "South");
			vScrollbar.addAdjustmentListener(this);
			hScrollbar.addAdjustmentListener(this);
		}

		// Registered last, once the panel and scrollbars exist.
		cssLayout.setDocumentGui(this);
	}

	void dispose() {
		docPanel.stopThread();
	}

	/**
	 * The inner panel takes focus instead; it reports itself traversable.
	 */
	public boolean isFocusTraversable() {
		return false;
	}

	/**
	 * Reports the painted position, not the requested one, which may still be pending a repaint.
	 */
	public Point getScrollPosition(Point p) {
		if (docPanel != null) {
			p.x = docPanel.sx;
			p.y = docPanel.sy;
		}
		return p;
	}

	public Dimension getViewDimension(Dimension d) {
		if (docPanel != null) {
			Dimension s = docPanel.getSize();
			d.width = s.width;
			d.height = s.height;
		}
		return d;
	}

	public Dimension getDocumentDimension(Dimension d) {
		d.width = cssLayout.getWidth();
		d.height = cssLayout.getHeight();
		return d;
	}

	/**
	 * Clamps to 0..document size minus panel size (never below 0) and answers whether that differs
	 * from the painted position. Example: document height 1000, panel 400, y 900 clamps to 600; if
	 * sy is already 600 the answer is false.
	 */
	public boolean canScroll(int x, int y) {
		int maxx = cssLayout.getWidth() - docPanel.getSize().width;
		if (maxx < 0) maxx = 0;

		int maxy = cssLayout.getHeight() - docPanel.getSize().height;
		if (maxy < 0) maxy = 0;

		if (x < 0) x = 0;
		else if (x >= maxx) x = maxx;
		if (y < 0) y = 0;
		else if (y >= maxy) y = maxy;

		if (x == docPanel.sx && y == docPanel.sy) return false;
		return true;
	}

	/**
	 * With scrollbars, AWT's setValue clamps to the scrollbar's range set by the panel's reflow,
	 * and the panel scrolls to the values it accepted; without them the same clamp as canScroll is
	 * done here.
	 */
	public void setScrollPosition(int x, int y) {
		if (!canScroll(x, y)) return;

		if (vScrollbar != null) {
			hScrollbar.setValue(x);
			vScrollbar.setValue(y);
			docPanel.scrollTo(hScrollbar.getValue(), vScrollbar.getValue());
		} else {
			int maxx = cssLayout.getWidth() - docPanel.getSize().width;
			if (maxx < 0) maxx = 0;

			int maxy = cssLayout.getHeight() - docPanel.getSize().height;
			if (maxy < 0) maxy = 0;

			if (x < 0) x = 0;
			else if (x >= maxx) x = maxx;
			if (y < 0) y = 0;
			else if (y >= maxy) y = maxy;

			docPanel.scrollTo(x, y);
		}
	}

	/**
	 * Bounds are inclusive, so a point exactly at the right or bottom edge counts as visible.
	 */
	public boolean isVisibleOnScreen(int x, int y) {
		Point p = new Point();
		getScrollPosition(p);

		Dimension d = new Dimension();
		getViewDimension(d);

		if (x < p.x
		|| x > p.x + d.width
		|| y < p.y
		|| y > p.y + d.height
		) return false;
		return true;
	}

	public void setCursor(int type) {
		if (!cursorAllowed) return;

		Cursor sys = Cursor.getPredefinedCursor(type);
		if (sys != null && sys != docPanel.getCursor()) {
			docPanel.setCursor(sys);
		}
	}

	// DocumentGui.setAutoRepaint() not supported

	public void reqReflow() {
		docPanel.needsReflow = true;
	}

	public void reqRepaint() {
		docPanel.repaint();
	}

	/**
	 * Converts document coordinates to panel coordinates by subtracting the painted scroll
	 * position, then clips to the panel. Example: y 100, height 50, sy 120 gives -20, trimmed to y
	 * 0, height 30; a rectangle wholly outside returns without repainting.
	 */
	public void reqRepaint(int x, int y, int width, int height) {
		int sx = x - docPanel.sx;
		int sy = y - docPanel.sy;
		Dimension d = docPanel.getSize();

		// intersect with viewport
		if (sx < 0) {
			if (sx + width < 0) {
				return;
			} else {
				width += sx; sx = 0;
			}
		}
		if (sy < 0) {
			if (sy + height < 0) {
				return;
			} else {
				height += sy; sy = 0;
			}
		}
		if (sx + width > d.width) {
			if (sx > d.width) {
				return;
			} else {
				width = d.width - sx;
			}
		}
		if (sy + height > d.height) {
			if (sy > d.height) {
				return;
			} else {
				height = d.height - sy;
			}			
		}
		if (width <= 0 || height <= 0) return;

		// repaint
		docPanel.repaint(sx, sy, width, height);
	}

	/**
	 * Resets both requested and painted positions so the next paint does not copy scrolled
	 * content.
	 */
	public void reqClear() {
		docPanel.removeAll();
		docPanel.sx = docPanel.sy = 0;
		docPanel.reqX = docPanel.reqY = 0;
		if (vScrollbar != null) {
			vScrollbar.setValue(0);
			hScrollbar.setValue(0);
		}
	}

	/**
	 * The panel's idle loop checks the automatic layout after 2 ticks, then after 4, 8 and so on.
	 */
	public void beginAutoLayout() {
		docPanel.autoLayoutInterval = 2;
		docPanel.autoLayoutCounter = 2;
	}

	public void endAutoLayout() {
		// With the interval 0, the next pending check leaves the counter at 0 and checks stop.
		docPanel.autoLayoutInterval = 0;
	}

	public void setAutoRepaint(boolean toggle) {}

	public boolean doesAutoRepaint() {
		return true;
	}

	/**
	 * Either scrollbar moving re-reads both so the panel always gets a full position.
	 */
	public void adjustmentValueChanged(java.awt.event.AdjustmentEvent ev) {
		docPanel.scrollTo(hScrollbar.getValue(), vScrollbar.getValue());
	}

	public void mouseMoved(java.awt.event.MouseEvent ev) {}

	public void mouseDragged(java.awt.event.MouseEvent ev) {
        // Updated on every drag so timers scheduled from an earlier pointer position drop out.
        lastY = ev.getY();
        if (isButton(scrollButton, ev)) {
            if (dragX >= 0) {
                // The view moves opposite to the pointer: dragging 10 pixels left scrolls 10
                // pixels right.
                int dx = dragX - ev.getX();
                int dy = dragY - ev.getY();
                // scroll along the dominant axis only
                if (Math.abs(dx) > Math.abs(dy)) {
                    dy = 0;
                } else {
                    dx = 0;
                }
                setScrollPosition(docPanel.sx + dx, docPanel.sy + dy);
            }
            dragX = ev.getX();
            dragY = ev.getY();
        } else if (isButton(selectButton, ev)) {
        	// The first select drag only records the anchor; later ones set a step when the
        	// pointer is below the panel or above it.
        	if (selectX >= 0) {
        		int delta = 0;
        		if (ev.getY() > docPanel.getSize().height) {
        			delta = scrollStep;
        		} else if (ev.getY() < 0) {
        			delta = -scrollStep;
        		}
        		autoScroll(delta, ev.getX(), ev.getY());
        		return;
        	}
        	selectX = ev.getX();
        	selectY = ev.getY();
        }
	}

	/**
	 * Scrolls at most once per scrollTimeout but reschedules a timer on every call with a nonzero
	 * step, and always extends the selection to the pointer shifted by the step.
	 */
	private void autoScroll(int delta, int x, int y) {
		if (delta != 0) {
			long t = System.currentTimeMillis();
			if (t - lastScrollTime > scrollTimeout) {
				int reqY = docPanel.reqY;
				setScrollPosition(docPanel.sx, docPanel.sy + delta); // repaint()s
				lastScrollTime = t;
				// The anchor is in viewport coordinates, so it moves opposite to the scroll, by
				// as much as the view really scrolled, to stay on the same content.
				selectY -= docPanel.reqY - reqY;
			}
			// schedule next autoscroll
			ScrollTimer timer = new ScrollTimer(this, x, y, delta);
			// Scheduled 10 ms past the timeout so the next call passes the throttle.
			pilot.runOnEventThreadLater(timer, scrollTimeout + 10);
		}
		cssLayout.setSelection(
			selectX, selectY,
			x, y + delta,
			docPanel.sx, docPanel.sy
			);
	}
	
	void onScrollTimer(ScrollTimer timer) {
		// Stops once the button is released or the pointer has moved since the timer was made.
		if (selectX == -1) return;
		if (timer.y != lastY) return;
		autoScroll(timer.delta, timer.x, timer.y);
	}

	public void mouseClicked(java.awt.event.MouseEvent ev) {}

	public void mousePressed(java.awt.event.MouseEvent ev) {
		// request focus
		docPanel.requestFocus();

        // Only clears; the anchor is set by the first drag event.
        if (isButton(selectButton, ev)) {
        	cssLayout.clearSelection();
        }
	}

	public void mouseReleased(java.awt.event.MouseEvent ev) {
		// Ends any fixed document width so the next panel layout follows the panel width again.
		docPanel.widthFixed = false;
        dragX = -1;
		selectX = -1;
	}

	public void mouseEntered(java.awt.event.MouseEvent ev) {}

	public void mouseExited(java.awt.event.MouseEvent ev) {
		// Ends a scroll drag but not a selection, so autoscroll continues while the pointer is
		// outside.
		docPanel.widthFixed = false;
        dragX = -1;
	}


	private boolean isButton(int button, java.awt.event.InputEvent ev) {
	    if (button < 0) return false;

        int mod = ev.getModifiers();
        // Button 0 also matches events with no modifiers at all; button 1 needs the button 3 mask;
        // negative values never match.
        if (button == 0 && (mod == 0 || (mod & java.awt.event.InputEvent.BUTTON1_MASK) != 0)) {
            return true;
        }
        if (button == 1 && (mod & java.awt.event.InputEvent.BUTTON3_MASK) != 0) {
            return true;
        }
        return false;
    }

	/**
	 * Repositions embedded widgets at the painted scroll position and reapplies their visibility.
	 */
	public void validateComponents() {
		docPanel.showComponents();
	}

}
