package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Collects the outline rectangles met while the tree paints, in document coordinates (it
 * follows the painters' translations), and draws them last, over everything.
 */
class OutlinePainter {
    /**
     * The sum of pending translations. Every translate must be undone, and clear resets it.
     */
    private int tx, ty;
    private final Vector rects = new Vector();

    void translate(int dx, int dy) {
        tx += dx;
        ty += dy;
    }

    void addRectangle(CSSBox box, int x, int y, int w, int h) {
        CSSAttribs c = box.css;
        if (c == null)
            return;
        // An outline is at least 1 pixel wide, even when its width is 0.
        int ow = c.outline_width > 0 ? c.outline_width : 1;
        rects.addElement(new Object[] {new Rectangle(x + tx, y + ty, w, h),
            c.outline_color != null ? c.outline_color : c.color, new Integer(ow)});
        // The layout keeps the widest outline seen.
        if (box.cssLayout != null && box.cssLayout.maxOutlineWidth < ow)
            box.cssLayout.maxOutlineWidth = ow;
    }

    void clear() {
        rects.removeAllElements();
        tx = ty = 0;
    }

    /** Each outline is drawn around its rectangle, outside it. */
    void paint(Graphics g) {
        for (int i = 0; i < rects.size(); i++) {
            Object[] o = (Object[]) rects.elementAt(i);
            Rectangle r = (Rectangle) o[0];
            g.setColor(o[1] != null ? (Color) o[1] : Color.black);
            int w = ((Integer) o[2]).intValue();
            for (int k = 1; k <= w; k++)
                g.drawRect(r.x - k, r.y - k, r.width + 2 * k - 1, r.height + 2 * k - 1);
        }
    }
}
