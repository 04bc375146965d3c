package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Node of the positioned-box tree. A box with a firstBlock wraps that one box and has no children;
 * a box without one holds child PositionedBoxes kept sorted by ascending z_index.
 */
class PositionedBox extends BlockBox {
	// children, which are first blocks of positioned boxes (container boxes),
	// or tables that are nested in PositionedBoxes dummy boxes.
	Vector children = new Vector();
	BoxList list;	// to have access to max width and height
	boolean dummy = false;	// true when this box is a container for positioning only

	private CSSBox firstBlock;

	// for positioned boxes (absolute), their previous sibling is needed
	// in order to layout the box in the place stated by CSS.
	CSSBox previousSibling;

	private FloatPainter floatPainter = new FloatPainter();


	/**
	 * Builds a real positioned box for an element. prev is kept as previousSibling so an absolute
	 * box can be placed after it in layoutAbsoluteBox().
	 */
	PositionedBox(DElement ed, CSSAttribs csa, CSSLayout csl,
				  byte dynamic, CSSBox prev) {
		super(ed, csa, csl, dynamic);

		floatPainter = new FloatPainter();
		previousSibling = prev;
	}


	/**
	 * Builds a wrapper around fb (non-null when called from add()) and makes this box fb's parent.
	 * Only the position, offset, display and width fields are copied into a fresh CSSAttribs,
	 * since findBoundingBox() reads those.
	 */
	PositionedBox(boolean dummy, CSSBox fb, BoxList list) {
		super(null, null, null, (byte)0);
		this.dummy = dummy;

		if (fb != null) {
			// needed for floaters. parent box is needed
			// in order to find relative
			// position for floaters in their coordinates.
			// Table boxes have no parents in this case, so
			// we use a trick that assigns them some hack_parent.
			if (fb instanceof TableBox)
				((TableBox)fb).hack_parent = fb.parentBox;
			fb.setParentBox(this);

			CSSAttribs csa = fb.css;

			// for use in findBoundingBox()
			css = new CSSAttribs(null);
			css.position = csa.position;
			css.left = csa.left;
			css.top = csa.top;
			css.right = csa.right;
			css.bottom = csa.bottom;
			css.display = csa.display;
			css.width = csa.width;
			css.percentage_flag = csa.percentage_flag;
		}
		firstBlock = fb;
		this.list = list;
	}

	/**
	 * Shifts this box and every descendant by the same delta. Nested positioned children recurse,
	 * so a whole subtree moves as one.
	 */
	void changeTopAndLeft(int dx, int dy) {
		super.oy += dy;
		super.ox += dx;

		Enumeration e = children.elements();
		while (e.hasMoreElements()) {
			CSSBox cb = (CSSBox)e.nextElement();
			if (cb.isPositioned())
				((PositionedBox)cb).changeTopAndLeft(dx, dy);
			else {
				cb.oy += dy;
				cb.ox += dx;
			}
		}
	}


	/**
	 * We override this method so that inline boxes inside inline boxes
	 * become parents.
	 * todo: Should check also for nested Inline boxes!
	 */
	void setParentBox(CSSBox p) {
		super.setParentBox(p);
		// An inline parent (type 0) is replaced by its block form, so offsets are always resolved
		// against a block.
		if (parentBox.getType() == 0)
			parentBox = ((InlineBox)parentBox).inline2Block();
	}


	//#########################################################
	//                 Tree of positioned boxes

	/**
	 * Positioned boxes are stored in a tree-like structure,
	 * and there is no parent-box/child-box relationship. The
	 * isPositioned() method returns true, and this is a quick
	 * way to determine if a CSSBox is a PositionedBox without
	 * need to use the instanceof statement.
	 */
	boolean isPositioned() {
		return true;
	}


	/**
	 * Swaps what for with anywhere in this subtree and stops at the first match. A replacement
	 * child takes this tree's BoxList so maxWidth and maxHeight still reach the same list.
	 */
	boolean substitute(CSSBox what, CSSBox with) {
		if (firstBlock == what) {
			firstBlock = with;
			return true;
		}

		for (int i = 0; i < children.size(); i++) {
			PositionedBox pb = (PositionedBox)children.elementAt(i);
			if (pb == what) {
				((PositionedBox)with).list = list;
				children.setElementAt(with, i);
				return true;
			}
			else if (pb.substitute(what, with))
				return true;
		}
		return false;
	}


