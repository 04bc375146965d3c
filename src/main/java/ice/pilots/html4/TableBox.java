package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Box of a table. Its children, chained from first, are captions and row groups (stray rows and
 * cells go into anonymous groups); the captions lie above (or below) the table's border.
 * Coordinates inside the table start at its border-box corner: the groups are placed by oy only
 * and paint themselves from the table's origin, cells sit at the x of their column.
 */
class TableBox extends BlockBox {
    /** The table's flow parent while a positioned wrapper is its parentBox. */
    CSSBox hack_parent;
    /**
     * The open anonymous group collects consecutive stray boxes. A real group or caption closes
     * it, so later strays start a new group after that one.
     */
    private TableRowGroupBox anonGroup;
    private int numCols;
    /**
     * Per column: minimum, maximum, largest percent and largest fixed width.
     */
    private int[] colMin = new int[0], colMax = new int[0], colPct = new int[0], colFix = new int[0];
    private int[] colX = new int[0], colW = new int[0];
    private boolean widthsKnown;
    /** Height of the captions above the table and of the table below them. */
    private int capTop, tableHeight;

    TableBox(DElement e, CSSAttribs css, CSSLayout cl, byte dynamic) {
        super(e, css, cl, dynamic);
        isPureBlock = true;
    }

    CSSBox getFirstRowGroup() {
        CSSBox b = first;
        while (b != null && !(b instanceof TableRowGroupBox))
            b = b.next;
        return b;
    }

    private void link(CSSBox b) {
        b.next = null;
        if (first == null)
            first = b;
        else
            last.next = b;
        last = b;
        b.setParentBox(this);
    }

    /** Groups and captions are chained; other content goes into an anonymous group. */
    CSSBox addChild(CSSBox box) {
        if (box instanceof TableRowGroupBox || box instanceof BlockBox && !(box instanceof TableCellBox)
            && (box.css.display == 56 || box.element != null && box.element.tagId == 16)) {
            anonGroup = null;
            link(box);
            return this;
        }
        // Empty text is dropped rather than opening an anonymous group.
        if (box instanceof TextBox && ((TextBox) box).isEmpty())
            return this;
        if (anonGroup == null) {
            anonGroup = new TableRowGroupBox(null, new CSSAttribs(css), cssLayout);
            link(anonGroup);
        }
        anonGroup.addChild(box);
        return this;
    }

    void notifyChildrenGenerated() {
        isPureBlock = true;
    }

    int spacingX() {
        return css.border_spacing_x;
    }

    int spacingY() {
        return css.border_spacing_y;
    }

    private int insetLeft() {
        return css.border_left_width + css.padding_left;
    }

    private int insetRight() {
        return css.border_right_width + css.padding_right;
    }

    /** x of a column in table coordinates. */
    int columnX(int col) {
        // A column past the last falls back to the first column's x.
        return col < numCols ? colX[col] : insetLeft() + spacingX();
    }

    /** Width of span columns from col, with the spacing between them. */
    int spanWidth(int col, int span) {
        int w = 0;
        for (int c = col; c < col + span && c < numCols; c++)
            w += colW[c] + (c > col ? spacingX() : 0);
        return w;
    }

    /** A cell's or table's css width: px (> 0), percent (< 0, negated), or 0 for auto. */
    private static int cssWidth(CSSAttribs a) {
        if (a.width == AUTO || a.width <= 0)
            return 0;
        // For example, 50% gives -50, 200px gives 200, and auto or 0 gives 0.
        return (a.percentage_flag & CSSAttribs.P_WIDTH) != 0 ? -a.width : a.width;
    }

