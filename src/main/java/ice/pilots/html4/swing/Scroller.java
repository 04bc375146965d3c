/*
 * Acts as the painter for a scrolling box: a panel with a horizontal bar at the bottom, a vertical
 * bar on the right, and a View in the centre. On layout, it tells the ScrollBox the view's size
 * and sets the bar ranges from the scrollable size. Moving either bar pushes the new position to
 * the ScrollBox, moves the child components and repaints. The View paints the scrollable content
 * shifted by the bar values, and holds the form components the factory places into it, each moved
 * by the same offsets through Movable.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

class Scroller 
	extends JPanel 
	implements AdjustmentListener, ObjectPainter, Movable
{
	private TheFactory factory;
	private ObjectBox box;
	private JScrollBar hbar;
	private JScrollBar vbar;
	private View view;

	Scroller(TheFactory factory)
	{
		this.factory = factory;

		setLayout(new BorderLayout());

		hbar = new JScrollBar(JScrollBar.HORIZONTAL);
		vbar = new JScrollBar(JScrollBar.VERTICAL);
		view = new View(this, factory);

		add(hbar, BorderLayout.SOUTH);
		add(vbar, BorderLayout.EAST);
		add(view, BorderLayout.CENTER);

		hbar.addAdjustmentListener(this);
		vbar.addAdjustmentListener(this);

		setOpaque(false);
	}

	Container getView()
	{
		return view;
	}

	public void dispose()
	{
		Container parent = getParent();
		if (parent != null)
			parent.remove(this);
	}

	/**
	 * Keeps the panel itself out of keyboard focus traversal.
	 */
	public boolean isFocusTraversable()
	{
		return false;
	}

	public void doLayout()
	{
		super.doLayout();
		ScrollBox sbox = getScrollBox();
		if (sbox != null) {
			Dimension size = view.getSize();
			// layoutScrollable must run before the scrollable size is read. For example, a
			// 200-wide view over 500-wide content gives an hbar with extent 200 and maximum 500,
			// so the value ranges from 0 to 300.
			sbox.layoutScrollable(size.width, size.height);
			int sw = sbox.getScrollableWidth();
			int sh = sbox.getScrollableHeight();

			// Each layout resets both bars to position 0.
			hbar.setValues(0, size.width, 0, sw);
			vbar.setValues(0, size.height, 0, sh);
		}
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		ScrollBox sbox = getScrollBox();
		if (sbox != null) {
			// After the position is pushed, syncChildren moves the embedded components to match,
			// and repaint redraws the shifted content.
			sbox.setScrollPosition(getScrollX(), getScrollY());
		}
		view.syncChildren();
		view.repaint();
	}

	ScrollBox getScrollBox()
	{
		// Returns null until setBox has been called, and also when the box has no scroll box.
		ObjectBox obox = getBox();
		if (obox != null)
			return obox.getScrollBox();
		return null;
	}

	int getScrollX()
	{
		return hbar.getValue();
	}

	int getScrollY()
	{
		return vbar.getValue();
	}

// ObjectPainter:
	public void setBox(ObjectBox box)
	{
		this.box = box;
		factory.checkAwtTree(this, this);
	}
	public ObjectBox getBox() { return box; }
	public int getPrefWidth()
	{
		return getPreferredSize().width;
	}
	public int getPrefHeight()
	{
		return getPreferredSize().height;
	}
	public void setPainterSize(int w, int h)
	{
		setSize(w, h);
	}
	public void draw(Graphics g)
	{
	}

// Movable:
	public void applyVisibility()
	{
		if (box != null)
			setVisible(box.checkIfVisible());
	}
	public void syncLocation(int xOffset, int yOffset)
	{
		if (box != null) {
			Point pt = new Point(0, 0);
			box.findAbsolutePosition(pt);
			
			setLocation(pt.x - xOffset, pt.y - yOffset);
		}
	}
	/**
	 * Attribute changes have no effect on the scroller.
	 */
	public void onElementAttrChange(DElement el, DAttr attr)
	{
	}

	/**
	 * The view uses a null layout, so its children move only when syncChildren calls syncLocation.
	 */
	private static class View extends JPanel
	{
		private Scroller scroller;
		private TheFactory factory;

		View(Scroller s, TheFactory factory)
		{
			scroller = s;
			this.factory = factory;
			
			setLayout(null);
			// Enabling these masks makes processEvent receive focus, key and mouse events even
			// without listeners, so they reach the factory.
			enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
					| AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
			setOpaque(false);
		}
		
		public void doLayout()
		{
			super.doLayout();
			syncChildren();
		}
		
		void syncChildren()
		{	
			// The tree lock keeps the child list from changing while the loop walks it.
			synchronized(getTreeLock()) {
				int n = getComponentCount();
				for (int i = 0; i < n; i++) {
					Component c = getComponent(i);
					if (c instanceof Movable) {
						Movable mo = (Movable)c;
						mo.syncLocation(scroller.getScrollX(), scroller.getScrollY());
						mo.applyVisibility();
					}
				}
			}
		}

		public void paintComponent(Graphics g)
		{
			ScrollBox sbox = scroller.getScrollBox();
			if (sbox != null) {
				int sx = scroller.getScrollX();
				int sy = scroller.getScrollY();

				// Translating by the negative offsets makes content point (sx, sy) draw at the
				// view's origin. The translation is undone afterwards so the graphics state is
				// restored for the painting that follows.
				g.translate(-sx, -sy);
				sbox.paintScrollable(g);
				g.translate(sx, sy);
			}				
		}

		protected void processEvent(AWTEvent e)
		{
			if (factory.onComponentEvent(this, e))
				super.processEvent(e);
		}
	}
}
