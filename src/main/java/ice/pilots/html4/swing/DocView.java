/*
 * Swing view of a document that implements DocumentGui for the CSS layout and wraps a DocPanel
 * with optional scroll bars. Scroll requests from the bars, the wheel, drags and setScrollPosition
 * all end in DocPanel.scroll. Repaint requests in document coordinates are converted to panel
 * coordinates and sent to either the heavyweight panel or the DocPanel. A drag with the scroll
 * button pans the view. A drag with the select button sets the selection in the CSSLayout and
 * auto-scrolls while the pointer is above or below the panel, repeated through DelayedScroll. The
 * constructor wires the listeners and then reads system properties that override the defaults from
 * initFields.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSLayout;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DocumentGui;
import ice.pilots.html4.ScrollHandler;
import ice.pilots.html4.ThePilot;
import ice.util.Defs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

import marratech.preserve.GfxUtilWrapper;

//------------------------------------------------------------------------------

public class DocView extends JPanel implements DocumentGui, AdjustmentListener,
        MouseListener, MouseMotionListener, MouseWheelListener {

	DDocument doc;
	CSSLayout cssLayout;
	/**
	 * Both bars are null when created with bar mode 2, and other code treats a null vbar as
	 * meaning no bars.
	 */
	JScrollBar vbar, hbar;
	DocPanel docPanel;
	ThePilot thePilot;
	/**
	 * Non-null only when the ice.pilots.html4.swing.heavy property is set; repaint requests then
	 * go to it instead of the DocPanel.
	 */
	Panel heavyPanel;

	// keeps track of when the Cell width changes when the Window
	// gets resized.
	int viewWidth;

	/**
	 * Button codes: 0 is left, 1 is right, and -1 disables that action (see getLeftRightProperty
	 * and isButtonDown).
	 */
	private int selectButton;
	private int scrollButton;

	/**
	 * A value of -1 means no drag of that kind is in progress yet; the first drag event records
	 * the start point.
	 */
	private int scrollMouseX;
	private int scrollMouseY;
	private int selectMouseX;
	private int selectMouseY;

	private ScrollHandler scrollHandler;
	private boolean cursorChange;
	/**
	 * scrollHeight is the pixels per auto-scroll step, and scrollTimeout is the minimum
	 * milliseconds between steps.
	 */
	private int scrollHeight;
	private int scrollTimeout;
	/**
	 * Y of the latest drag event, compared by verifyScrollTime to detect that the pointer has
	 * stayed still.
	 */
	private int lastDraggedY;
	private long scrollTimestamp;

	/**
	 * Maps "left" to 0, "right" to 1 and "none" to -1; an unset or any other value returns def.
	 */
	private final static int getLeftRightProperty(String property, int def) {
		String prop = Defs.sysProperty(property);
		if (prop != null) {
			if (prop.equals("left"))
				return 0;
			else if (prop.equals("right"))
				return 1;
			else if (prop.equals("none"))
				return -1;
		}
		return def;
	}

	//-----------------------------------------------------------------------------
	// DocumentGui
	//

	public CSSLayout getCSSLayout() {
		return cssLayout;
	}

	/**
	 * Sets the visibility of the Movable components in the DocPanel.
	 */
	public void validateComponents() {
		// Updates visibility only, unlike DocPanel.scrollLightweightChildren, which also re-places
		// children and forces non-Movable ones visible.
		int count = docPanel.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component c = docPanel.getComponent(i);
			if (c != null && c instanceof JComponent) {
				if (c instanceof Movable)
					((Movable) c).applyVisibility();
			}
		}
	}

	public boolean canScroll(int x, int y) {
		// dx and dy are the largest scroll offsets, 0 when the content fits. Content 800 wide in a
		// 600 wide panel allows x from 0 to 200.
		int dx = cssLayout.getWidth() - docPanel.getSize().width;
		if (dx < 0)
			dx = 0;
		int dy = cssLayout.getHeight() - docPanel.getSize().height;
		if (dy < 0)
			dy = 0;

		if (x < 0)
			x = 0;
		else if (x >= dx)
			x = dx;

		if (y < 0)
			y = 0;
		else if (y >= dy)
			y = dy;

		boolean canScroll = false;
		if (x != docPanel.sx || y != docPanel.sy)
			canScroll = true;

		return canScroll;
	}

	public void setScrollPosition(int x, int y) {
		if (vbar != null) {
			// setValue clamps to the range set in reflowImpl and, on a change, fires
			// adjustmentValueChanged, which scrolls. The direct scroll call then finds no change
			// through canScroll, or covers the case where no event fired.
			hbar.setValue(x);
			vbar.setValue(y);
			docPanel.scroll(hbar.getValue(), vbar.getValue());
		} else {
			// Without bars, the clamping that the bars would do is repeated here by hand.
			int dx = cssLayout.getWidth() - docPanel.getSize().width;
			if (dx < 0)
				dx = 0;
			int dy = cssLayout.getHeight() - docPanel.getSize().height;
			if (dy < 0)
				dy = 0;

			if (x < 0)
				x = 0;
			else if (x >= dx)
				x = dx;

			if (y < 0)
				y = 0;
			else if (y >= dy)
				y = dy;
			docPanel.scroll(x, y);
		}
	}

	public Point getScrollPosition(Point p) {
		// The caller's Point is filled in and returned, so no object is allocated.
		p.x = docPanel.sx;
		p.y = docPanel.sy;
		return p;
	}

	/**
	 * Gets the width/height of the DocPanel visible size.
	 */
	public Dimension getViewDimension(Dimension d) {
		Dimension p = docPanel.getSize();
		d.width = p.width;
		d.height = p.height;
		return d;
	}

	/**
	 * Gets the width/height of the DocPanel content.
	 */
	public Dimension getDocumentDimension(Dimension d) {
		d.width = cssLayout.getWidth();
		d.height = cssLayout.getHeight();
		return d;
	}

	/**
	 * Query if a point is visible on the internal screen surface.
	 */
	public boolean isVisibleOnScreen(int x, int y) {
		Point p = new Point();
		getScrollPosition(p);
		Dimension d = new Dimension();
		getViewDimension(d);

		// Both edges are inclusive, so a point exactly one view width past the offset still counts
		// as visible.
		if (x >= p.x && x <= p.x + d.width && y >= p.y && y <= p.y + d.height)
			return true;
		else
			return false;
	}

	public void setCursor(int type) {
		// cursorChange comes from ice.pilots.html4.cssCursor. A custom cursor set through
		// setCursor(Cursor) is replaced only when the current cursor is the predefined hand
		// cursor.
		if (cursorChange) {
			Cursor newCursor = Cursor.getPredefinedCursor(type);
			if (newCursor != null && newCursor != docPanel.getCursor()) {
				if (docPanel.getCursor().getType() != Cursor.CUSTOM_CURSOR
						|| docPanel.getCursor() == Cursor
								.getPredefinedCursor(Cursor.HAND_CURSOR))
					docPanel.setCursor(newCursor);
			}
		}
	}

	public void setCursor(Cursor cursor) {
		docPanel.setCursor(cursor);
	}

	public Cursor getCursor() {
		return docPanel.getCursor();
	}

	public void reqReflow() {
		if (!isVisible())
			return;
		// revalidate leads to DocPanel.doLayout and so to a full reflow, but only while this view
		// is visible.
		docPanel.revalidate();
		reqRepaint();
	}

	public void reqRepaint() {
		if (heavyPanel != null)
			heavyPanel.repaint();
		else
			docPanel.repaint();
	}

	public void reqRepaint(int x, int y, int w, int h) {
		// adjust coordinates from current sx,sy
		x -= docPanel.sx;
		y -= docPanel.sy;
		Dimension d = docPanel.getSize();
		if (x < 0) {
			if (x + w < 0)
				return;
			w += x;
			x = 0;
		}
		if (y < 0) {
			if (y + h < 0)
				return;
			h += y;
			y = 0;
		}
		if (x + w > d.width) {
			if (x > d.width)
				return;
			w = d.width - x;
		}
		if (y + h > d.height) {
			if (y > d.height)
				return;
			h = d.height - y;
		}
		if (w > 0 && h > 0) {
			if (heavyPanel != null)
				heavyPanel.repaint(x, y, w, h);
			else
				docPanel.repaint(x, y, w, h);
		}
	}

	public void reqClear() {
		docPanel.removeAll();
		// Clears the children and resets the offset to the top left, along with the bars if
		// present.
		docPanel.sx = docPanel.sy = 0;
		docPanel.nsx = docPanel.nsy = 0;
		if (vbar != null)
			vbar.setValue(0);
		if (vbar != null)
			hbar.setValue(0);
	}

	public void beginAutoLayout() {
		docPanel.max_auto_delay = 2;
		docPanel.auto_delay_counter = 2;
	}

	public void endAutoLayout() {
		docPanel.max_auto_delay = 0;
	}

	/**
	 * Ignored; doesAutoRepaint always reports true.
	 */
	public void setAutoRepaint(boolean autoRepaint) {
	}

	public boolean doesAutoRepaint() {
		return true;
	}

	//-----------------------------------------------------------------------------
	// AdjustmentListener

	public void adjustmentValueChanged(AdjustmentEvent ae) {
		// Both bars are read because an event carries only one bar's change.
		docPanel.scroll(hbar.getValue(), vbar.getValue());
	}

	/**
	 * Unit scroll moves units times the unit increment, 20 px after a reflow. Other types move one
	 * block, the view height, per wheel notch. Without bars the same 20 px and view height are used.
	 */
	public void mouseWheelMoved(MouseWheelEvent event) {
		if (event.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
			// getUnitsToScroll is the wheel rotation times the platform scroll amount. For example
			// 3 units times a 20 px increment scrolls 60 px.
			int unitsToScroll = event.getUnitsToScroll();
			int unitIncr = vbar != null ? vbar.getUnitIncrement() : 20;
			int pixToScroll = unitsToScroll * unitIncr;
			setScrollPosition(docPanel.sx, docPanel.sy + pixToScroll);
		} else {
			int unitsToScroll = event.getWheelRotation();
			int blockIncr = vbar != null ? vbar.getBlockIncrement() : docPanel.getSize().height;
			int pixToScroll = unitsToScroll * blockIncr;
			setScrollPosition(docPanel.sx, docPanel.sy + pixToScroll);
		}
	}

	//-----------------------------------------------------------------------------
	// MouseMotionListener

	public void mouseMoved(MouseEvent event) {
	}

	/**
	 * A scroll drag moves the view along the dominant drag axis; a select drag
	 * extends the selection, scrolling when the pointer leaves the panel.
	 */
	public void mouseDragged(MouseEvent event) {
		// Recorded before the button checks so that verifyScrollTime can tell whether the pointer
		// moved.
		lastDraggedY = event.getY();
		if (isButtonDown(scrollButton, event)) { // scroll drag
			if (scrollMouseX >= 0) {
				// The delta is taken from the previous drag event, not from the press, so the
				// content follows the pointer. Dragging up 8 px and sideways 3 px scrolls down 8
				// only.
				int x = scrollMouseX - event.getX();
				int y = scrollMouseY - event.getY();
				if (Math.abs(x) > Math.abs(y))
					y = 0;
				else
					x = 0;
				setScrollPosition(docPanel.sx + x, docPanel.sy + y);
			}
			scrollMouseX = event.getX();
			scrollMouseY = event.getY();
		} else if (isButtonDown(selectButton, event)) { // select drag
			if (selectMouseX >= 0) {
				int scr = 0;
				// The step is +scrollHeight below the panel, -scrollHeight above it, and 0 inside,
				// where only the selection changes.
				if (event.getY() > docPanel.getSize().height)
					scr = scrollHeight;
				else if (event.getY() < 0)
					scr = -scrollHeight;
				scrollAndSelect(scr, event.getX(), event.getY());
			} else {
				selectMouseX = event.getX();
				selectMouseY = event.getY();
			}
		}
	}

	/**
	 * Auto-scrolls at most once per scrollTimeout ms. The selection anchor is shifted by the
	 * distance really scrolled so it stays on the same content.
	 */
	private final void scrollAndSelect(int scr, int x, int y) {
		if (scr != 0) {
			long timestamp = System.currentTimeMillis();
			if (timestamp - scrollTimestamp > scrollTimeout) {
				int sy = docPanel.sy;
				setScrollPosition(docPanel.sx, docPanel.sy + scr);
				scrollTimestamp = timestamp;
				selectMouseY -= docPanel.sy - sy;
			}
			// A follow-up is queued on each step, so while the pointer stays outside and still,
			// auto-scroll repeats about every scrollTimeout+10 ms.
			DelayedScroll delayed = new DelayedScroll(this, x, y, scr);
			thePilot.runOnEventThreadLater(delayed, scrollTimeout + 10);
		}

		// The end point is pushed by the step so the selection reaches past the visible edge; the
		// current offset is passed along.
		cssLayout.setSelection(selectMouseX, selectMouseY, x, y + scr,
				docPanel.sx, docPanel.sy);
	}

	/**
	 * Captures the drag position and step at the moment it is queued, for comparison when it runs.
	 */
	private static class DelayedScroll implements Runnable {
		private final DocView owner;
		private final int dragY;
		private final int selX;
		private final int scr;

		public void run() {
			if (owner != null) {
				owner.verifyScrollTime(this);
			}
		}

		DelayedScroll(DocView owner, int x, int y, int scr) {
			this.owner = owner;
			this.dragY = y;
			this.scr = scr;
			selX = x;
		}
	}

	private final void verifyScrollTime(DelayedScroll st) {
		// Release sets selectMouseX to -1, so pending tasks stop. A task also does nothing once a
		// later drag has a different y, because that drag queues its own.
		if (selectMouseX != -1) { // ok, still selecting
			if (st.dragY == lastDraggedY) { // pointer has not moved since
				scrollAndSelect(st.scr, st.selX, st.dragY);
			}
		}
	}

	public void mouseClicked(MouseEvent event) {
	}

	public void mousePressed(MouseEvent event) {
		// Focus goes to the panel so key events reach it. The selection anchor is set by the first
		// drag, not here.
		docPanel.requestFocus();
		if (isButtonDown(selectButton, event))
			cssLayout.clearSelection();
	}

	public void mouseReleased(MouseEvent event) {
		scrollMouseX = -1;
		// Release ends both drags. Exit ends only the scroll drag, so a select drag can continue
		// outside the panel to auto-scroll.
		selectMouseX = -1;
	}

	public void mouseEntered(MouseEvent event) {
	}

	public void mouseExited(MouseEvent event) {
		scrollMouseX = -1;
	}

	private final boolean isButtonDown(int button, InputEvent event) {
		if (button < 0)
			return false;
		int modif = event.getModifiers();
		// Button 0 matches a left-button mask, or no modifiers at all. Button 1 matches the right
		// button, and any other code never matches.
		if (button == 0 && (modif == 0 || (modif & InputEvent.BUTTON1_MASK) != 0))
			return true;
		if (button == 1 && (modif & InputEvent.BUTTON3_MASK) != 0)
			return true;
		return false;
	}

	private final void initFields() {
		this.heavyPanel = null;

		// Set to 1 until the first DocPanel.doLayout records the real width.
		this.viewWidth = 1;

		this.selectButton = 0;
		this.scrollButton = 1;

		this.scrollMouseX = -1;
		this.scrollMouseY = -1;
		this.selectMouseX = -1;
		this.selectMouseY = -1;

		this.cursorChange = true;
		this.scrollHeight = 14;
		this.scrollTimeout = 100;
	}

	//-----------------------------------------------------------------------------
	// constructor

	DocView(TheFactory factory, ThePilot thePilot, CSSLayout cssLayout, int barMode) {
		initFields();

		this.thePilot = thePilot;
		this.doc = (DDocument) thePilot.getDocument();
		this.cssLayout = cssLayout;
		setLayout(new BorderLayout());
		setOpaque(true);

		docPanel = new DocPanel(factory, this);
		docPanel.setCursor(Cursor.getDefaultCursor());
		// bar mode 2 means no scroll bars
		if (barMode != 2) {
			vbar = new JScrollBar(JScrollBar.VERTICAL);
			hbar = new JScrollBar(JScrollBar.HORIZONTAL);

			GfxUtilWrapper.applyScrollBarUI(vbar);
			GfxUtilWrapper.applyScrollBarUI(hbar);
		}
		// Listeners sit on the DocPanel, so mouse coordinates are panel coordinates, and events
		// reach them only after the factory filter in DocPanel.processEvent.
		docPanel.addMouseMotionListener(this);
		docPanel.addMouseListener(this);
		docPanel.addMouseWheelListener(this);

		// In heavy mode the DocPanel fills an AWT Panel placed in the center.
		if (Defs.sysPropertyBoolean("ice.pilots.html4.swing.heavy")) {
			heavyPanel = new HeavyPanel();
			heavyPanel.setLayout(new BorderLayout());
			add(heavyPanel, BorderLayout.CENTER);
			heavyPanel.add(docPanel);
		} else {
			add(docPanel, BorderLayout.CENTER);
		}

		if (vbar != null) {
			add(vbar, BorderLayout.EAST);
			add(hbar, BorderLayout.SOUTH);

			vbar.addAdjustmentListener(this);
			hbar.addAdjustmentListener(this);
		}
		// Lets the layout call back into this view for reflow, repaint and scrolling.
		cssLayout.setDocumentGui(this);

		// Read after initFields so that each unset property keeps its default.
		scrollHeight = Defs.sysPropertyInt("ice.pilots.html4.scrollHeight",
				scrollHeight);
		scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout",
				scrollTimeout);
		cursorChange = Defs.sysPropertyBoolean("ice.pilots.html4.cssCursor",
				cursorChange);
		selectButton = getLeftRightProperty("ice.pilots.html4.selectButton",
				selectButton);
		scrollButton = getLeftRightProperty("ice.pilots.html4.scrollButton",
				scrollButton);
	}

} // class DocView