    /**
     * Column minimum and maximum widths from the cells: single-column cells first, then spanning
     * cells, whose excess is shared over their columns in proportion to the columns' maxima.
     */
    void calcMinMaxWidths() {
        numCols = 0;
        for (CSSBox g = getFirstRowGroup(); g != null; g = g.next)
            if (g instanceof TableRowGroupBox)
                for (CSSBox r = ((TableRowGroupBox) g).firstRow; r != null; r = r.next)
                    numCols = Math.max(numCols, ((TableRowBox) r).numCols);
        colMin = new int[numCols];
        colMax = new int[numCols];
        colPct = new int[numCols];
        colFix = new int[numCols];
        // Pass 0 handles single-column cells and pass 1 spanning cells, so spread weighs by maxima
        // that single-column cells have already set.
        for (int pass = 0; pass < 2; pass++)
            for (CSSBox g = getFirstRowGroup(); g != null; g = g.next) {
                if (!(g instanceof TableRowGroupBox))
                    continue;
                for (CSSBox r = ((TableRowGroupBox) g).firstRow; r != null; r = r.next)
                    for (CSSBox b = ((TableRowBox) r).firstCell; b != null; b = b.next) {
                        TableCellBox c = (TableCellBox) b;
                        if ((c.colspan == 1) != (pass == 0))
                            continue;
                        c.calcMinMaxWidths();
                        int cw = cssWidth(c.css), min = c.minWidth, max = Math.max(c.maxWidth, min);
                        // A fixed cell width plus its horizontal extras becomes the maximum, but
                        // never below the minimum.
                        if (cw > 0) {
                            cw += hExtra(c.css, 0);
                            max = Math.max(min, cw);
                        }
                        if (c.colspan == 1 && c.col < numCols) {
                            colMin[c.col] = Math.max(colMin[c.col], min);
                            colMax[c.col] = Math.max(colMax[c.col], max);
                            if (cw > 0)
                                colFix[c.col] = Math.max(colFix[c.col], cw);
                            else if (cw < 0)
                                colPct[c.col] = Math.max(colPct[c.col], -cw);
                        } else if (c.colspan > 1) {
                            spread(colMin, c.col, c.colspan, min);
                            spread(colMax, c.col, c.colspan, max);
                        }
                    }
            }
        // Insets plus one spacing per gap, including both outer gaps, e.g. 3 columns with spacing
        // 2 add 8.
        int ins = insetLeft() + insetRight() + spacingX() * (numCols + 1);
        int min = ins, max = ins;
        for (int i = 0; i < numCols; i++) {
            colMax[i] = Math.max(colMax[i], colMin[i]);
            min += colMin[i];
            max += colMax[i];
        }
        // Captions can widen the table's minimum and maximum.
        for (CSSBox b = first; b != null; b = b.next)
            if (!(b instanceof TableRowGroupBox)) {
                b.calcMinMaxWidths();
                min = Math.max(min, b.minWidth);
                max = Math.max(max, b.maxWidth);
            }
        int tw = cssWidth(css);
        // A fixed table width sets both, but never below the content minimum.
        if (tw > 0)
            max = min = Math.max(min, tw);
        // With base 0, percent margins count as 0 here.
        minWidth = min + margins(0);
        maxWidth = Math.max(max, min) + margins(0);
        widthsKnown = true;
    }

    /** Left and right margins, auto as 0. */
    private int margins(int base) {
        return margin(css.margin_left, css, CSSAttribs.P_MARGIN_LEFT, base)
            + margin(css.margin_right, css, CSSAttribs.P_MARGIN_RIGHT, base);
    }

    /** Grows columns [col, col+span) so that together (with spacing) they reach need. */
    private void spread(int[] a, int col, int span, int need) {
        // The spacing between spanned columns counts toward need.
        int end = Math.min(col + span, numCols), have = spacingX() * (end - col - 1), weight = 0;
        for (int c = col; c < end; c++) {
            have += a[c];
            weight += colMax[c];
        }
        int extra = need - have;
        for (int c = col; c < end && extra > 0; c++) {
            // e.g. need 100, minima 30 and 40, spacing 2: extra 28. With maxima 60 and 20 the
            // first gets 28*60/80=21, and the last takes the remaining 7.
            int add = weight > 0 ? extra * colMax[c] / weight : extra / (end - c);
            if (c == end - 1)
                add = extra;
            a[c] += add;
            extra -= add;
            // When a is colMax, colMax[c] already includes add, so add is taken back out to remove
            // only the old weight.
            weight -= colMax[c] - (a == colMax ? add : 0);
        }
    }

