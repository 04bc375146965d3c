/*
 * Shows an HTML select element as a Swing combo box whose items come from an OptionListModel over
 * the DSelectElement. copyOptionsToView builds a fresh model, applies the disabled state and
 * copies the element's selected index into the box. It runs at construction and again each time a
 * non-null box is set. Later selection changes on the element arrive through
 * onOptionSelectionChange and are mirrored while the model's ignoreItemChange flag is raised.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;

import javax.swing.JComboBox;

class FormSelectChoice extends JComboBox implements
        DSelectElement.SelectPainter, Movable
{
    private TheFactory factory;
    private DSelectElement sel;
    private ObjectBox box;
    /**
     * Replaced by a new model on each copyOptionsToView, so the flag is always set on the current
     * model.
     */
    private OptionListModel listModel;

    FormSelectChoice(TheFactory factory, DElement element)
    {
        this.factory = factory;
        this.sel = (DSelectElement) element;
        copyOptionsToView();
    }

    private void copyOptionsToView()
    {
        listModel = new OptionListModel(sel);
        setModel(listModel);
        checkAttributes();
        listModel.ignoreItemChange = false;
        updateSelection();
    }

    private void updateSelection()
    {
        listModel.ignoreItemChange = true;
        {
            int i = sel.getSelectedIndex();
            // A negative or out-of-range index, for example -1 with nothing selected, leaves the
            // box's selection as it was.
            if (i >= 0 && i < getItemCount())
                setSelectedIndex(i);
        }
        // The flag is lowered again only after setSelectedIndex has run, so the selection events
        // it causes see it raised.
        listModel.ignoreItemChange = false;
    }

    private void checkAttributes()
    {
        setEnabled(!sel.getDisabled());
    }

    public void onElementAttrChange(DElement element, DAttr attr)
    {
        checkAttributes();
    }
    public void onOptionSelectionChange()
    {
        updateSelection();
    }
    /**
     * Option attribute changes do nothing here; the items are rebuilt only when a non-null box is
     * set.
     */
    public void onOptionAttrChange(DOptionElement option, DAttr attr)
    {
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
        // Each non-null box rebuilds the model from the element's current options and selection; a
        // null box only stores the reference.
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
    public void addNotify()
    {
        super.addNotify();
        // Keyboard focus moves from the combo box to its parent container once the component has a
        // native peer.
        setNextFocusableComponent(getParent());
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
            setLocation(p.x - xOff, p.y - yOff);
        }
    }
    protected void processEvent(AWTEvent event) {
        // Events reach normal Swing handling only when the factory's onComponentEvent returns
        // true.
        if(factory.onComponentEvent(this, event)) {
           super.processEvent(event);
        }
    }
}
