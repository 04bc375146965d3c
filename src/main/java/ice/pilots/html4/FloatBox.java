package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A floated element's zero-width place in the flow. Its content is kept in a BlockBox sharing
 * the element and style; the FloatManager of the enclosing layout places that block left or
 * right, and a FloatPainter paints it.
 */
class FloatBox extends CSSBox {
    private BlockBox block;
    private BlockBox cblock;       // the block whose flow holds this float
    private int relX, relY;        // the block's offset from cblock's origin
    private CSSBox innerFloaters;  // floats of the content, relative to the block

    FloatBox(DElement e, CSSAttribs css, CSSLayout cl, byte dynamic) {
        super(e, css, cl);
        this.dynamic = dynamic;
        // The content lives in its own BlockBox whose parent box is this float, so walking up from
        // the content passes through the float.
        block = new BlockBox(e, css, cl, dynamic);
        block.setParentBox(this);
    }

    int getType() {
        return 2;
    }

    BlockBox getBlock() {
        return block;
    }

    CSSBox getFirstChild() {
        return block;
    }

    CSSBox addChild(CSSBox c) {
        // The block's addChild may return a different block; that one becomes the content, while
        // the caller still gets this float back.
        block = (BlockBox) block.addChild(c);
        return this;
    }

    void notifyChildrenGenerated() {
        block.notifyChildrenGenerated();
    }

    void dispose() {
        if (block != null)
            block.dispose();
        block = null;
        cblock = null;
        innerFloaters = null;
        super.dispose();
    }

    /** Takes no room in the line. */
    int calcBreaks() {
        // Zero breaks and zero width make line breaking step over the float without giving it
        // room.
        numBreaks = 0;
        totalWidth = 0;
        return 0;
    }

    int getChunkDescentAscent(int start, int len) {
        return 0;
    }

    void paintChunk(Graphics g, int start, int len, int ascent, int descent) {
    }

    void calcMinMaxWidths() {
        block.calcMinMaxWidths();
        minWidth = block.minWidth;
        maxWidth = block.maxWidth;
    }

    /**
     * Lays the content out in its own float manager, shrunk to fit within avail unless it has a
     * width; the size is then known for placing.
     */
    void layout(int avail, int h, FloatManager unused) {
        int w = avail;
        // Shrink to fit: with min 40, max 300 and avail 200 the width is 200; with avail 20 it is
        // 40, wider than avail.
        if (css.width == CSSAttribs.AUTO)
            w = Math.min(Math.max(block.minWidth, avail), Math.max(block.maxWidth, block.minWidth));
        FloatManager fm = FloatManager.newFloatManager(0, w);
        block.layout(w, h, fm);
        // Every inner float counts, whatever its x, so the block grows to reach below its own
        // floats.
        block.height += fm.skipTill(Integer.MAX_VALUE);
        // The inner chain stays here until place() takes it; fm.dispose() does not break it.
        innerFloaters = fm.getFirstFloater();
        fm.dispose();
    }

    /** Called by the FloatManager once placed at (x,y) of cb. */
    void placed(BlockBox cb, int x, int y) {
        cblock = cb;
        relX = x;
        relY = y;
    }

    CSSBox takeInnerFloaters() {
        CSSBox f = innerFloaters;
        innerFloaters = null;
        return f;
    }

    void findAbsolutePosition(Point pt) {
        block.findAbsolutePosition(pt);
    }

    /** The block's ox/oy are in the float root's coordinates; go through cblock instead. */
    void findAbsolutePosition_int(Point pt) {
        pt.x += relX - block.ox;
        pt.y += relY - block.oy;
        if (cblock != null)
            cblock.absPos(pt);
    }

    void findBoundingBox(Rectangle r) {
        block.findBoundingBox(r);
    }
}