	/**
	 * Drops firstBlock and empties the whole subtree depth-first. The boxes themselves are not
	 * disposed here.
	 */
	void clear() {
		firstBlock = null;
		for (int i = 0; i < children.size(); i++)
			((PositionedBox)children.elementAt(i)).clear();
		children.removeAllElements();
	}


	/**
	 * Hit-tests cb in its parent's coordinates. When cb has a clip rectangle, the clip replaces
	 * the width/height bounds; a hit is passed on with coordinates local to cb.
	 */
	private CSSBox do_getBoxAt(int x, int y, Point point, CSSBox cb) {
		CSSBox rebox = null;
		CSSRect clip = cb.css.clip;
		if (clip != null) {
			if (x >= cb.ox + clip.left  &&  y >= cb.oy + clip.top  &&
				x < cb.ox + clip.right  &&  y < cb.oy + clip.bottom) {
				rebox = cb.getBoxAt(x - cb.ox, y - cb.oy, point);
			}
		}
		else if (x >= cb.ox && y >= cb.oy &&
				 x < cb.ox + cb.width && y < cb.oy + cb.height)
			rebox = cb.getBoxAt(x - cb.ox, y - cb.oy, point);
		return rebox;
	}


	/**
	 * Children are tried only when there is no firstBlock, topmost z_index first. This box is
	 * tested only if no child was hit, so higher layers win.
	 */
	CSSBox _getBoxAt(int x, int y, Point point) {
		CSSBox rebox = null;

		CSSBox cb = firstBlock;
		if (cb == null) {
			// search nested positioned boxes first.
			// Children are kept in increasing z-index order, so boxes
			// with a higher z-index are searched first.
			for (int i = children.size() - 1; i >= 0 && rebox == null; i--)
				rebox = ((PositionedBox)children.elementAt(i))
					._getBoxAt(x, y, point);
		}

		// A dummy box has no content of its own, so its wrapped firstBlock is hit-tested instead.
		cb = dummy ? null : this;
		if (cb == null)
			cb = firstBlock;

		if (cb != null   &&   rebox == null   &&   _isVisible(cb)   &&
			!isClippedByParents(x, y, cb)) {
			rebox = do_getBoxAt(x, y, point, cb);
		}
		return rebox;
	}


	private void do_paint(Graphics g, CSSBox cb) {
		if (cb != null  &&  _isVisible(cb)) {
			// The outline painter is shifted into cb's coordinates for the paint and shifted back
			// after, so the calls must stay paired.
			cb.cssLayout.outlinePainter.translate(cb.ox, cb.oy);

			// Works on a copy of the Graphics so the parent clips and translation don't leak into
			// sibling painting.
			g = g.create();
			applyClippingFromParents(g, cb);
			g.translate(cb.ox, cb.oy);
			// never disable clipping below

			// todo: Need to disable clipping ?
			g.clipRect(0, 0, cb.width, cb.height);
			cb.paint(g);
			g.dispose();

			cb.cssLayout.outlinePainter.translate(-cb.ox, -cb.oy);
		}
	}


	/**
	 * Paint order follows z_index: children with negative z_index go first, then this box, then
	 * the rest. This relies on children staying sorted.
	 */
	void _paint(Graphics g) {
		if (firstBlock != null)
			do_paint(g, firstBlock);
		else {
			int i = 0,
				size = children.size();
			while (i < size) {
				PositionedBox pb = (PositionedBox)children.elementAt(i);
				if (pb.css.z_index >= 0)
					break;		// parent is here
				pb._paint(g);
				i ++;
			}
			if (!dummy)
				do_paint(g, this);
			while (i < size) {
				PositionedBox x = (PositionedBox)children.elementAt(i);
				x._paint(g);
				i ++;
			}
		}
	}


	private boolean _isVisible(CSSBox cb) {
		for (; cb != null; cb = cb.getParentBox()) {
			// Position 124 boxes pass. For other boxes, a clear bit 1 in css.misc hides the box
			// and, through the walk up the parents, everything below it.
			if (cb.css.position != 124  &&
				(cb.css.misc & CSSAttribs.M_VISIBLE) == 0)
				return false;
		}
		return true;
	}

