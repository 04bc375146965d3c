package ice.pilots.html4;

import java.awt.Rectangle;

/**
 * Focus manager that moves the focus with the arrow keys to the nearest focusable box in the
 * arrow's direction: first among the boxes on screen, then, once the view cannot scroll
 * further, among all of them.
 */
class DirectionFocusManager extends FocusManager {

    DirectionFocusManager(DDocument doc, CSSLayout layout, ThePilot pilot) {
        super(doc, layout, pilot);
    }

    protected boolean localDFM(int keyCode) {
        if (theFocusedElement == -1) {
            // With nothing focused, the key only focuses the default box.
            int i = focusDefaultBox();
            if (i < 0 || isDisabled(i))
                return false;
            setFocusedBox(i);
            return true;
        }
        return move(keyCode, true);
    }

    protected boolean globalDFM(int keyCode) {
        // Global moves need a focused box to start from.
        return theFocusedElement != -1 && move(keyCode, false);
    }

    private Rectangle boundsOf(int i) {
        Rectangle r = new Rectangle();
        ((CSSBox) cssboxes.elementAt(i)).findBoundingBox(r);
        return r;
    }

    /**
     * Picks the box that lies wholly past the focused one's edge in the key's direction, with
     * the least distance along the key's axis plus twice the offset across it.
     */
    private boolean move(int keyCode, boolean onScreenOnly) {
        // A stale index past the box list moves nothing.
        if (theFocusedElement >= cssboxes.size())
            return false;
        Rectangle cur = boundsOf(theFocusedElement);
        int best = -1;
        long bestScore = Long.MAX_VALUE;
        for (int i = 0; i < cssboxes.size(); i++) {
            if (i == theFocusedElement || isDisabled(i))
                continue;
            Rectangle r = boundsOf(i);
            // Empty boxes and those with the focused box's exact bounds are never targets.
            if (r.width == 0 && r.height == 0 || r.equals(cur))
                continue;
            if (onScreenOnly && !isOnScreen(r))
                continue;
            int along, across;
            if (keyCode == UP || keyCode == DOWN) {
                along = keyCode == DOWN ? r.y - (cur.y + cur.height) : cur.y - (r.y + r.height);
                across = gap(cur.x, cur.width, r.x, r.width);
            } else if (keyCode == LEFT || keyCode == RIGHT) {
                along = keyCode == RIGHT ? r.x - (cur.x + cur.width) : cur.x - (r.x + r.width);
                across = gap(cur.y, cur.height, r.y, r.height);
            } else {
                return false;
            }
            // Boxes overlapping or behind the focused edge are skipped.
            if (along < 0)
                continue;
            // Example: along 10 with across 30 scores 70, so a box 50 away but in line, scoring
            // 50, wins. long keeps the sum from overflowing.
            long score = along + 2L * across;
            if (score < bestScore) {
                bestScore = score;
                best = i;
            }
        }
        if (best < 0)
            return false;
        setFocusedBox(best);
        return true;
    }

    /** Distance between two spans, 0 when they overlap. */
    private static int gap(int a, int alen, int b, int blen) {
        // Example: spans 0..10 and 15..20 are 5 apart.
        if (b >= a + alen)
            return b - (a + alen);
        if (a >= b + blen)
            return a - (b + blen);
        return 0;
    }
}
