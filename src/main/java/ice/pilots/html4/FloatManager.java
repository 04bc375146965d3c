package ice.pilots.html4;

import java.util.Vector;

/**
 * Keeps the floats placed in one layout root (the document, a positioned box, a scroll box, a
 * float or a cell). Its coordinates are those of the root box; blocks laid out inside translate
 * it to their own origin, so every query and placement is made in the current box's coordinates.
 * The placed float blocks are chained through next for the FloatPainter.
 */
class FloatManager {
    /**
     * Shared by every layout; taking from it and returning to it both synchronize on
     * FloatManager.class.
     */
    private static final Vector pool = new Vector();

    private int tx, ty;            // root coordinates of the current box's origin
    private int width;
    private int n;                 // placed floats: margin boxes in root coordinates
    private int[] fx = new int[8], fy = new int[8], fw = new int[8], fh = new int[8];
    private boolean[] fleft = new boolean[8];
    private int lastTop;
    private int flowEnd;
    private CSSBox firstFloater, lastFloater;
    /** Result of band(): the free span. */
    int bandL, bandR;

    private FloatManager() {
    }

    static synchronized FloatManager newFloatManager(int x0, int width) {
        // A reused manager keeps its grown arrays; entries past n are stale and ignored, and every
        // other field is reset below.
        FloatManager fm = pool.isEmpty() ? new FloatManager() : (FloatManager) pool.remove(pool.size() - 1);
        fm.tx = x0;
        fm.ty = 0;
        fm.width = width;
        fm.n = 0;
        fm.lastTop = 0;
        fm.flowEnd = 0;
        fm.firstFloater = fm.lastFloater = null;
        return fm;
    }

    static synchronized void clearPool() {
        pool.removeAllElements();
    }

    /** Returns the manager to the pool; the floater chain stays with the boxes. */
    void dispose() {
        firstFloater = lastFloater = null;
        synchronized (FloatManager.class) {
            // The contains check stops a manager disposed twice from being handed to two layouts
            // at once.
            if (!pool.contains(this))
                pool.addElement(this);
        }
    }

    void translate(int dx, int dy) {
        tx += dx;
        ty += dy;
    }

    /** The bottom of the flow laid out in the current box, in its coordinates. */
    void setFlowEnd(int y) {
        // Kept in root coordinates so skipTill can compare it with float bottoms directly.
        flowEnd = ty + y;
    }

    /** Extra height below the flow's end needed to get below every float within the width. */
    int skipTill(int w) {
        // w is compared with root x as it stands, and only floats starting left of it count.
        int max = flowEnd;
        for (int i = 0; i < n; i++)
            if (fx[i] < w && fy[i] + fh[i] > max)
                max = fy[i] + fh[i];
        return max - flowEnd;
    }

    CSSBox getFirstFloater() {
        return firstFloater;
    }

    /**
     * The free span [bandL,bandR) within [l,r) beside the floats that meet the band [y,y+h),
     * all in the current box's coordinates.
     */
    void band(int y, int h, int l, int r) {
        // A band of height 0 is widened to 1, so it still meets the floats covering y.
        int y0 = y + ty, y1 = y0 + Math.max(h, 1), L = l + tx, R = r + tx;
        for (int i = 0; i < n; i++) {
            // Floats that miss the band, or have no height, never narrow it.
            if (fy[i] >= y1 || fy[i] + fh[i] <= y0 || fh[i] <= 0)
                continue;
            if (fleft[i]) {
                if (fx[i] + fw[i] > L)
                    L = fx[i] + fw[i];
            } else if (fx[i] < R)
                R = fx[i];
        }
        bandL = L - tx;
        // bandR is never left of bandL: a left float ending at 150 beside a right float at 100
        // gives a span of width 0 at 150.
        bandR = Math.max(L, R) - tx;
    }

