/*
 * Shows an HTML password input as a Swing password field kept in step with its DInputElement. The
 * element's read-only, disabled, maxlength and value settings reach the field through
 * checkAttributes, once at construction and again on each attribute change. Each document edit is
 * copied back with element.setValue, and text longer than maxLength is trimmed in a task queued on
 * the event thread. Focus handling records the text when focus arrives and dispatches a change
 * event if the text differs once focus leaves for good. Size, visibility and position come from
 * the ObjectBox given to setBox.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.FocusEvent;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormInputPasswordText extends JPasswordField implements ObjectPainter, DocumentListener, Movable
{
    private TheFactory factory;
    private DInputElement element;
    private ObjectBox box;

    /**
     * Upper bound on the text length; it stays 100 unless the element reports a positive
     * maxlength.
     */
    private int maxLength = 100;
    /**
     * Text captured when focus arrives; null means no focus session is open, so a second focus
     * gain keeps the first value.
     */
    private String startValue;

    FormInputPasswordText(TheFactory factory, DElement element)
    {
        this.factory = factory;
        this.element = (DInputElement) element;
        setFont(new Font("Monospaced", Font.PLAIN, 12));
        int size = element.getAttributeAsInt("size");
        if (size < 0)
            size = 20; // default
        // One column more than the size attribute, e.g. size 8 gives 9 columns; a negative size
        // falls back to 20, giving 21.
        setColumns(size + 1);
        setOpaque(true);

        checkAttributes();

        // The listener is attached after checkAttributes, so the initial setText does not run
        // textValueChanged.
        getDocument().addDocumentListener(this);
    }

    private void checkAttributes()
    {
        setEditable(!element.getReadOnly());
        setEnabled(!element.getDisabled());

        int m = element.getMaxLength();
        // A zero or negative maxlength keeps the previous limit.
        if (m > 0)
            maxLength = m;
        String txt = element.getValue();
        // The text is replaced only when it differs, which avoids document events and a write back
        // to the element when both already match.
        if (txt != null && !txt.equals(getText()))
            setText(txt);
    }
    public void insertUpdate(DocumentEvent event)
    {
        textValueChanged();
    }
    public void removeUpdate(DocumentEvent event)
    {
        textValueChanged();
    }
    public void changedUpdate(DocumentEvent event)
    {
        textValueChanged();
    }

    private void textValueChanged()
    {
        // truncation is deferred because the document must not be changed from inside its listener
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String txt = getText();
                if (txt.length() > maxLength)
                {
                    // Example: maxLength 5, text "abcdefg" with the caret at 7 becomes "abcde"
                    // with the caret clamped to 5; a caret at 3 stays at 3.
                    int cursorPos = getCaretPosition();
                    if (cursorPos > maxLength)
                        cursorPos = maxLength;
                    txt = txt.substring(0, maxLength);
                    setText(txt);
                    setCaretPosition(cursorPos);
                }
            }
        });
        // This runs before the queued task, so the element first receives the untrimmed text; the
        // task's setText fires new document events that store the trimmed text.
        element.setValue(getText());
    }

    public void onElementAttrChange(DElement element, DAttr attr)
    {
        checkAttributes();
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
            // The box reports its absolute position into p; subtracting the offsets gives the
            // location in the parent, e.g. box at (120,40) with offsets (20,10) places the field
            // at (100,30).
            setLocation(p.x - xOff, p.y - yOff);
        }
    }
    protected void processEvent(AWTEvent event)
    {
        // Events reach normal Swing handling only when the factory's onComponentEvent returns
        // true.
        if (factory.onComponentEvent(this, event))
            super.processEvent(event);
    }

    protected void processFocusEvent(FocusEvent e)
    {
        switch (e.getID())
        {
            case FocusEvent.FOCUS_GAINED:
                processFocusGained(e);
                break;
            case FocusEvent.FOCUS_LOST:
                processFocusLost(e);
                break;
            default:
        }
        // The superclass still receives every focus event after the start-value bookkeeping.
        super.processFocusEvent(e);
    }
    private void processFocusGained(FocusEvent e)
    {
        if (startValue == null)
            startValue = getText();
    }
    private void processFocusLost(FocusEvent e)
    {
        // A temporary loss keeps startValue, so the comparison covers the whole time until focus
        // leaves permanently.
        if (e.isTemporary())
            return;
        String currentValue = getText();
        if (!currentValue.equals(startValue))
            element.dispatchChange();
        // Clearing startValue lets the next focus gain record a fresh value.
        startValue = null;
    }
}
