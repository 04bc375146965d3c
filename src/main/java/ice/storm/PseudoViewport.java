/*
 * One node of a history tree: a viewport's history id, URL, post data, scroll position and
 * snapshot, with frame children kept as a singly linked list from first through next to last and a
 * link back to parent.
 */
package ice.storm;

import java.awt.Point;

class PseudoViewport
{
    String historyId;
    String url;
    java.lang.Object snapshot;
    byte[] postData;
    Point scrollPosition;
    PseudoViewport first, parent, last, next;

    PseudoViewport(String historyId, String url)
    {
        this.url = url;
        this.historyId = historyId;
    }

    /**
     * Disposes the subtree depth first, saving each child's next before that child clears it.
     */
    void dispose()
    {
        PseudoViewport cur = first;
        while (cur != null) {
            PseudoViewport next = cur.next;
            cur.dispose();
            cur = next;
        }
        snapshot = null;
        postData = null;
        scrollPosition = null;
        parent = null;
        next = null;
        first = null;
        last = null;
        url = null;

    }

    /**
     * Splices fresh into old's place, taking over old's next and, when old was last, the last
     * link; old itself is not changed here.
     */
    void replaceChild(PseudoViewport old, PseudoViewport fresh) {
        if (old == null || fresh == null)
            return;

        if (first == null)
            return;

        fresh.parent = this;

        if (first == old) {
            fresh.next = old.next;
            first = fresh;
        } else {
            PseudoViewport cur = first;
            PseudoViewport old_cur = cur;
            cur = cur.next;

            while (cur != null) {
                if (old == cur) {
                    fresh.next = old.next;
                    old_cur.next = fresh;
                    break;
                }

                old_cur = cur;
                cur = cur.next;
            }
        }

        if (last == old)
            last = fresh;

    }

    /**
     * Appends in constant time through last; resetting next cuts any chain the child still
     * carried.
     */
    void addChild(PseudoViewport child) {
        child.parent = this;
        if (first == null) {
            child.next = null;
            last = child;
            first = child;
        } else {
            child.next = null;
            last.next = child;
            last = child;
        }
    }
    public String toString() {
        return super.toString() + " " + historyId + " " + url;
    }
}
