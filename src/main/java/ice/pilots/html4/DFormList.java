package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.util.Defs;
import ice.util.alg.HashArray;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * Form elements list.
 * 
 * Controls are kept in document order and are also keyed by name or id.
 */
final class DFormList extends DynamicList implements NodeList, HTMLCollection {
    /**
     * The list is rebuilt lazily whenever doc.mutation differs from the stamp taken at the last
     * record().
     */
    private DFormElement master;

    private Vector v; // ordered list of form controls

    private HashArray named; // elements keyed by name

    private int mutation = 0; // doc.mutation at last populate

    protected DFormList(DFormElement m) {
        master = m;
    }

    /**
     * Hacked controls are recorded before the subtree walk, so they come first in the order. The
     * new maps are only published once they are complete.
     */
    void record() {
        Vector v = new Vector(10);
        HashArray named = new HashArray(Defs.NO_SYNCHRONIZATION);
        master.recordHackedControls(named, v);
        record_r(master, named, v);
        named.sealObject();
        this.named = named;
        this.v = v;
        this.mutation = master.doc.mutation;
    }

    private void record_r(DNode node, HashArray named, Vector v) {
        recordFormControl(node, named, v); // side effects on v and named
        node = node.first;
        while (node != null) {
            record_r(node, named, v); // recurse
            node = node.next;
        }
    }

    /**
     * Sideeffects on v and named. As each qualifying child is found, it is
     * appended to the vector v and is keyed by name in the hash.
     */
    void recordFormControl(DNode n, HashArray named, Vector v) {
        if (!(n instanceof FormTypeElement)) {
            return;
        }
        FormTypeElement fe = (FormTypeElement) n;
        // Controls owned by another form are skipped even when they sit inside this form's
        // subtree.
        if (fe.isFormControl() || n.tagId == 15) {
            if (fe.getDForm() != master) {
                return; // belongs to another form
            }
            // A control may be both a descendant of the form and listed in
            // hackedControls; record it only once so its name does not
            // appear multiple times.
            if (v.contains(fe)) {
                return;
            }
            v.addElement(fe);
            recordControlName(fe, named);
        }
    }

    /**
     * A control with no name or id, or an empty one, is never keyed. The first control under a
     * name is stored directly; a second one turns the entry into a DFlatList that holds both.
     */
    private void recordControlName(FormTypeElement fe, HashArray named) {
        String name = fe.getNameOrId();
        if (name == null) {
            return;
        }
        if (name.length() <= 0) {
            return;
        }
        HashArray.Entry e = named.ensureEntry(name);
        Object value = e.value;
        if (value == null) {
            e.value = fe;
        } else {
            DFlatList nl;
            if (value instanceof DElement) {
                // second control with the same name: switch to a list
                nl = new DFlatList();
                nl.append((DElement) value);
                e.value = nl;
            } else {
                nl = (DFlatList) value;
            }
            nl.append(fe);
        }
    }

    public Node item(int index) {
        if (master.doc.mutation != mutation) {
            record();
        }
        if (index >= 0 && v.size() > index) {
            return (Node) v.elementAt(index);
        }
        return null;
    }

    protected Object script_item(int index, DynEnv asker) {
        return item(index);
    }

    public int getLength() {
        if (master.doc.mutation != mutation) {
            record();
        }
        return v.size();
    }

    /**
     * When a name is shared by several controls, this returns the first one; script_namedItem
     * returns the whole list instead.
     */
    public Node namedItem(String name) {
        if (master.doc.mutation != mutation) {
            record();
        }
        Object o = named.get(name);
        if (o instanceof DFlatList) {
            o = ((DFlatList) o).item(0);
        }
        return (Node) o;
    }

    protected Object script_namedItem(String name, DynEnv asker) {
        if (master.doc.mutation != mutation) {
            record();
        }
        return named.get(name);
    }
}
