/*
 * Floats are appended as whole chains, and painting runs in two passes split by z-index sign, so a
 * caller paints the negative pass before the flow content and the positive pass after it.
 */
package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Paints and hit-tests a chain (through next) of placed float blocks, whose ox/oy are in the
 * coordinates the painter is called in. Later floats lie over earlier ones.
 */
class FloatPainter {
    CSSBox first;

    void add(CSSBox chain) {
        if (first == null) {
            first = chain;
            return;
        }
        CSSBox b = first;
        // Walks to the tail; the added chain keeps its own next links.
        while (b.next != null)
            b = b.next;
        b.next = chain;
    }

    void clear() {
        first = null;
    }

    CSSBox getFirst() {
        return first;
    }

    boolean isEmpty() {
        return first == null;
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        CSSBox hit = null;
        // The last box that contains the point wins, because later floats lie on top.
        for (CSSBox b = first; b != null; b = b.next)
            if (b.isVisible() && x >= b.ox && y >= b.oy && x < b.ox + b.width && y < b.oy + b.height)
                hit = b;
        return hit == null ? null : hit.getBoxAt(x - hit.ox, y - hit.oy, pt);
    }

    void paintNegativeZ_Indices(Graphics g) {
        paint(g, true);
    }

    void paintPositiveZ_Indices(Graphics g) {
        paint(g, false);
    }

    private void paint(Graphics g, boolean negative) {
        Rectangle clip = g.getClipBounds();
        for (CSSBox b = first; b != null; b = b.next) {
            // Boxes without css are skipped in both passes; a z-index of 0 goes to the positive
            // pass.
            if (b.css == null || (b.css.z_index < 0) != negative)
                continue;
            if (clip != null && !clip.intersects(b.ox, b.oy, b.width, b.height))
                continue;
            OutlinePainter op = b.cssLayout.outlinePainter;
            // The outline painter is shifted with the graphics so outlines land in the box's
            // coordinates; both shifts are undone after painting.
            g.translate(b.ox, b.oy);
            op.translate(b.ox, b.oy);
            b.paint(g);
            g.translate(-b.ox, -b.oy);
            op.translate(-b.ox, -b.oy);
        }
    }
}
