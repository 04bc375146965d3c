/*
 * Shows an HTML select as a JList inside a scroll pane, using multiple-interval selection when the
 * element allows several choices and single selection otherwise. The list's model is an
 * OptionListModel over the DSelectElement. updateSelection copies the element's selected options
 * into the list, and valueChanged sends the user's changes back through setSelectedIndexByUser.
 * The ignoreItemChange flag is raised while either direction is running, which stops re-entry from
 * the list's selection events and from the element's onOptionSelectionChange callbacks. Font and
 * colour setters are passed on to the list.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FormSelectList extends JScrollPane implements
        DSelectElement.SelectPainter, ListSelectionListener, Movable
{
    private TheFactory factory;
    private DSelectElement sel;
    private ObjectBox box;

    private JList list;
    /**
     * True while the selection is being moved in either direction; valueChanged and
     * onOptionSelectionChange return early while it is set.
     */
    private boolean ignoreItemChange;

    FormSelectList(TheFactory factory, DElement element, int visibleRows)
    {
        this.factory = factory;
        this.sel = (DSelectElement) element;
        this.list = new MyList(factory);
        // The visible row count sets the list's preferred height, so that many options show before
        // scrolling.
        list.setVisibleRowCount(visibleRows);
        int selectionMode = ListSelectionModel.SINGLE_SELECTION;
        if (sel.getMultiple())
            selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        list.setSelectionMode(selectionMode);
        copyOptionsToView();

        setViewportView(list);
        list.addListSelectionListener(this);
    }

    private void copyOptionsToView()
    {
        // Raised because replacing the model and clearing state can fire selection events that
        // must not reach the element.
        ignoreItemChange = true;
        list.setModel(new OptionListModel(sel));
        checkAttributes();
        ignoreItemChange = false;

        updateSelection();
    }

    private void updateSelection()
    {
        ignoreItemChange = true;
        // Clearing first drops rows that the element no longer marks as selected.
        list.clearSelection();
        if (list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION)
        {
            int index = 0;
            // index counts options in order, so option n maps to row n, e.g. options 0 and 2
            // selected give the intervals [0,0] and [2,2].
            for (DOptionElement opt = sel.firstDOption(); opt != null;
                 opt = sel.nextDOption(opt), ++index)
            {
                if (opt.getSelected())
                    list.addSelectionInterval(index, index);
            }
        }
        else
        {
            int i = sel.getSelectedIndex();
            // A selected index of -1 leaves the single-selection list empty.
            if (i >= 0)
                list.addSelectionInterval(i, i);
        }

        ignoreItemChange = false;
    }

    private void checkAttributes()
    {
        list.setEnabled(!sel.getDisabled());
    }

    // -------------------- implements ListSelectionListener -----------------
    public void valueChanged(ListSelectionEvent event)
    {
        if (ignoreItemChange)
            return;
        // The element's echo waits until every option is sent, so the list keeps the user's
        // selection meanwhile; updateSelection then clears the flag.
        ignoreItemChange = true;
        // Example in a single list: option 1 is selected and the user clicks row 3; option 1
        // differs but is selected in the element, so it is skipped, and option 3 differs and is
        // unselected, so setSelectedIndexByUser(3) is sent.
        int index = 0;
        for (DOptionElement opt = sel.firstDOption(); opt != null;
             opt = sel.nextDOption(opt), ++index)
        {
            // Only options whose state differs are sent, each one as a user choice at its index:
            // a toggle in a multiple list, a selection in a single one, where a deselection needs
            // none.
            if (opt.getSelected() != list.isSelectedIndex(index)
                    && (sel.getMultiple() || !opt.getSelected()))
                sel.setSelectedIndexByUser(index);
        }
        // The list is rewritten from the element's resulting state, and the flag is lowered at the
        // end of updateSelection.
        updateSelection();
    }

    public void onElementAttrChange(DElement element, DAttr attr)
    {
        checkAttributes();
    }
    public void onOptionSelectionChange()
    {
        // Callbacks that arrive while valueChanged runs are skipped, since valueChanged finishes
        // with its own updateSelection.
        if (!ignoreItemChange)
            updateSelection();
    }
    public void onOptionAttrChange(DOptionElement option, DAttr attr)
    {
    }
    public void setFont(Font font)
    {
        super.setFont(font);
        // list stays null until the constructor assigns it, so calls made before then only reach
        // the scroll pane.
        if (list != null)
            list.setFont(font);
    }
    public void setBackground(Color color)
    {
        super.setBackground(color);
        if (list != null)
            list.setBackground(color);
    }
    public void setForeground(Color color)
    {
        super.setForeground(color);
        if (list != null)
            list.setForeground(color);
    }

    // -----------------------------------------------------------------------
    // implements ObjectPainter
    // -----------------------------------------------------------------------
    public void dispose()
    {
        Container p = getParent();
        if (p != null)
            p.remove(this);
    }
    public void setBox(ObjectBox box)
    {
        this.box = box;
        factory.checkAwtTree(this, this);
        // Each non-null box rebuilds the model and selection from the element's current options.
        if (box != null)
            copyOptionsToView();
    }
    public ObjectBox getBox()
    {
        return box;
    }
    public int getPrefWidth()
    {
        return getPreferredSize().width;
    }
    public int getPrefHeight()
    {
        return getPreferredSize().height;
    }
    public void setPainterSize(int width, int height)
    {
        setSize(width, height);
    }
    public void draw(Graphics g)
    {
    }
    public void applyVisibility()
    {
        if (box != null)
            setVisible(box.checkIfVisible());
    }
    public void syncLocation(int xOff, int yOff)
    {
        if (box != null)
        {
            Point p = new Point(0, 0);
            box.findAbsolutePosition(p);
            // The box writes its absolute position into p; subtracting the offsets places the pane
            // in its parent, e.g. (300,90) with offsets (100,40) gives (200,50).
            setLocation(p.x - xOff, p.y - yOff);
        }
    }
}