	/**
	 * Positioned boxes may be rendered not in the place where
	 * they are layouted.
	 */
	private void applyClippingFromParents(Graphics g, CSSBox cb) {
		// The parent clips are intersected into g before g is translated, so they stay in the
		// parent's coordinates. Position 124 ancestors add no clip.
		cb = cb.getParentBox();
		while (cb != null) {
			if (cb.css.position != 124) {
				CSSRect clip = cb.css.clip;
				if (clip != null)
					g.clipRect(cb.ox + clip.left,
							cb.oy + clip.top,
							clip.right - clip.left,
							clip.bottom - clip.top);
			}
			cb = cb.getParentBox();
		}
	}


	/**
	 * Hit-test counterpart of applyClippingFromParents(): a point outside any ancestor clip is
	 * treated as a miss.
	 */
	private boolean isClippedByParents(int x, int y, CSSBox cb) {
		for (cb = cb.getParentBox(); cb != null; cb = cb.getParentBox()) {
			if (cb.css.position != 124) {
				CSSRect clip = cb.css.clip;
				if (clip != null) {
					if (x < cb.ox + clip.left       ||
						y < cb.oy + clip.top        ||
						x >= cb.ox + clip.right     ||
						y >= cb.oy + clip.bottom) {
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * topBox supplies the containing size for absolute boxes; a null topBox does nothing. Position 125
	 * boxes get relative layout and 126 boxes absolute layout, and other values are left where
	 * they are.
	 */
	void layout(CSSBox topBox) {
		if (topBox == null)
			return;

		if (!dummy || firstBlock != null) {
		if (super.css.position == 125)
			layoutRelativeBox();
		else if (super.css.position == 126)
			layoutAbsoluteBox(topBox.width, topBox.height);
		}

		// todo: Should do not layout the firstBlock and its children
		if (firstBlock == null) {
			for (int i = 0; i < children.size(); i++)
				((PositionedBox)children.elementAt(i)).layout(topBox);
		}
	}


	CSSBox findCSSBox(DNode dn) {
		if (firstBlock != null) {
			if (firstBlock.getDomNode() == dn)
				return firstBlock;
			else
				return null;
		} else {
			if (getDomNode() == dn)
				return this;

			for (int i = 0; i < children.size(); i++) {
				PositionedBox pb = (PositionedBox)children.elementAt(i);
				CSSBox cb = pb.findCSSBox(dn);
				if (cb != null)
					return cb;
			}
		}
		return null;
	}


	/**
	*  Find a non-dummy positioned box.
	*/
	PositionedBox findBox(CSSBox cb) {
		if (firstBlock != null)
			return null;

		if (cb == this)
			return this;

		PositionedBox pb = null;
		for (int i = 0; i < children.size(); i++) {
			pb = ((PositionedBox)children.elementAt(i)).findBox(cb);
			if (pb != null)
				break;
		}
		return pb;
	}


	/**
	 * Adds a box to the positioned box hierarchy.
	 *
	 * parameters: box - box to add; a non-positioned box is wrapped
	 * in a dummy PositionedBox.
	 * parent - box that becomes parent of the new child.
	 */
	void add(CSSBox box, CSSBox parent) {
		PositionedBox newChild = null;

		if (!box.isPositioned()) {
			newChild = new PositionedBox(true, box, list);
		}
		else {
			newChild = (PositionedBox)box;
			newChild.list = list;
		}
		newChild.setParentBox(parent);

		//  To make possible overlapping rendering, the children vector
		//  is maintained in order of increasing z_index values.
		int size = children.size();
		for (int i = 0; i < size; i ++) {
			PositionedBox pb = (PositionedBox)children.elementAt(i);
			if (box.css.z_index < pb.css.z_index) {
				children.insertElementAt(newChild, i);
				return;
			}
		}
		children.addElement(newChild);
	}


	/**
	 * Places cb at its parent's absolute origin plus the offsets. -123456 marks an unset value.
	 * right or bottom win when larger in magnitude and are negated: for example, left=5 and
	 * right=10 give x offset -10.
	 */
	private void layoutRelativeBox() {
		CSSBox cb = (firstBlock != null) ? firstBlock : this;
		Point absPoint = new Point();
		absPoint.x = cb.ox;
		absPoint.y = cb.oy;

		CSSBox parent = cb.parentBox;
		if (cb instanceof TableBox) {
			// trick that solves positioning of tables inside
			// positioned boxes (elements).

			// Parent boxes of tables are dummy PositionedBoxes, so
			// skip them up to the first non-dummy positioned box.
			while (parent != null &&
				   (!parent.isPositioned() || ((PositionedBox)parent).dummy))
				parent = parent.parentBox;

			//todo: Do we need the following ?
			if (parent == null)
				parent = ((TableBox)cb).hack_parent;
		}

		if (parent != null)
			parent.findAbsolutePosition(absPoint);

		int xTop = 0;
		int yTop = 0;
		if (cb.css.left != AUTO)
			xTop = cb.css.left;
		if (cb.css.right != AUTO &&
			Math.abs(cb.css.right) > Math.abs(xTop))
			xTop = - cb.css.right;

		if (cb.css.top != AUTO)
			yTop = cb.css.top;
		if (cb.css.bottom != AUTO &&
			Math.abs(cb.css.bottom) > Math.abs(yTop))
			yTop = - cb.css.bottom;

		cb.ox = absPoint.x + xTop;
		cb.oy = absPoint.y + yTop;
	}


	/**
	 * Solves the horizontal and vertical constraint equations, then lays out cb and extends
	 * list.maxWidth/maxHeight. innerWidth/innerHeight are used for the line size when no BlockBox
	 * ancestor exists, and for percentage left/top.
	 */
	void layoutAbsoluteBox(int innerWidth, int innerHeight) {
		CSSBox cb = (firstBlock != null) ? firstBlock : this;

		// base rectangle (usually parent's)
		Rectangle baseRect = new Rectangle();
		int line_width = innerWidth;
		int line_height = innerHeight;

		int parentX = 0;
		int parentY = 0;
		baseRect.x = 0;
		baseRect.y = 0;
		baseRect.width = 0;
		baseRect.height = 0;

		CSSBox parent = cb.parentBox;
		if (parent != null)
			parent.findBoundingBox(baseRect);

		// skip parents with position 124 up to the containing box
		while (parent != null) {
			if (parent.css.position == 124) {
				parent = parent.parentBox;
				continue;
			}
			if (parent.css.position == 125) {
				parentX = baseRect.x;
				parentY = baseRect.y;

				baseRect.x -= parent.ox;
				baseRect.y -= parent.oy;
			}
			else {
				parentX = parent.ox;
				parentY = parent.oy;
			}
			if (parent instanceof BlockBox) {
				line_width = parent.width;
				line_height = parent.height;
			}
			break;
		}

		if (cb.isPositioned()) {
			PositionedBox pbox = (PositionedBox)cb;
			Rectangle rect = new Rectangle();
			CSSBox box = pbox.previousSibling;
			// calculate top left point for cb
			if (box != null) {
				// With a following sibling, the box starts at that sibling's left; otherwise it
				// starts after the right edge of the previous sibling.
				boolean atNext = false;
				if (box.next != null) {
					atNext = true;
					box = box.next;
				}
				if (box.getType() == 2)
					box = ((FloatBox)box).getBlock();

				box.findBoundingBox(rect);	// end of box.
				baseRect.x = rect.x;
				if (!atNext)
					baseRect.x += rect.width;
				baseRect.y = rect.y;
			}
		}

		cb.calcMinMaxWidths();

		// CSS 10.3.7: Absolutely positioned
		int left = cb.css.left;
		int right = cb.css.right;
		int ml = cb.css.margin_left;
		int mr = cb.css.margin_right;
		int w = cb.css.width;
		// Percentage width uses the containing line width, for example 50% of 400 gives 200, taken
		// before padding and border are subtracted.
		if ((cb.css.percentage_flag & CSSAttribs.P_WIDTH) != 0)
			w = w * line_width / 100;
		// (subtract padding and border sizes)
		line_width -= cb.css.border_left_width + cb.css.border_right_width +
					  cb.css.padding_left + cb.css.padding_right;

		if (left == AUTO &&
			right == AUTO)
			left = baseRect.x;
		else if ((cb.css.percentage_flag & CSSAttribs.P_LEFT) != 0)
			left = left * innerWidth / 100;

		if (w == AUTO) {
			if (left == AUTO)
				left = 0;
			if (right == AUTO)
				right = 0;
		}

		if (left == AUTO ||
			right == AUTO ||
			w == AUTO) {
			if (ml == AUTO)
				ml = 0;
			if (mr == AUTO)
				mr = 0;
		}

		if (ml == AUTO &&
			mr == AUTO)  // two margins are auto/undefined
			ml = mr = (line_width - left - right - w) / 2;

		if (ml == AUTO)  // left margin is auto/undefined
			ml = line_width - left - right - w - mr;
		else if (mr == AUTO)  // right margin ...
			mr = line_width - left - right - w - ml;
		else if (w == AUTO) {  // width is auto
			w = (line_width - left - right - ml - mr);
			// An auto width is clamped to [minWidth, maxWidth]. The extra space goes to the side
			// that was auto, so a set right edge stays fixed.
			if (w > cb.maxWidth) {
				if (cb.css.right != AUTO)
					left += w - cb.maxWidth;
				else
					right += w - cb.maxWidth;
				w = cb.maxWidth;
			}
			else if (w < cb.minWidth) {
				w = cb.minWidth;
			}
		}
		else if (left == AUTO)   // left is auto
			left = line_width - right - w - ml - mr;

		else if (right == AUTO)  // right is auto
			right = line_width - left - w - ml - mr;

		// vertical positioning
		int top = cb.css.top;
		int bottom = cb.css.bottom;
		int mt = cb.css.margin_top;
		int mb = cb.css.margin_bottom;
		int h = cb.css.height;
		if ((cb.css.percentage_flag & CSSAttribs.P_HEIGHT) != 0)
			h = h * line_height / 100;
		line_height -= cb.css.border_top_width + cb.css.border_bottom_width +
					   cb.css.padding_top + cb.css.padding_bottom;

		if (top == AUTO)
			top = baseRect.y;
		else if ((cb.css.percentage_flag & CSSAttribs.P_TOP) != 0)
			top = top * innerHeight / 100;

		if (h == AUTO &&
			bottom == AUTO)
			bottom = 0;

		if (h == AUTO ||
			bottom == AUTO) {
			if (mt == AUTO)
				mt = 0;
			if (mb == AUTO)
				mb = 0;
		}

		if (mt == AUTO &&
			mb == AUTO)  // two margins are auto/undefined
			mt = mb = (line_height - top - bottom - h) / 2;

		if (mt == AUTO)   // top margin is auto/undefined
			mt = line_height - top - bottom - h - mb;
		else if (mb == AUTO)   // bottom margin ...
			mb = line_height - top - bottom - h - mt;
		else if (h == AUTO)  // height is auto
			h = -1;  // will be assigned later when laying out children blocks
		else if (top == AUTO)   // top is auto
			top = line_height - h - bottom - mt - mb;
		else if (bottom == AUTO)  // bottom is auto
			bottom = line_height - top - h - mt - mb;
		else {
			top = line_height - bottom - h - mt - mb;
		}

		// todo: Is this a hack to fix absolut positions ???
		cb.ox = left + ml + parentX;
		cb.oy = top + mt + parentY;

		if (cb.isPositioned()) {
			((PositionedBox)cb).layout(w, h);
		} else {
			FloatManager fm = FloatManager.newFloatManager(0, w);
			cb.layout(w, h, fm);
			cb.height += fm.skipTill(w);
			fm.dispose();
		}

		// When the content is taller than a given height and top was auto, the box is moved up to
		// keep the bottom. A shorter box is stretched to h.
		if (h >= 0) { // height is defined
			if (cb.height > h) {
				if (cb.css.top == AUTO)
					cb.oy -= cb.height - h;
			}
			else  // todo: (???) ... a hack that solves some problems when height is not set
				cb.height = h;
		}

		if (cb.ox + cb.width > list.maxWidth)
			list.maxWidth = cb.ox + cb.width;
		if (cb.oy + cb.height > list.maxHeight)
			list.maxHeight = cb.oy + cb.height;
	}


	void dispose() {
		super.dispose();
	}


	/**
	 * Floaters are checked first because they paint above the block content.
	 */
	CSSBox getBoxAt(int x, int y, Point point) {
		CSSBox cb = floatPainter.getBoxAt(x, y, point);
		if (cb == null)
			cb = super.getBoxAt(x, y, point);
		return cb;
	}


	/**
	*  Lays out the box with its own float manager and collects its floaters.
	*/
	void layout(int box_width, int box_height) {
		floatPainter.clear();
		FloatManager fm = FloatManager.newFloatManager(0, box_width);
		super.layout(box_width, box_height, fm);
		height += fm.skipTill(box_width);
		CSSBox floater = fm.getFirstFloater();
		if (floater != null)
			floatPainter.add(floater);
		fm.dispose();
	}


	/**
	 * Floaters are painted after the block so they overlay it.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		floatPainter.paintNegativeZ_Indices(g);
		floatPainter.paintPositiveZ_Indices(g);
	}

}