    /**
     * Sets the table width (css width, else the widest content that fits, never below the
     * minimum), the column widths, then lays out the captions and groups from top to bottom.
     */
    void layout(int avail, int availHeight, FloatManager fm) {
        if (!widthsKnown)
            calcMinMaxWidths();
        // Min and max are taken without margins; room is avail less its margins, with percents
        // taken of avail.
        int min = minWidth - margins(0), max = maxWidth - margins(0), room = avail - margins(avail);
        int tw = cssWidth(css), w;
        if (tw > 0)
            w = tw;
        else if (tw < 0)
            w = room * -tw / 100;
        else
            w = Math.min(room, max);
        // The table never goes below its minimum, even if that overflows room.
        w = Math.max(w, min);
        width = w;
        setColumnWidths(w - insetLeft() - insetRight() - spacingX() * (numCols + 1));

        int y = 0;
        // Captions whose caption_side is not 17 go above the table; those with 17 go below it
        // after the body.
        for (CSSBox b = first; b != null; b = b.next)
            if (!(b instanceof TableRowGroupBox) && b.css.caption_side != 17)
                y = layoutCaption(b, y, w);
        capTop = y;
        y += css.border_top_width + css.padding_top;
        boolean groups = false;
        for (CSSBox b = first; b != null; b = b.next)
            if (b instanceof TableRowGroupBox) {
                // One spacing comes before the first group, then one after each group.
                if (!groups)
                    y += spacingY();
                groups = true;
                b.ox = 0;
                b.oy = y;
                ((TableRowGroupBox) b).layout(w);
                y += b.height + spacingY();
            }
        y += css.border_bottom_width + css.padding_bottom;
        // Only a fixed px height counts; percent heights are ignored.
        int th = css.height != AUTO && (css.percentage_flag & CSSAttribs.P_HEIGHT) == 0 ? css.height : 0;
        // Stretching needs at least one group (stretch divides by their count). The measured
        // height runs from the top border to the bottom border.
        if (th > y - capTop && groups) {
            stretch(th - (y - capTop));
            y = capTop + th;
        }
        tableHeight = y - capTop;
        for (CSSBox b = first; b != null; b = b.next)
            if (!(b instanceof TableRowGroupBox) && b.css.caption_side == 17)
                y = layoutCaption(b, y, w);
        height = y;
    }

    /** A caption spans the table's width; returns the y below it. */
    private int layoutCaption(CSSBox b, int y, int w) {
        // The caption gets its own float manager. skipTill adds the height of floats reaching
        // below its content.
        FloatManager cfm = FloatManager.newFloatManager(0, w);
        b.layout(w, 0, cfm);
        b.height += cfm.skipTill(w);
        cfm.dispose();
        b.ox = 0;
        b.oy = y;
        return y + b.height;
    }

    /** Shares extra height over the groups in proportion to their heights, then restacks. */
    private void stretch(int extra) {
        int total = 0, n = 0;
        for (CSSBox b = getFirstRowGroup(); b != null; b = b.next)
            if (b instanceof TableRowGroupBox) {
                total += b.height;
                n++;
            }
        int shift = 0;
        for (CSSBox b = first; b != null; b = b.next) {
            if (!(b instanceof TableRowGroupBox))
                continue;
            // Each group moves down by what the groups above it gained.
            b.oy += shift;
            // Proportional, with the last group taking the rest, e.g. extra 30 over heights 40 and
            // 20 gives 20 and then 10.
            int add = total > 0 ? extra * b.height / total : extra / n;
            total -= b.height;
            n--;
            extra -= add;
            b.height += add;
            shift += add;
            TableRowGroupBox g = (TableRowGroupBox) b;
            // The group's rows are resized first, then each cell's height is recomputed for the
            // new size.
            g.adjustHeight();
            for (CSSBox r = g.firstRow; r != null; r = r.next)
                for (CSSBox c = ((TableRowBox) r).firstCell; c != null; c = c.next)
                    ((TableCellBox) c).calcCellHeight(spacingY());
        }
    }

