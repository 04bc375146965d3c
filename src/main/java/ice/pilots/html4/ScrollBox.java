package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * ScrollBox is a box with scrollable content. The content is kept in an
 * inner block box; ObjectBox children are added to the ScrollBox itself.
 */
public class ScrollBox extends BlockBox {
	/**
	 * Inner block box, which contains the embedded elements enclosed by
	 * this ScrollBox.
	 */
	private BlockBox block;

	private FloatPainter floatPainter = new FloatPainter();

	private int scrollX, scrollY;

	/**
	 * The inner block takes over the background so that it scrolls with the content. display 41 is
	 * forced on the inner box.
	 */
	ScrollBox(DElement ed, CSSAttribs csa, CSSLayout csl, byte dynamic) {
		super(ed, csa, csl, dynamic);
		// Create the inner box (the content of the scroll box)
		CSSAttribs innerCsa = new CSSAttribs(csa);
		innerCsa.display = 41;
		// Steal the background from the current ScrollBox
		innerCsa.stealBackgroundFrom(csa);
		block = new BlockBox(ed, innerCsa, csl, dynamic);
		block.setParentBox(this);

		if (innerCsa.background_image != null)
			csl.objectPool.loadBackgroundImage(block);
	}

	void dispose() {
		block.dispose();
		block = null;
		super.dispose();
	}

	/**
	 * Only ObjectBox children sit on the ScrollBox itself. Other children go into the inner block,
	 * which may return a replacement box. This method always returns this box so callers keep
	 * adding to the ScrollBox.
	 */
	CSSBox addChild(CSSBox cb) {
		if (cb instanceof ObjectBox)
			super.addChild(cb);
		else
			block = (BlockBox) block.addChild(cb);
		return this;
	}

	CSSBox getBoxAt(int x, int y, Point point) {
		// Point is shifted by the scroll offset into content coordinates. A miss, or a hit on the
		// bare inner block, resolves to the ScrollBox.
		CSSBox cb = block.getBoxAt(x + scrollX, y + scrollY, point);
		if (cb == null || cb == block)
			cb = this;
		return cb;
	}

	public void setScrollPosition(int x, int y) {
		scrollX = x;
		scrollY = y;
	}

	void findAbsolutePosition_int(Point pt) {
	}

	void calcMinMaxWidths() {
		block.calcMinMaxWidths();
	}

	public void paint(Graphics g) {
		// don't paint anything; the content is painted through paintScrollable().
	}

	public int getScrollableWidth() {
		return block.width;
	}

	public int getScrollableHeight() {
		return block.height;
	}

	/**
	 * Content is never laid out narrower than its minimum width, so it can be wider than the view
	 * and scroll horizontally.
	 */
	public void layoutScrollable(int scrollable_width, int scrollable_height) {
		floatPainter.clear();
		int layout_width = scrollable_width;
		if (layout_width < block.minWidth)
			layout_width = block.minWidth;
		FloatManager fm = FloatManager.newFloatManager(0, layout_width);
		block.layout(layout_width, scrollable_height, fm);
		block.height += fm.skipTill(layout_width);
		CSSBox floater = fm.getFirstFloater();
		if (floater != null)
			floatPainter.add(floater);
		fm.dispose();
	}

	public void paintScrollable(Graphics g) {
		block.paint(g);
	}

	/**
	 * Finds the nearest ancestor scroll box of the current box.
	 * 
	 * @return the nearest ancestor scroll box, or null if there is no such box.
	 */
	public ScrollBox getAncestorScrollBox() {
		CSSBox bx = parentBox;
		while (bx != null) {
			if (bx instanceof ScrollBox)
				return (ScrollBox) bx;
			bx = bx.parentBox;
		}
		return null;
	}

	/**
	 * Returns the first child of this box, if this is an ObjectBox,
	 * or null.
	 */
	public ObjectBox getObjectBox() {
		if (first != null && first instanceof ObjectBox)
			return (ObjectBox) first;
		else
			return null;
	}

}
