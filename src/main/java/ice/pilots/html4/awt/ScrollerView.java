/*
 * The centre panel of a Scroller. It uses no layout manager; its Movable children are placed by
 * syncChildren from the current scroll offsets. Painting draws the scrollable content shifted by
 * those offsets, and its input events go to the factory before normal dispatch.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.ScrollBox;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Panel;

class ScrollerView extends Panel
{
	private Scroller scroller;
	private TheFactory factory;

	ScrollerView(Scroller scroller, TheFactory factory)
	{
		this.scroller = scroller;
		this.factory = factory;
		setLayout(null);
		enableEvents(
			AWTEvent.FOCUS_EVENT_MASK |
			AWTEvent.KEY_EVENT_MASK |
			AWTEvent.MOUSE_EVENT_MASK |
			AWTEvent.MOUSE_MOTION_EVENT_MASK
		);
	}

	public void doLayout()
	{
		super.doLayout();
		syncChildren();
	}

	/**
	 * Runs under the AWT tree lock so the child list cannot change while it is walked. Each
	 * Movable child is moved to its box position minus the scroll offsets and then shown or hidden
	 * to match its box.
	 */
	void syncChildren()
	{
		synchronized(getTreeLock())
		{
			int n = getComponentCount();
			for(int i = 0; i < n; i++)
			{
				Component o = getComponent(i);
				if (o instanceof Movable)
				{
					Movable m = (Movable)o;
					m.syncLocation(scroller.getScrollX(), scroller.getScrollY());
					m.applyVisibility();
				}
			}
		}
	}

	public void paint(Graphics g)
	{
		ScrollBox scrollBox = scroller.getScrollBox();
		if (scrollBox != null)
		{
			int sx = scroller.getScrollX();
			int sy = scroller.getScrollY();
			g.translate(-sx, -sy);
				scrollBox.paintScrollable(g);
			// Undoes the shift so the Graphics object is back in the panel's own coordinates after
			// the content is painted.
			g.translate( sx,  sy);
		}
	}

	protected void processEvent(AWTEvent e)
	{
		// The event reaches this panel's normal processing and listeners only when the factory
		// returns true.
		if (factory.onComponentEvent(this, e)) super.processEvent(e);
	}
}