    /** The nearest float bottom below y among the floats meeting [y,y+h), or -1. */
    int nextBottom(int y, int h) {
        int y0 = y + ty, y1 = y0 + Math.max(h, 1), best = -1;
        for (int i = 0; i < n; i++) {
            int b = fy[i] + fh[i];
            if (fy[i] < y1 && b > y0 && (best < 0 || b < best))
                best = b;
        }
        return best < 0 ? -1 : best - ty;
    }

    /** The y at or below y that clears the floats of a side: 13 left, 15 right, 7 both. */
    int clearY(int y, int side) {
        // Side 7 clears every float, 13 the left ones; any other value, 15 included, clears the
        // right ones.
        int m = y + ty;
        for (int i = 0; i < n; i++)
            if ((side == 7 || (side == 13) == fleft[i]) && fy[i] + fh[i] > m)
                m = fy[i] + fh[i];
        return m - ty;
    }

    /**
     * Places the laid-out float f at or below y, as far left (right) as the span [l,r) and the
     * floats already there allow; its block joins the floater chain, followed by the floats of its
     * own content. cb is the block whose flow holds f.
     */
    void place(FloatBox f, int y, int l, int r, BlockBox cb) {
        BlockBox b = f.getBlock();
        CSSAttribs c = b.css;
        int ml = BlockBox.margin(c.margin_left, c, CSSAttribs.P_MARGIN_LEFT, r - l);
        int mr = BlockBox.margin(c.margin_right, c, CSSAttribs.P_MARGIN_RIGHT, r - l);
        int mt = BlockBox.margin(c.margin_top, c, CSSAttribs.P_MARGIN_TOP, r - l);
        int mb = BlockBox.margin(c.margin_bottom, c, CSSAttribs.P_MARGIN_BOTTOM, r - l);
        int w = b.width + ml + mr, h = b.height + mt + mb;
        boolean left = c.float_type != 15;
        // A float is never placed above the top of one placed before it.
        int yy = Math.max(y, lastTop - ty);
        // Steps down from float bottom to float bottom until the float fits. If nothing ends
        // lower, or after 1000 steps, it stays in the last band tried, even when that band is too
        // narrow.
        for (int guard = 0; guard < 1000; guard++) {
            band(yy, h, l, r);
            if (bandR - bandL >= w)
                break;
            int nb = nextBottom(yy, h);
            // A bottom at or above yy would never move the search down.
            if (nb < 0 || nb <= yy)
                break;
            yy = nb;
        }
        // A right float puts its right margin edge at bandR.
        int x = left ? bandL : bandR - w;
        // The five arrays are doubled together (8 to 16, then 32) so they always share one length.
        if (n == fx.length) {
            int[][] a = {fx, fy, fw, fh};
            for (int i = 0; i < 4; i++) {
                int[] t = new int[n * 2];
                System.arraycopy(a[i], 0, t, 0, n);
                a[i] = t;
            }
            fx = a[0]; fy = a[1]; fw = a[2]; fh = a[3];
            boolean[] t = new boolean[n * 2];
            System.arraycopy(fleft, 0, t, 0, n);
            fleft = t;
        }
        // The margin box is stored in root coordinates; the block's origin sits inside the left
        // and top margins.
        fx[n] = x + tx;
        fy[n] = yy + ty;
        fw[n] = w;
        fh[n] = h;
        fleft[n++] = left;
        lastTop = yy + ty;
        b.ox = x + ml + tx;
        b.oy = yy + mt + ty;
        f.placed(cb, x + ml, yy + mt);
        // next is cleared before linking so a block placed again drops its old chain.
        b.next = null;
        if (lastFloater == null)
            firstFloater = b;
        else
            lastFloater.next = b;
        lastFloater = b;
        for (CSSBox in = f.takeInnerFloaters(); in != null; in = in.next) {
            // The inner floats were placed by a manager rooted at this block with origin 0, so
            // adding the block's root origin moves them into this root.
            in.ox += b.ox;
            in.oy += b.oy;
            lastFloater.next = in;
            lastFloater = in;
        }
    }
}
