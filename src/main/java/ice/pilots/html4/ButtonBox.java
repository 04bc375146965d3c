package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Box of a button element. The content is laid out in an inner block; the button itself is
 * sized to fit it (or to its css width), paints the face and its bevel, and unless it is
 * display:block sits in the line as one atomic piece. The inner block has no element, so
 * hover and press styles reach the button's own style.
 */
class ButtonBox extends BlockBox {
    private BlockBox block;

    ButtonBox(DElement e, CSSAttribs css, CSSLayout cl, byte dynamic) {
        super(e, css, cl, dynamic);
        // Only the inherited properties pass to the inner block, so the button's borders, padding
        // and background are not applied a second time.
        CSSAttribs in = new CSSAttribs(css);
        in.display = 41;
        block = new BlockBox(null, in, cl, (byte) 0);
        block.setParentBox(this);
    }

    BlockBox getBlock() {
        return block;
    }

    void dispose() {
        if (block != null)
            block.dispose();
        block = null;
        super.dispose();
    }

    CSSBox getFirstChild() {
        return block;
    }

    CSSBox addChild(CSSBox c) {
        // addChild may hand back a replacement box, which then stands as the inner block.
        block = (BlockBox) block.addChild(c);
        return this;
    }

    void notifyChildrenGenerated() {
        block.notifyChildrenGenerated();
    }

    /** A block button stacks like a block; otherwise it is an atomic piece of the line. */
    int getType() {
        return css != null && css.display == 41 ? 1 : 3;
    }

    private int insetX() {
        return css.border_left_width + css.padding_left + css.border_right_width + css.padding_right;
    }

    private int insetY() {
        return css.border_top_width + css.padding_top + css.border_bottom_width + css.padding_bottom;
    }

    private int marginLeft() {
        return margin(css.margin_left, css, CSSAttribs.P_MARGIN_LEFT, 0);
    }

    private int margins() {
        return marginLeft() + margin(css.margin_right, css, CSSAttribs.P_MARGIN_RIGHT, 0);
    }

    private int fixedWidth() {
        // -1 means no fixed width: auto, negative or a percentage, all of which leave the width to
        // the content.
        return css.width != AUTO && css.width >= 0 && (css.percentage_flag & CSSAttribs.P_WIDTH) == 0
            ? css.width : -1;
    }

    void calcMinMaxWidths() {
        block.calcMinMaxWidths();
        int fw = fixedWidth(), m = margins();
        minWidth = (fw >= 0 ? fw : block.minWidth) + insetX() + m;
        // The larger of the block's two widths, in case its maximum is below its minimum.
        maxWidth = (fw >= 0 ? fw : Math.max(block.maxWidth, block.minWidth)) + insetX() + m;
    }

    /** Shrinks to fit the content within the available width, never below its minimum. */
    void layout(int avail, int availHeight, FloatManager fm) {
        calcMinMaxWidths();
        int m = margins();
        // Clamped into [minWidth, maxWidth], then the margins come off: min 40, max 120, avail 90
        // and margins 10 give a border box of 80.
        width = Math.max(minWidth, Math.min(maxWidth, avail)) - m;
        int cw = width - insetX();
        // Floats inside the button get their own manager sized to the content width, apart from
        // fm, so fm is never used and may be null.
        FloatManager bfm = FloatManager.newFloatManager(0, cw);
        block.layout(cw, 0, bfm);
        block.height += bfm.skipTill(cw);
        bfm.dispose();
        block.ox = css.border_left_width + css.padding_left;
        block.oy = css.border_top_width + css.padding_top;
        int h = block.height;
        // A css height can only raise the content height; a percentage height is ignored.
        if (css.height != AUTO && css.height > h && (css.percentage_flag & CSSAttribs.P_HEIGHT) == 0)
            h = css.height;
        height = h + insetY();
    }

    /** In a line the button takes the width its content wants. */
    int calcBreaks() {
        // A half-maximum width lets the button take its full maximum width in the line.
        layout(Integer.MAX_VALUE / 2, 0, null);
        numBreaks = 0;
        totalWidth = width + margins();
        return 0;
    }

    void paintChunk(Graphics g, int start, int len, int ascent, int descent) {
        g.translate(marginLeft(), ascent - height);
        paint(g);
        g.translate(-marginLeft(), height - ascent);
    }

    /** Face, borders (a plain raised or, while pressed, sunken bevel without css borders), content. */
    void paint(Graphics g) {
        if (!isVisible())
            return;
        Rectangle clip = g.getClipBounds();
        paintBackground(g, clip, 0, 0, width, height, 0);
        if (css.border_top_width + css.border_bottom_width + css.border_left_width + css.border_right_width > 0) {
            paintBorders(g, clip, 0, 0, width, height, true, true, true, true);
        } else if (width > 1 && height > 1) {
            CSSAttribs active = cssLayout != null ? cssLayout.getDynamicStyle(this, 2) : null;
            g.setColor(java.awt.Color.lightGray);
            // Raised unless the current style is the dynamic style for event type 2, which draws
            // it sunken.
            g.draw3DRect(0, 0, width - 1, height - 1, active == null || css != active);
        }
        g.translate(block.ox, block.oy);
        // The outline painter moves with the graphics so the content's outlines line up; both are
        // moved back afterwards.
        cssLayout.outlinePainter.translate(block.ox, block.oy);
        block.paint(g);
        g.translate(-block.ox, -block.oy);
        cssLayout.outlinePainter.translate(-block.ox, -block.oy);
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        CSSBox r = block.getBoxAt(x - block.ox, y - block.oy, pt);
        // A hit on the inner block itself, or on nothing inside it, counts as the button, in the
        // button's own coordinates.
        if (r == null || r == block) {
            pt.setLocation(x, y);
            return this;
        }
        return r;
    }

    /** The border-box corner; in a line its margin comes first. */
    void findAbsolutePosition(Point pt) {
        if (getType() != 1)
            pt.x += marginLeft();
        absPos(pt);
    }

    /** The inner block sits at its real offset. */
    void findAbsolutePosition_int(Point pt) {
        findAbsolutePosition(pt);
    }

    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.setBounds(p.x, p.y, width, height);
    }
}
