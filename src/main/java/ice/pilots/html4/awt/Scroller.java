/*
 * A panel that shows a scrollable region of the document, with a horizontal bar along the bottom,
 * a vertical bar on the right and a ScrollerView in the centre. On layout it has the ScrollBox lay
 * its content out to the view's size and sets the bar ranges from the resulting scrollable size.
 * Moving either bar sends the new offsets to the ScrollBox, then repositions the view's child
 * components and repaints. As the ObjectPainter for an ObjectBox, setBox lets the factory choose
 * its AWT parent, and syncLocation places it at the box's absolute position minus the enclosing
 * scroll offset.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

class Scroller extends Panel
	implements AdjustmentListener, ObjectPainter, Movable
{
	private TheFactory factory;
	private ObjectBox  box;
	private Scrollbar horizontalBar, verticalBar;
	private ScrollerView view;

	Scroller(TheFactory factory)
	{
		this.factory = factory;
		setLayout(new BorderLayout());
		horizontalBar = new Scrollbar(Scrollbar.HORIZONTAL);
		verticalBar = new Scrollbar(Scrollbar.VERTICAL);

		view = new ScrollerView(this, factory);

		add(horizontalBar, BorderLayout.SOUTH);
		add(verticalBar, BorderLayout.EAST);
		add(view, BorderLayout.CENTER);

		horizontalBar.addAdjustmentListener(this);
		verticalBar.addAdjustmentListener(this);
	}

	Container getView()
	{
		return view;
	}

	public void dispose()
	{
		Container container = getParent();
		if (container != null) container.remove(this);
	}

	public boolean isFocusTraversable()
	{
		return false;
	}

	/**
	 * super.doLayout runs first so the view already has its final size when the ScrollBox is laid
	 * out. setValues takes value 0, visible amount equal to the view size, minimum 0 and maximum
	 * equal to the scrollable size, so each layout resets the position to the top left. For a
	 * 200-wide view over 500-wide content, the horizontal value ranges from 0 to 300.
	 */
	public void doLayout()
	{
		super.doLayout();
		ScrollBox scrollBox = getScrollBox();
		if (scrollBox != null)
		{
			Dimension size = view.getSize();
			scrollBox.layoutScrollable(size.width, size.height);
			int scrollableWidth = scrollBox.getScrollableWidth();
			int scrollableHeight = scrollBox.getScrollableHeight();

			horizontalBar.setValues(0, size.width, 0, scrollableWidth);
			verticalBar.setValues(0, size.height, 0, scrollableHeight);
		}
	}

	/**
	 * Both bars share this listener, so both offsets are pushed whichever bar moved. Children are
	 * resynced and the view repainted even when no ScrollBox is available.
	 */
	public void adjustmentValueChanged(AdjustmentEvent event)
	{
		ScrollBox scrollBox = getScrollBox();
		if (scrollBox != null)
		{
			scrollBox.setScrollPosition(getScrollX(), getScrollY());
		}
		view.syncChildren();
		view.repaint();
	}

	/**
	 * Null until setBox has been given a box, or when the box has no ScrollBox.
	 */
	ScrollBox getScrollBox()
	{
		ObjectBox box = getBox();
		return box != null ? box.getScrollBox() : null;
	}

	int getScrollX()
	{
		return horizontalBar.getValue();
	}

	int  getScrollY()
	{
		return verticalBar.getValue();
	}

	public ObjectBox getBox()
	{
		return box;
	}

	/**
	 * After the box changes, checkAwtTree moves this panel under the right AWT parent for the
	 * box's position in the scroll hierarchy.
	 */
	public void setBox(ObjectBox box)
	{
		this.box = box;
		factory.checkAwtTree(this, this);
	}

	public int getPrefHeight()
	{
		return getPreferredSize().height;
	}

	public int getPrefWidth()
	{
		return getPreferredSize().width;
	}

	public void draw(Graphics g)
	{
		// The light gray outline is drawn only while the panel itself is hidden; a visible panel
		// returns without drawing.
		if (isVisible()) return;
		g.setColor(Color.lightGray);
		g.drawRect(0, 0, getSize().width - 1, getSize().height - 1);
	}

	public void setPainterSize(int x, int y)
	{
		setSize(x, y);
	}

	public void onElementAttrChange(DElement e, DAttr a)
	{
	}

	public void applyVisibility()
	{
		if (box != null)
		{
			setVisible(box.checkIfVisible());
		}
	}

	public void syncLocation(int sx, int sy)
	{
		if (box != null)
		{
			Point p = new Point(0, 0);
			box.findAbsolutePosition(p);

			// For a box at absolute (120, 80) inside a region scrolled to (0, 30), the panel moves
			// to (120, 50).
			setLocation(p.x - sx, p.y - sy);
			if (!isValid()) validate();
		}
	}
}
