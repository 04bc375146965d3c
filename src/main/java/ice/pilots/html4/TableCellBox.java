package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * Box of a table cell (td, th, or an anonymous cell around stray row content). Its row is its
 * parentBox; the table places it in column col, over colspan columns and rowspan rows.
 */
class TableCellBox extends BlockBox {
    int rowspan = 1, colspan = 1;
    int col;
    /** Height of the content as laid out, before the cell is stretched over its rows. */
    int natHeight;
    /** Shift of the content for vertical-align middle or bottom. */
    int vOffset;
    /** Floats of the content, in the cell's coordinates. */
    private FloatPainter floats = new FloatPainter();

    /**
     * The span attributes are read only for a real element; an anonymous cell keeps rowspan and
     * colspan at 1.
     */
    TableCellBox(DElement e, CSSAttribs css, CSSLayout cl, byte dynamic) {
        super(e, css, cl, dynamic);
        if (e != null) {
            rowspan = span(e.getAttribute(93));
            colspan = span(e.getAttribute(29));
        }
    }

    /** A span attribute: 1 when missing, bad or below 1; at most 1000. */
    private static int span(String s) {
        // A missing attribute fails in trim or parseInt and lands in the catch. For example "0"
        // gives 1, "5000" gives 1000, and "x" gives 1.
        try {
            int n = Integer.parseInt(s.trim());
            return n < 1 ? 1 : n > 1000 ? 1000 : n;
        } catch (Exception ex) {
            return 1;
        }
    }

    /**
     * Lays the content out in the given width (the css width and height were used for the
     * columns and rows, so the block ignores them here) and keeps its natural height, at least
     * the css height.
     */
    void layoutCell(int w) {
        // A fresh layout puts the content back at the top, so any earlier vertical-align shift no
        // longer applies.
        vOffset = 0;
        int sw = css.width, sh = css.height;
        // The width and height are restored in finally, so a failed layout cannot leave the shared
        // style set to AUTO.
        css.width = css.height = AUTO;
        FloatManager fm = FloatManager.newFloatManager(0, w);
        try {
            layout(w, 0, fm);
        } finally {
            css.width = sw;
            css.height = sh;
        }
        width = w;
        // The height grows by what skipTill reports, and the floats are taken before the manager
        // is disposed.
        height += fm.skipTill(w);
        floats.clear();
        if (fm.getFirstFloater() != null)
            floats.add(fm.getFirstFloater());
        fm.dispose();
        // The css height counts the content only, so border and padding are added. For example,
        // height 50 with padding 2+2 and border 1+1 makes the cell at least 56 high.
        int ex = css.border_top_width + css.padding_top + css.padding_bottom + css.border_bottom_width;
        // A percentage height depends on the table and is left out here.
        if (sh != AUTO && (css.percentage_flag & CSSAttribs.P_HEIGHT) == 0 && sh + ex > height)
            height = sh + ex;
        natHeight = height;
    }

    /** Widths of the content: the css width counts for the column, in TableBox. */
    void calcMinMaxWidths() {
        int sw = css.width;
        css.width = AUTO;
        try {
            super.calcMinMaxWidths();
        } finally {
            css.width = sw;
        }
    }

    /** Grows the last row the cell spans when the cell is taller than its rows. */
    void calcRowHeights(int spacingY) {
        CSSBox r = parentBox;
        if (r == null)
            return;
        int h = r.height;
        // If fewer rows follow than rowspan asks for, the span ends at the last row there is.
        for (int k = 1; k < rowspan && r.next != null; k++) {
            r = r.next;
            h += spacingY + r.height;
        }
        // Only the last spanned row grows. For example, rows of 20 and 30 with spacing 2 give 52;
        // a natHeight of 60 adds 8 to the second row.
        if (natHeight > h)
            r.height += natHeight - h;
    }

    /**
     * Stretches the cell over its rows and shifts the content for vertical-align: top (16)
     * and baseline (106) keep it at the top, bottom (17) moves it down, the rest centre it.
     */
    void calcCellHeight(int spacingY) {
        CSSBox r = parentBox;
        if (r == null)
            return;
        int h = r.height;
        for (int k = 1; k < rowspan && r.next != null; k++) {
            r = r.next;
            h += spacingY + r.height;
        }
        height = h;
        int free = h - natHeight, off = 0;
        int va = css.vertical_align_type;
        if (free > 0 && va != 16 && va != 106)
            off = va == 17 ? free : free / 2;
        // Only the change from the last shift is applied, so calling this again does not stack
        // shifts. For example, middle with free 20 gives an offset of 10; a later free of 30
        // shifts by another 5.
        shiftContent(off - vOffset);
        for (CSSBox f = floats.getFirst(); f != null; f = f.next)
            f.oy += off - vOffset;
        vOffset = off;
    }

    void paint(Graphics g) {
        floats.paintNegativeZ_Indices(g);
        super.paint(g);
        floats.paintPositiveZ_Indices(g);
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        // Floats are tried before the cell's content.
        CSSBox b = floats.getBoxAt(x, y, pt);
        return b != null ? b : super.getBoxAt(x, y, pt);
    }
}
