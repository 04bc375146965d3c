/*
 * Shows an HTML radio input as a Swing radio button kept in step with the checked flag of its
 * DInputElement. The constructor joins the ButtonGroup supplied by the caller. User clicks arrive
 * through itemStateChanged and are written to the element along with a change event. Element-side
 * changes arrive through onElementAttrChange and are applied to the button; to uncheck it, the
 * caller's none button is selected rather than this one being deselected.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

class FormInputRadio extends JRadioButton implements
        ObjectPainter, ItemListener, Movable
{
    private TheFactory factory;
    private DInputElement element;
    private ObjectBox box;
    /**
     * Button selected to uncheck this one when the element is no longer checked; when it is null,
     * setSelected is applied to this button directly.
     */
    private JRadioButton none;
    private ButtonGroup group;

    FormInputRadio(TheFactory factory, DElement element, JRadioButton none,
                   ButtonGroup group)
    {
        this.factory = factory;
        this.element = (DInputElement) element;
        this.none = none;
        this.group = group;
        // The initial state is set before the item listener is attached, so it dispatches no
        // change event.
        setSelected(this.element.getChecked());
        checkAttributes();
        addItemListener(this);
        setBorder(null);
        setOpaque(false);
        group.add(this);
    }

    private void checkAttributes()
    {
        setEnabled(!element.getDisabled());
    }

    // -----------------------------------------------------------------------
    // implements ItemListener
    // -----------------------------------------------------------------------
    public void itemStateChanged(ItemEvent event)
    {
        // The comparison stops echoes: when onElementAttrChange sets the button to match the
        // element, the listener finds both states equal and sends nothing.
        if (element.getChecked() != isSelected())
        {
            element.setChecked(isSelected());
            element.dispatchChange();
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr)
    {
        checkAttributes();
        // Example: the button is selected but the element is now unchecked, so none is selected
        // instead; if the button is clear but the element is checked, setSelected(true) is used.
        if (isSelected() != this.element.getChecked())
        {
            if (isSelected() && none != null)
                none.setSelected(true); // force check-state change on another radio button in a group
            else
                setSelected(this.element.getChecked()); // check-state change on this radio button
        }
    }

    // -----------------------------------------------------------------------
    // implements ObjectPainter
    // -----------------------------------------------------------------------
    public void dispose()
    {
        Container p = getParent();
        if (p != null)
            p.remove(this);
        // Leaving the group means a disposed button no longer takes part in the group's exclusive
        // selection.
        group.remove(this);
    }
    public void setBox(ObjectBox box)
    {
        this.box = box;
        factory.checkAwtTree(this, this);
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
            setLocation(p.x - xOff, p.y - yOff);
        }
    }
    /**
     * Events reach normal Swing handling only when the factory's onComponentEvent returns true.
     */
    protected void processEvent(AWTEvent event) {
        if(factory.onComponentEvent(this, event)) {
           super.processEvent(event);
        }
    }
}
