package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * Base of the box tree. Inline content forms one horizontal stream: ox is a child's offset in its
 * parent's stream and totalWidth its length there, with break opportunities (numBreaks,
 * getBreaks). Block boxes cut the stream into lines and paint it chunk by chunk. Block children
 * have real ox/oy (border-box corner in the parent's border-box coordinates).
 */
abstract class CSSBox implements ImageObserver {
    CSSBox parentBox;
    CSSBox next;
    DElement element;
    CSSAttribs css;
    CSSLayout cssLayout;
    int ox, oy;
    int width, height;
    int totalWidth;
    int numBreaks;
    int minWidth, maxWidth;
    byte dynamic;

    CSSBox(CSSLayout cl) {
        cssLayout = cl;
    }

    CSSBox(DElement e, CSSAttribs css, CSSLayout cl) {
        element = e;
        this.css = css;
        cssLayout = cl;
    }

    /** Drops the links; the element stays (InlineBox clears its hack_box afterwards). */
    void dispose() {
        parentBox = null;
        next = null;
        css = null;
        cssLayout = null;
    }

    DNode getDomNode() {
        return element;
    }

    /** 0 inline, 1 block, 2 float, anything else an atomic leaf. */
    int getType() {
        return 3;
    }

    CSSBox getFirstChild() {
        return null;
    }

    CSSBox getParentBox() {
        return parentBox;
    }

    void setParentBox(CSSBox p) {
        parentBox = p;
    }

    /** A leaf keeps no children. The returned box replaces this one for further adds. */
    CSSBox addChild(CSSBox c) {
        return this;
    }

    void notifyChildrenGenerated() {
    }

    boolean isPositioned() {
        return false;
    }

    boolean isVisible() {
        return css == null || (css.misc & CSSAttribs.M_VISIBLE) != 0;
    }

    /** Asks the view to repaint this box's document rectangle, widened by the outlines. */
    void reqRepaint() {
        CSSLayout cl = cssLayout;
        if (cl == null || cl.documentGui == null)
            return;
        Rectangle r = new Rectangle();
        findBoundingBox(r);
        int m = Math.max(cl.maxOutlineWidth, css != null ? Math.max(css.outline_width, 1) : 1);   // an outline just set
        // An empty bounding box gives nothing to widen, so the whole view is repainted.
        if (r.width <= 0 || r.height <= 0)
            cl.documentGui.reqRepaint();
        else
            cl.documentGui.reqRepaint(r.x - m, r.y - m, r.width + 2 * m, r.height + 2 * m);
    }

    /** Hover and the like reach the nearest ancestor that has dynamic styles. */
    void applyDynamicStyle(int eventType) {
        if (parentBox != null)
            parentBox.applyDynamicStyle(eventType);
    }

    /** Adds the box's document origin to pt. */
    void findAbsolutePosition(Point pt) {
        absPos(pt);
    }

    /** The parent's share of a child's position (pt holds the child's offsets). */
    void findAbsolutePosition_int(Point pt) {
        absPos(pt);
    }

    /** True when ox/oy are already document (or painter-root) coordinates. */
    boolean hasAbsoluteOrigin() {
        if (isPositioned())
            return !(this instanceof PositionedBox) || !((PositionedBox) this).dummy;
        // Absolute (126) and fixed (6) boxes keep document coordinates in ox/oy.
        return css != null && (css.position == 126 || css.position == 6);
    }

    final void absPos(Point pt) {
        pt.x += ox;
        pt.y += oy;
        // The chain ends at the first box whose origin is absolute, or at a box without a parent.
        if (!hasAbsoluteOrigin() && parentBox != null)
            parentBox.findAbsolutePosition_int(pt);
    }

    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        r.setBounds(p.x, p.y, width, height);
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        pt.setLocation(x, y);
        return this;
    }

    /** An atomic box is one unbreakable piece of the stream. */
    int calcBreaks() {
        numBreaks = 0;
        totalWidth = width;
        return 0;
    }

    int getBreaks(int[] breaks, int offset) {
        return 0;
    }

    /** (descent << 16) + ascent; an atomic box stands on the baseline. */
    int getChunkDescentAscent(int start, int len) {
        // Descent 0 and ascent equal to the full height, so a 20px box returns 20.
        return height;
    }

    /** Paints a stream slice with the baseline at y = ascent. */
    void paintChunk(Graphics g, int start, int len, int ascent, int descent) {
        // The bottom edge lands on the baseline: ascent 12 and height 20 move up by 8, and the
        // second translate undoes it.
        g.translate(0, ascent - height);
        paint(g);
        g.translate(0, height - ascent);
    }

    void calcMinMaxWidths() {
        minWidth = maxWidth = width;
    }

    void layout(int width, int height, FloatManager fm) {
    }

    void paint(Graphics g) {
    }

    /**
     * Fills (x,y,w,h) with the background colour and tiles the background image from its
     * position with the repeat bits of background_params (1 x, 2 y); bit 4 fixes the image to
     * the view.
     */
    void paintBackground(Graphics g, Rectangle clip, int x, int y, int w, int h, int extra) {
        CSSAttribs c = css;
        if (c == null || w <= 0 || h <= 0)
            return;
        // Only a parentless box with neither colour nor image borrows the body's style; with
        // several body children the last one wins.
        if (parentBox == null && c.background_color == null && c.background_image == null)
            for (CSSBox b = getFirstChild(); b != null; b = b.next)
                if (b.element != null && b.element.tagId == 13 && b.css != null)
                    c = b.css;    // the body's background is the canvas's
        // A copy, so the clip below does not narrow the caller's graphics; it is disposed in
        // finally, even on the early returns.
        Graphics cg = g.create();
        try {
            cg.clipRect(x, y, w, h);
            if (c.background_color != null) {
                cg.setColor(c.background_color);
                cg.fillRect(x, y, w, h);
            }
            if (!(c.background_image instanceof Image))
                return;
            Image img = (Image) c.background_image;
            // Sizes are -1 until known; this box observes the image and repaints once it arrives.
            int iw = img.getWidth(this), ih = img.getHeight(this);
            if (iw <= 0 || ih <= 0)
                return;
            int p = c.background_params;
            int bx = x, by = y, aw = w, ah = h;
            if ((p & 4) != 0 && cssLayout != null && cssLayout.documentGui != null) {
                // fixed: relative to the view, which sits at the scroll position
                Point sp = cssLayout.documentGui.getScrollPosition(new Point());
                java.awt.Dimension d = cssLayout.documentGui.getViewDimension(new java.awt.Dimension());
                Point o = new Point();
                findAbsolutePosition(o);
                // The view's origin in this box's coordinates, so the image stays put while the
                // document scrolls.
                bx = sp.x - o.x;
                by = sp.y - o.y;
                aw = d.width;
                ah = d.height;
            }
            bx += bgOffset(c.background_x, (c.percentage_flag & CSSAttribs.P_BG_X) != 0, aw, iw);
            by += bgOffset(c.background_y, (c.percentage_flag & CSSAttribs.P_BG_Y) != 0, ah, ih);
            Rectangle r = cg.getClipBounds();
            if (r == null)
                r = new Rectangle(x, y, w, h);
            int x0 = bx, x1 = bx + iw, y0 = by, y1 = by + ih;
            if ((p & 1) != 0) {
                // Steps the start back by whole tiles to at or before the clip's left edge: bx 10,
                // clip x 0 and tile 8 give 10 - 3*8 = -14.
                x0 = bx - ((bx - r.x + iw - 1) / iw + 1) * iw;
                x1 = r.x + r.width;
            }
            if ((p & 2) != 0) {
                y0 = by - ((by - r.y + ih - 1) / ih + 1) * ih;
                y1 = r.y + r.height;
            }
            for (int ty = y0; ty < y1; ty += ih) {
                // Rows and columns lying wholly before the clip are skipped, not drawn.
                if (ty + ih <= r.y)
                    continue;
                for (int tx = x0; tx < x1; tx += iw)
                    if (tx + iw > r.x)
                        cg.drawImage(img, tx, ty, this);
            }
        } finally {
            cg.dispose();
        }
    }

    /** A background position: pixels, or a percentage aligning that point of image and area. */
    private static int bgOffset(int v, boolean percent, int area, int img) {
        if (v == CSSAttribs.AUTO)
            return 0;
        // A percentage aligns that point of image and area: area 200, image 50 and 50% give 75.
        return percent ? (area - img) * v / 100 : v;
    }

    /**
     * Draws the borders of the rectangle (x,y,w,h) whose sides are flagged; a style of 8 (none)
     * or a zero width draws nothing. Dotted and dashed sides are drawn in pieces.
     */
    void paintBorders(Graphics g, Rectangle clip, int x, int y, int w, int h,
            boolean top, boolean bottom, boolean left, boolean right) {
        CSSAttribs c = css;
        if (c == null || w <= 0 || h <= 0)
            return;
        if (clip != null && !clip.intersects(x, y, w, h))
            return;
        int tw = top ? c.border_top_width : 0, bw = bottom ? c.border_bottom_width : 0;
        int lw = left ? c.border_left_width : 0, rw = right ? c.border_right_width : 0;
        if (tw > 0 && c.border_top_style != CSSLookup.K_NONE)
            side(g, c.border_top_color, c.border_top_style, x, y, w, tw, true, false);
        if (bw > 0 && c.border_bottom_style != CSSLookup.K_NONE)
            side(g, c.border_bottom_color, c.border_bottom_style, x, y + h - bw, w, bw, true, true);
        // The vertical sides run between the top and bottom borders, so the corners belong to the
        // horizontal sides.
        if (lw > 0 && c.border_left_style != CSSLookup.K_NONE)
            side(g, c.border_left_color, c.border_left_style, x, y + tw, lw, h - tw - bw, false, false);
        if (rw > 0 && c.border_right_style != CSSLookup.K_NONE)
            side(g, c.border_right_color, c.border_right_style, x + w - rw, y + tw, rw, h - tw - bw, false, true);
    }

    // border-style keyword ids (CSSLookup)
    static final int B_DOTTED = 18, B_DASHED = 19, B_DOUBLE = 21, B_GROOVE = 22, B_RIDGE = 23,
        B_INSET = 24, B_OUTSET = 25;

    private void side(Graphics g, Color col, int style, int x, int y, int w, int h,
            boolean horiz, boolean far) {
        if (w <= 0 || h <= 0)
            return;
        if (col == null)
            col = css.color != null ? css.color : Color.black;
        // far marks the bottom or right side; inset and groove darken the top and left, while
        // outset and ridge darken the bottom and right.
        if (style == B_INSET || style == B_GROOVE)
            col = far ? col.brighter() : col.darker();
        else if (style == B_OUTSET || style == B_RIDGE)
            col = far ? col.darker() : col.brighter();
        g.setColor(col);
        // Dotted pieces are as long as the border is thick and dashed ones three times that, with
        // gaps of the same length: a 2px dotted top border draws 2px out of every 4px.
        int seg = style == B_DOTTED ? (horiz ? h : w)
            : style == B_DASHED ? 3 * (horiz ? h : w) : 0;
        if (seg <= 0) {
            g.fillRect(x, y, w, h);
            // Width 7 gives t 2: two lines of 2 with a middle of 3 painted in the background
            // colour, or white if there is none.
            if (style == B_DOUBLE && (horiz ? h : w) >= 3) {
                // two lines with a gap of a third
                int t = (horiz ? h : w) / 3;
                g.setColor(css.background_color != null ? css.background_color : Color.white);
                if (horiz)
                    g.fillRect(x, y + t, w, h - 2 * t);
                else
                    g.fillRect(x + t, y, w - 2 * t, h);
            }
            return;
        }
        int len = horiz ? w : h;
        for (int i = 0; i < len; i += 2 * seg) {
            // The last piece is cut off at the side's end.
            int l = Math.min(seg, len - i);
            if (horiz)
                g.fillRect(x + i, y, l, h);
            else
                g.fillRect(x, y + i, w, l);
        }
    }

    /** Observes the background image: repaint as frames or the whole image arrive. */
    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        if ((flags & (FRAMEBITS | ALLBITS)) != 0)
            reqRepaint();
        // Returning false stops further updates once the image is complete, has failed or was
        // aborted.
        return (flags & (ALLBITS | ERROR | ABORT)) == 0;
    }
}
