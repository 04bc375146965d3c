package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;

/**
 * The positioned boxes (relative, absolute, and boxes wrapped for them) of a layout, as a tree
 * ordered by z-index under a dummy root PositionedBox whose css stays null.
 */
class BoxList {
    int maxWidth, maxHeight;
    private final PositionedBox root = new PositionedBox(true, null, this);

    /** Adds child under the nearest registered positioned ancestor of parent, or the root. */
    void addChild(CSSBox parent, CSSBox child) {
        PositionedBox pb = null;
        // The walk stops at the first positioned ancestor that findBox finds; one it does not find
        // is passed over, and with none found the child goes under the root.
        for (CSSBox p = parent; p != null && pb == null; p = p.parentBox)
            if (p.isPositioned())
                pb = root.findBox(p);
        (pb != null ? pb : root).add(child, parent);
    }

    void clear() {
        root.clear();
        maxWidth = maxHeight = 0;
    }

    CSSBox findCSSBox(DNode node) {
        return node == null ? null : root.findCSSBox(node);
    }

    CSSBox getBoxAt(int x, int y, Point pt) {
        return root._getBoxAt(x, y, pt);
    }

    /** Lays the positioned boxes out against topBox and grows the document to hold them. */
    void layout(CSSBox topBox) {
        // Zeroed so nothing from an earlier pass is compared below.
        maxWidth = maxHeight = 0;
        root.layout(topBox);
        if (topBox != null) {
            // The document only grows to hold the positioned boxes; it is never shrunk here.
            if (maxHeight > topBox.height)
                topBox.height = maxHeight;
            if (maxWidth > topBox.width)
                topBox.width = maxWidth;
        }
    }

    void paint(Graphics g) {
        root._paint(g);
    }

    void substitute(CSSBox what, CSSBox with) {
        root.substitute(what, with);
    }
}
