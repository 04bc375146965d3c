package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Box of a table row: the list of its cells, each given its column when it is added. Cells are
 * placed at their column's x; the row's group places the row.
 */
class TableRowBox extends CSSBox {
    CSSBox firstCell, lastCell;
    /** Columns taken up to the last cell of the row, spans included. */
    int numCols;
    /** The largest rowspan of the row's cells. */
    int numCellRows = 1;
    private TableCellBox anonCell;

    TableRowBox(DElement e, CSSAttribs css, CSSLayout cl) {
        super(e, css, cl);
    }

    void dispose() {
        CSSBox n;
        for (CSSBox b = firstCell; b != null; b = n) {
            n = b.next;
            b.dispose();
        }
        firstCell = lastCell = null;
        anonCell = null;
        super.dispose();
    }

    DNode getDomNode() {
        return element;
    }

    CSSBox getFirstChild() {
        return firstCell;
    }

    /** Content other than cells goes into an anonymous cell, reused until the next cell. */
    CSSBox addChild(CSSBox box) {
        if (box instanceof TableCellBox) {
            // A real cell ends the anonymous one, so stray content after it starts a new anonymous
            // cell.
            anonCell = null;
            place((TableCellBox) box);
            return this;
        }
        // Empty text, such as whitespace between cells, makes no anonymous cell.
        if (box instanceof TextBox && ((TextBox) box).isEmpty())
            return this;
        if (anonCell == null) {
            CSSAttribs sty = new CSSAttribs(css);
            sty.display = 41;
            TableCellBox cell = new TableCellBox(null, sty, cssLayout, (byte) 0);
            place(cell);
            anonCell = cell;
        }
        anonCell.addChild(box);
        return this;
    }

    /**
     * Gives the cell the first free column from the end of the row, skipping columns that
     * cells of rows above still span, and marks its columns used for its rowspan.
     */
    private void place(TableCellBox cell) {
        // Without a row group, columns are neither skipped nor marked, and cells simply follow one
        // another.
        TableRowGroupBox g = parentBox instanceof TableRowGroupBox ? (TableRowGroupBox) parentBox : null;
        int col = numCols;
        if (g != null)
            while (col < g.numUsedCols && g.usedCols[col] > 0)
                col++;
        int end = col + cell.colspan;
        if (g != null) {
            if (end > g.usedCols.length) {
                // The array grows to end or to twice its length, whichever is larger. For example,
                // a length of 4 with end 6 gives 8. Only the first numUsedCols entries are copied.
                int[] u = new int[Math.max(end, g.usedCols.length * 2)];
                System.arraycopy(g.usedCols, 0, u, 0, g.numUsedCols);
                g.usedCols = u;
            }
            for (int c = col; c < end; c++)
                g.usedCols[c] = cell.rowspan;
            if (end > g.numUsedCols)
                g.numUsedCols = end;
        }
        cell.col = col;
        numCols = end;
        if (cell.rowspan > numCellRows)
            numCellRows = cell.rowspan;
        // The cell may come with a stale next link, so it is cleared before the cell is appended.
        cell.next = null;
        if (firstCell == null)
            firstCell = cell;
        else
            lastCell.next = cell;
        lastCell = cell;
        cell.setParentBox(this);
    }

    /** Right-to-left tables: the cells in reverse order, mirrored over maxCols columns. */
    void reverseCells(int maxCols) {
        CSSBox rev = null, n;
        for (CSSBox b = firstCell; b != null; b = n) {
            n = b.next;
            b.next = rev;
            rev = b;
            TableCellBox c = (TableCellBox) b;
            // The cell is mirrored so that its right edge becomes its left. For example, maxCols
            // 5, col 1 and colspan 2 give col 2. A cell reaching past maxCols is held at 0.
            c.col = Math.max(0, maxCols - c.col - c.colspan);
        }
        // After the list is reversed, the old first cell is the last one.
        lastCell = firstCell;
        firstCell = rev;
    }

    private TableBox getTable() {
        return parentBox != null && parentBox.parentBox instanceof TableBox
            ? (TableBox) parentBox.parentBox : null;
    }

    /** Lays out each cell in the width of its columns; the row height comes from the cells. */
    void layout(int w) {
        TableBox t = getTable();
        width = w;
        ox = 0;
        // A fixed css height is the starting height; negative values become 0. A percentage height
        // starts at 0. The cells are stretched to the row later.
        height = css.height != CSSAttribs.AUTO && (css.percentage_flag & CSSAttribs.P_HEIGHT) == 0 ? Math.max(css.height, 0) : 0;
        for (CSSBox b = firstCell; b != null; b = b.next) {
            TableCellBox c = (TableCellBox) b;
            c.ox = t != null ? t.columnX(c.col) : 0;
            c.oy = 0;
            c.layoutCell(t != null ? t.spanWidth(c.col, c.colspan) : w);
        }
    }

    void adjustHeight(int delta) {
        for (CSSBox b = firstCell; b != null; b = b.next)
            if (((TableCellBox) b).rowspan == 1)
                b.height += delta;
    }

    /** The row's background goes under each of its cells, then the cells paint. */
    void paint(Graphics g) {
        if (!isVisible())
            return;
        Rectangle clip = g.getClipBounds();
        OutlinePainter op = cssLayout.outlinePainter;
        for (CSSBox c = firstCell; c != null; c = c.next) {
            // A cell wholly outside the clip is skipped, along with its share of the row
            // background.
            if (clip != null && (c.ox > clip.x + clip.width || c.ox + c.width < clip.x
                || c.oy > clip.y + clip.height || c.oy + c.height < clip.y))
                continue;
            // The background is painted per cell, so the spacing between cells gets none of the
            // row's background.
            paintBackground(g, clip, c.ox, c.oy, c.width, c.height, 0);
            g.translate(c.ox, c.oy);
            // The outline painter is moved with the graphics, so outlines drawn by the cell line
            // up with it.
            op.translate(c.ox, c.oy);
            c.paint(g);
            g.translate(-c.ox, -c.oy);
            op.translate(-c.ox, -c.oy);
        }
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        for (CSSBox c = firstCell; c != null; c = c.next)
            if (x >= c.ox && x < c.ox + c.width && y >= c.oy && y < c.oy + c.height) {
                CSSBox b = c.getBoxAt(x - c.ox, y - c.oy, pt);
                if (b != null)
                    return b;
            }
        // No cell took the point, so the row itself is returned with the point in row coordinates.
        pt.setLocation(x, y);
        return this;
    }
}