    /**
     * Columns start at their minimum. Room left goes first to percent columns (up to their
     * share), then to fixed-width columns, then to the others up to their maximum in proportion
     * to what they lack; what is still left widens the auto columns (else all) by their maxima.
     */
    private void setColumnWidths(int cw) {
        colW = new int[numCols];
        colX = new int[numCols];
        // If cw is below the sum of minima, left starts negative, no step adds anything, and the
        // columns stay at their minimum.
        int left = cw;
        for (int i = 0; i < numCols; i++) {
            colW[i] = colMin[i];
            left -= colMin[i];
        }
        for (int i = 0; i < numCols && left > 0; i++)
            if (colPct[i] > 0) {
                // A percent column grows up to its share of cw, e.g. 20% of 500 gives 100.
                int add = Math.min(left, Math.max(0, cw * colPct[i] / 100 - colW[i]));
                colW[i] += add;
                left -= add;
            }
        for (int i = 0; i < numCols && left > 0; i++)
            if (colPct[i] == 0 && colFix[i] > 0) {
                int add = Math.min(left, Math.max(0, colFix[i] - colW[i]));
                colW[i] += add;
                left -= add;
            }
        int lack = 0;
        for (int i = 0; i < numCols; i++)
            if (colPct[i] == 0 && colFix[i] == 0)
                lack += colMax[i] - colW[i];
        if (left > 0 && lack > 0) {
            int share = Math.min(left, lack);
            for (int i = 0; i < numCols && lack > 0; i++)
                if (colPct[i] == 0 && colFix[i] == 0) {
                    // Shared in proportion to what each column lacks, e.g. 30 over lacks 40 and 20
                    // gives 20 and 10.
                    int add = share * (colMax[i] - colW[i]) / lack;
                    lack -= colMax[i] - colW[i];
                    colW[i] += add;
                    share -= add;
                    left -= add;
                }
        }
        // What is left goes by maxima to the auto columns, or to all columns if there are none.
        // With all maxima 0 it is split evenly, and the last column takes any remainder.
        if (left > 0) {
            boolean auto = false;
            for (int i = 0; i < numCols; i++)
                auto |= colPct[i] == 0 && colFix[i] == 0;
            int weight = 0, n = 0;
            for (int i = 0; i < numCols; i++)
                if (!auto || colPct[i] == 0 && colFix[i] == 0) {
                    weight += colMax[i];
                    n++;
                }
            for (int i = 0; i < numCols && n > 0; i++)
                if (!auto || colPct[i] == 0 && colFix[i] == 0) {
                    int add = weight > 0 ? left * colMax[i] / weight : left / n;
                    weight -= colMax[i];
                    n--;
                    colW[i] += add;
                    left -= add;
                }
        }
        // The first column starts after the left border, padding and one spacing.
        int x = insetLeft() + spacingX();
        for (int i = 0; i < numCols; i++) {
            colX[i] = x;
            x += colW[i] + spacingX();
        }
    }

    void paint(Graphics g) {
        // A hidden table paints nothing, not even its captions.
        if (!isVisible())
            return;
        Rectangle clip = g.getClipBounds();
        paintBackground(g, clip, 0, capTop, width, tableHeight, 0);
        paintBorders(g, clip, 0, capTop, width, tableHeight,
            css.border_top_width > 0 && css.border_top_style != CSSLookup.K_NONE,
            css.border_bottom_width > 0 && css.border_bottom_style != CSSLookup.K_NONE,
            css.border_left_width > 0 && css.border_left_style != CSSLookup.K_NONE,
            css.border_right_width > 0 && css.border_right_style != CSSLookup.K_NONE);
        OutlinePainter op = cssLayout.outlinePainter;
        for (CSSBox b = first; b != null; b = b.next) {
            // Groups paint from the table's origin and are not translated. Captions are translated
            // and skipped outside the clip, and the outline painter follows each translation.
            if (b instanceof TableRowGroupBox) {
                b.paint(g);
            } else if (clip == null || b.oy < clip.y + clip.height && b.oy + b.height > clip.y) {
                g.translate(b.ox, b.oy);
                op.translate(b.ox, b.oy);
                b.paint(g);
                g.translate(-b.ox, -b.oy);
                op.translate(-b.ox, -b.oy);
            }
        }
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        for (CSSBox b = first; b != null; b = b.next)
            if (y >= b.oy && y < b.oy + b.height) {
                CSSBox r = b.getBoxAt(x - b.ox, y - b.oy, pt);
                // A child that returns itself is passed over, so a box further down the chain or
                // the table itself is found instead.
                if (r != null && r != b)
                    return r;
            }
        pt.setLocation(x, y);
        return this;
    }

    /** The table's border-box origin; its children are placed in those coordinates. */
    void findAbsolutePosition(Point pt) {
        absPos(pt);
    }

    void findAbsolutePosition_int(Point pt) {
        absPos(pt);
    }

    void findBoundingBox(Rectangle r) {
        Point p = new Point();
        findAbsolutePosition(p);
        // The height includes the captions.
        r.setBounds(p.x, p.y, width, height);
    }
}
