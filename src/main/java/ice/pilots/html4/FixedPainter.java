/*
 * Lays out each position:fixed box in the chain from first against the view's width and height
 * rather than a containing block. For each box it resolves margins and offsets with percentages
 * taken from the view, picks a width, lays the box out, and then places it through ox and oy.
 * Boxes without CSS attributes are skipped.
 */
package ice.pilots.html4;

/**
 * The position:fixed boxes of a layout. They are laid out against the view and painted and
 * hit-tested in view coordinates, outside the document's scrolling.
 */
class FixedPainter extends FloatPainter {

    /** Solves left/right/width and top/bottom/height against the view of viewW x viewH. */
    void layout(int viewW, int viewH) {
        for (CSSBox b = first; b != null; b = b.next) {
            CSSAttribs c = b.css;
            if (c == null)
                continue;
            // Min and max widths must be known before the shrink-to-fit width below.
            b.calcMinMaxWidths();
            int ml = BlockBox.margin(c.margin_left, c, CSSAttribs.P_MARGIN_LEFT, viewW);
            int mr = BlockBox.margin(c.margin_right, c, CSSAttribs.P_MARGIN_RIGHT, viewW);
            // Vertical margins are resolved against viewW as well, as CSS percentage margins refer
            // to the width.
            int mt = BlockBox.margin(c.margin_top, c, CSSAttribs.P_MARGIN_TOP, viewW);
            int mb = BlockBox.margin(c.margin_bottom, c, CSSAttribs.P_MARGIN_BOTTOM, viewW);
            int left = BlockBox.pct(c.left, c, CSSAttribs.P_LEFT, viewW);
            int right = BlockBox.pct(c.right, c, CSSAttribs.P_RIGHT, viewW);
            int top = BlockBox.pct(c.top, c, CSSAttribs.P_TOP, viewH);
            int bottom = BlockBox.pct(c.bottom, c, CSSAttribs.P_BOTTOM, viewH);
            // Horizontal borders and padding are taken off so that w is the content width.
            int ex = c.border_left_width + c.border_right_width + c.padding_left + c.padding_right;
            int w = BlockBox.pct(c.width, c, CSSAttribs.P_WIDTH, viewW);
            if (w == CSSAttribs.AUTO) {
                // With both offsets set the width fills the gap: viewW 800, left 10, right 10, no
                // margins, ex 20 gives w = 760.
                if (left != CSSAttribs.AUTO && right != CSSAttribs.AUTO)
                    w = viewW - left - right - ml - mr - ex;
                else    // shrink to fit
                    w = Math.min(Math.max(b.minWidth, viewW), b.maxWidth) - ml - mr - ex;
            }
            // Offsets and margins wider than the view would make w negative, so it is clamped to
            // 0.
            if (w < 0)
                w = 0;
            if (b instanceof PositionedBox)
                ((PositionedBox) b).layout(w, viewH);
            else {
                // A fresh float manager spanning 0..w serves only this box and is disposed of once
                // it has been laid out.
                FloatManager fm = FloatManager.newFloatManager(0, w);
                b.layout(w, viewH, fm);
                b.height += fm.skipTill(w);
                fm.dispose();
            }
            // left takes precedence over right; with both auto the box sits at its left margin,
            // and right uses the width the layout just produced.
            if (left != CSSAttribs.AUTO)
                b.ox = left + ml;
            else if (right != CSSAttribs.AUTO)
                b.ox = viewW - right - mr - b.width;
            else
                b.ox = ml;
            // Same choice vertically: viewH 600, bottom 20, mb 0 and a height of 100 give oy =
            // 480.
            if (top != CSSAttribs.AUTO)
                b.oy = top + mt;
            else if (bottom != CSSAttribs.AUTO)
                b.oy = viewH - bottom - mb - b.height;
            else
                b.oy = mt;
        }
    }
}
