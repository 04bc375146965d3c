/*
 * Presents a node's direct children as a live list. Nothing is cached, so each call walks the
 * sibling chain from parent.first again and sees the current children. A tag id of zero means no
 * filter; otherwise only children whose tagId matches count toward length, index and name lookup.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Direct children of a node, optionally filtered by tag name; accessible by
 * index and by id or name.
 */
public class DChildrenList extends DynamicList implements NodeList {
    DNode parent;

    int tagId;

    protected DChildrenList(DNode parent_) {
        this(parent_, null);
    }

    protected DChildrenList(DNode parent_, String tag) {
        parent = parent_;
        // A null tag or "*" selects every child and is stored as tag id zero.
        if (tag == null || "*".equals(tag)) {
            tagId = 0;
        } else {
            tagId = DDocument.names.getTagId(parent.doc.defaultNamespace, tag);
        }
    }

    // DOM defined
    public int getLength() {
        int len = 0;
        DNode n = parent.first;
        while (n != null) {
            if (tagId == 0 || tagId == n.tagId)
                len++;
            n = n.next;
        }
        return len;
    }

    /**
     * Skips non-matching children without using up the index. When the index is negative or past
     * the last match, the walk runs off the end and r ends as null.
     */
    public Node item(int index) {
        DNode n, r;
        n = r = parent.first;
        while (n != null) {
            if (tagId != 0 && tagId != n.tagId) {
                r = n = n.next;
                continue;
            }
            if (index-- == 0) {
                r = n;
                break;
            }
            r = n = n.next;
        }
        return r;
    }

    protected Object script_item(int index, DynEnv env) {
        return item(index);
    }

    /**
     * Returns the first matching element whose id-or-name equals name exactly. When none matches,
     * the walk ends with result null.
     */
    protected Object script_namedItem(String name, DynEnv env) {
        DNode node, result;
        result = node = parent.first;
        while (node != null) {
            if (tagId == 0 || tagId == node.tagId) {
                if (node instanceof DElement) {
                    String ename = ((DElement) node).getIdOrName();
                    if (ename != null && ename.equals(name)) {
                        result = node;
                        break;
                    }
                }
            }
            result = node = node.next;
        }
        return result;
    }

    /**
     * Builds a fresh list over the same parent, so the tag given here replaces this list's own
     * filter rather than narrowing it.
     */
    protected Object script_tags(String name, DynEnv env) {
        return new DChildrenList(parent, name);
    }
}
