/*
 * Lays out, hit-tests and paints the rows of a table row group, which are kept as a singly linked
 * list from firstRow to lastRow. addChild appends row boxes, and wraps any other non-blank content
 * in an anonymous row that is reused until the next real row arrives. layout lays out each row,
 * settles cell heights in three passes and stacks the rows with the parent's vertical border
 * spacing. getBoxAt and paint widen the vertical range of any row whose cells span into later
 * rows. setParentBox sets rtlSet, which notifyChildrenGenerated needs before it will reverse any
 * cells.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 *  Box for a table row group, holding the list of its rows
 */
class TableRowGroupBox
         extends CSSBox
{
    /**
     * Called by the constructor; the column counters start with room for four entries and none in
     * use.
     */
    void resetColInfo()
    {
        usedCols = new int[4];
        numUsedCols = 0;
    }


    /**
     * Set by setParentBox when the nearest TableBox ancestor has directionFlag 1; nothing shown
     * here clears it.
     */
    boolean rtlSet = false;


    /**
     * Every row is reversed against the widest row's column count rather than its own, so rows
     * with 3 and 5 columns are both reversed with maxCols 5.
     */
    void notifyChildrenGenerated()
    {
        if (!rtlSet)
            return;
        CSSBox b;
        int maxCols = 0;

        for (b = firstRow; b != null; b = b.next)
        {
            if (((TableRowBox) b).numCols > maxCols)
                maxCols = ((TableRowBox) b).numCols;
        }

        for (b = firstRow; b != null; b = b.next)
            ((TableRowBox) b).reverseCells(maxCols);
    }


    /**
     * Rows are scaled in proportion to the group height, and each row's oy is shifted by the
     * growth of the rows above it. Example: rows of 20 and 30 (oldTotal 50) in a group of height
     * 100 become 40 and 60, and the second row moves down by 20. Integer division truncates, so
     * the new heights may sum to slightly less than height. With no rows, or rows of total height
     * 0, nothing changes.
     */
    void adjustHeight()
    {
        CSSBox r;
        int oldTotal = 0;

        for (r = firstRow; r != null; r = r.next)
            oldTotal += r.height;

        int newTotal = 0;

        // scale the rows proportionally to the group height
        for (r = firstRow; r != null && oldTotal > 0; r = r.next)
        {
            int newHeight = r.height * height / oldTotal;

            r.oy += newTotal;
            newTotal += newHeight - r.height;
            ((TableRowBox) r).adjustHeight(newHeight - r.height);
            r.height = newHeight;
        }
    }


    TableRowGroupBox(DElement element, CSSAttribs css, CSSLayout cssLayout)
    {
        super(element, css, cssLayout);
        resetColInfo();
    }


    void dispose()
    {
        CSSBox b, n;

        // next is read before dispose so the walk does not use the row after it has been released.
        for (b = firstRow; b != null; b = n)
        {
            n = b.next;
            b.dispose();
        }
        lastRow = firstRow = null;
        anonRow = null;

        super.dispose();
        element = null;
    }


    CSSBox getFirstChild()
    {
        return firstRow;
    }


    /**
     * Only the group's vertical offset is added; the group adds no horizontal offset before
     * deferring to its parent.
     */
    void findAbsolutePosition(Point pinfo)
    {
        pinfo.y += oy;

        parentBox.findAbsolutePosition(pinfo);
    }


    /**
     * Two passes, both stopping at the first row whose top is below y, since rows are stored in
     * order of oy. The first pass tries rows whose cells stay within the row; the second tries
     * rows whose cells span into later rows, over their widened range. A hit deeper than the row
     * itself is returned at once. Otherwise the first row-level hit is used, and failing that the
     * group itself with pinfo set to the group-relative point.
     */
    CSSBox getBoxAt(int x, int y, Point pinfo)
    {
        TableRowBox row;
        CSSBox box, res = null;
        int resX = 0;
        int resY = 0;

        for (row = (TableRowBox) firstRow; row != null && y >= row.oy; row = (TableRowBox) row.next)
        {
            if (row.numCellRows <= 1 || row.next == null)
            {
                if (y < row.oy + row.height)
                {
                    res = row.getBoxAt(x, y - row.oy, pinfo);
                    if (res != row)
                        return res;
                    resX = pinfo.x;
                    resY = pinfo.y;
                }
            }
        }

        for (row = (TableRowBox) firstRow; row != null && y >= row.oy; row = (TableRowBox) row.next)
        {
            if (row.numCellRows > 1 && row.next != null)
            {
                //  row spreads on next
                CSSBox nextRow = row.next;
                int extraRows = row.numCellRows - 1;

                // The range grows by at most numCellRows - 1 rows, and only while y lies below the
                // current row. Example: numCellRows 3 gives extraRows 2, so the range can reach
                // the row two below.
                while (nextRow.next != null && extraRows > 1 && y >= nextRow.oy + nextRow.height)
                {
                    nextRow = nextRow.next;
                    extraRows -= 1;
                }

                if (y < nextRow.oy + nextRow.height)
                {
                    box = row.getBoxAt(x, y - row.oy, pinfo);
                    if (box != row)
                        return box;
                    // A row-level hit from the first pass takes precedence over one found here.
                    if (res == null)
                    {
                        res = row;
                        resX = pinfo.x;
                        resY = pinfo.y;
                    }
                }
            }
        }

        if (res != null)
        {
            pinfo.x = resX;
            pinfo.y = resY;
        }
        else
        {
            pinfo.x = x;
            pinfo.y = y;
            res = this;
        }
        return res;
    }


    DNode getDomNode()
    {
        return element;
    }


    /**
     * Rows are reset and laid out first. Cell heights are then computed with cells that span one
     * row (and every cell of the last row) first, then the cells that span into later rows, and
     * finally each cell's own height.
     */
    void layout(int width)
    {
        int border_spacing_y = parentBox.css.border_spacing_y;
        TableRowBox row;

        for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next)
        {
            row.height = 0;
            row.oy = 0;
        }

        // layout the rows
        for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next)
            row.layout(width);

        for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next)
        {
            TableCellBox cell;

            for (cell = (TableCellBox) row.firstCell; cell != null; cell = (TableCellBox) cell.next)
            {
                if (cell.rowspan == 1 || row.next == null)
                {
                    cell.calcRowHeights(border_spacing_y);
                }
            }
        }
        for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next)
        {
            TableCellBox cell;

            for (cell = (TableCellBox) row.firstCell; cell != null; cell = (TableCellBox) cell.next)
            {
                if (cell.rowspan > 1 && row.next != null)
                {
                    cell.calcRowHeights(border_spacing_y);
                }
            }
        }
        for (row = (TableRowBox) firstRow; row != null; row = (TableRowBox) row.next)
        {
            TableCellBox cell;

            for (cell = (TableCellBox) row.firstCell; cell != null; cell = (TableCellBox) cell.next)
                cell.calcCellHeight(border_spacing_y);
        }

        // compute row positions
        height = 0;

        CSSBox r;

        // Rows are stacked with the spacing between them. Example: rows of 20 and 30 with spacing
        // 2 get oy 0 and 22, and height 54 - 2 = 52.
        for (r = firstRow; r != null; r = r.next)
        {
            r.oy = height;
            //  store row oy
            height += r.height + border_spacing_y;
        }
        if (height > 0)
            // no border spacing at border
            height -= border_spacing_y;
    }


    /**
     * Only rows whose range reaches the clip rectangle are painted. A row above the clip is still
     * painted when its cells span down into a visible row, checked against the row numCellRows - 1
     * below it. Both Graphics and the outline painter are shifted to the row's origin and shifted
     * back afterwards, so the row paints in its own coordinates.
     */
    void paint(Graphics g)
    {
        if (!isVisible())
            return;

        Rectangle clip_area = g.getClipBounds();
        TableBox table = (TableBox) parentBox;
        OutlinePainter outlinePainter = cssLayout.outlinePainter;
        // paint all rows which intersect areas
        for (TableRowBox r = (TableRowBox) firstRow; r != null && clip_area.y + clip_area.height >= oy + r.oy; r = (TableRowBox) r.next)
            if (clip_area.y < oy + r.oy + r.height)
            {
                // Row oy is relative to the group, so the group's own oy is added to reach the
                // coordinates that g uses.
                g.translate(0, oy + r.oy);
                outlinePainter.translate(0, oy + r.oy);
                r.paint(g);
                g.translate(0, -oy - r.oy);
                outlinePainter.translate(0, -oy - r.oy);
            }
            else
                if (r.numCellRows > 1 && r.next != null)
                {
                    CSSBox r2 = r.next;
                    int extraRows = r.numCellRows - 1;

                    while (r2.next != null && extraRows > 1)
                    {
                        r2 = r2.next;
                        extraRows -= 1;
                    }
                    if (clip_area.y < oy + r2.oy + r2.height)
                    {
                        //  row spreads on next
                        g.translate(0, oy + r.oy);
                        outlinePainter.translate(0, oy + r.oy);
                        r.paint(g);
                        g.translate(0, -oy - r.oy);
                        outlinePainter.translate(0, -oy - r.oy);
                    }
                }
    }


    void setParentBox(CSSBox box)
    {
        super.setParentBox(box);
        CSSBox b = box;

        // The search starts at the new parent and stops at the first TableBox ancestor; if there
        // is none, rtlSet stays as it was.
        while (b != null && !(b instanceof TableBox))
            b = b.parentBox;
        // try to find parent TABLE
        // if it has RTL direction set rtl flag:
        if (b != null && b.css.directionFlag == 1)
            rtlSet = true;
    }


    CSSBox addChild(CSSBox box)
    {
        // we simply add all rows to the list of rows
        if (box instanceof TableRowBox)
        {
            // update column in/use (decrease rowspans for following rows)
            for (int colId = 0; colId < numUsedCols; colId += 1)
            {
                if (usedCols[colId] > 0)
                    usedCols[colId] -= 1;
            }

            if (firstRow == null)
            {
                lastRow = box;
                firstRow = lastRow;
                lastRow.next = null;
            }
            else
            {
                lastRow.next = box;
                box.next = null;
                lastRow = box;
            }
            box.setParentBox(this);
            // Clearing anonRow makes non-row content that follows a real row go into a new
            // anonymous row instead of the earlier one.
            anonRow = null;
            // reset anon row to force create new one in next addChild call
            return this;
        }
        // Blank text between rows is dropped.
        if (box instanceof TextBox && ((TextBox) box).isEmpty())
            // if white space text

            return this;

        TableRowBox to;

        // This runs at most once. The recursive addChild takes the row branch, which clears
        // anonRow, so anonRow must be assigned only after that call.
        for (to = anonRow; to == null; )
        {
            // create temporary row element for non-row content
            CSSAttribs sty = new CSSAttribs(this.css);

            sty.display = 51;
            to = new TableRowBox(null, sty, cssLayout);
            addChild(to);
            anonRow = to;
        }
        to.addChild(box);
        return this;
    }


    private TableRowBox anonRow;
    //  anonym row box, used for non-row content (maybe bad idea?)
    CSSBox firstRow, lastRow;
    //  lists of TR's
    int[] usedCols;
    //  remaining rowspan per column
    int numUsedCols;


    public String toString()
    {
        return "tablerowgroup " + super.toString();
    }
}
