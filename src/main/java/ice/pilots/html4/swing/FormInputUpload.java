/*
 * Shows an HTML file input as a panel holding a text field and a Browse button, tied to a
 * DInputElement. Through checkAttributes, the element's attributes set whether the field can be
 * edited, whether it is enabled, and its text. Every edit of the field, whether typed or set from
 * the chooser, is copied straight to the element value. The button opens a JFileChooser that
 * starts in the current directory and puts the approved path into the field. The inner field's
 * focus events are routed through the panel's processFocusEvent, so a change event fires when the
 * field loses focus for good with different text.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormInputUpload extends JPanel implements ObjectPainter, DocumentListener, Movable, ActionListener
{
    private DInputElement element;
    private ObjectBox box;
    private TheFactory factory;
    private JTextField tfield = null;
    private JButton button = null;
    /**
     * Parent component passed to the chooser's showDialog.
     */
    private JInternalFrame fileframe = null;
    private JFileChooser dialog = null;

    private int maxLength = 100;
    /**
     * Field text captured on focus gain; null means no focus session is open.
     */
    private String startValue;

    FormInputUpload(TheFactory factory, DElement element)
    {
        super();
        this.factory = factory;
        this.element = (DInputElement) element;

        tfield = new JTextField();
        button = new JButton("Browse");
        dialog = new JFileChooser(".");
        fileframe = new JInternalFrame();

        // This runs after the field exists and before the document listener is attached, so the
        // initial value is not sent back to the element.
        checkAttributes();

        int size = this.element.getAttributeAsInt("size");
        if (size <= 0)
            size = 20; // default
        // Unlike the plain text inputs, the size attribute is used as the column count itself,
        // e.g. size 30 gives 30 columns; zero or a negative size gives 20.
        tfield.setColumns(size);

        setLayout( new BorderLayout() );
        add(tfield, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);

        tfield.setBackground(Color.white);
        tfield.setFont(new Font("Monospaced", Font.PLAIN, 12));

        // The panel then receives key, mouse and focus events through processEvent even without
        // listeners, so the factory's onComponentEvent sees them.
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK |
                     AWTEvent.FOCUS_EVENT_MASK);

        button.addActionListener(this);
        tfield.getDocument().addDocumentListener(this);
        // The inner text field takes the focus, so its focus events are handled as the panel's.
        tfield.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) { processFocusEvent(e); }
            public void focusLost(FocusEvent e) { processFocusEvent(e); }
        });
    }

    private void checkAttributes()
    {
        tfield.setEditable(!element.getReadOnly());
        tfield.setEnabled(!element.getDisabled());

        int m = element.getMaxLength();
        // Any nonzero maxlength, negative ones included, replaces the limit.
        if (m != 0)
            maxLength = m;
        String txt = element.getValue();
        // The text is replaced only when it differs, so a matching value fires no document events.
        if (txt != null && !txt.equals(tfield.getText()))
            tfield.setText(txt);
    }
    public void insertUpdate(DocumentEvent event)
    {
        // The element always receives the field's full text; nothing is trimmed on this path.
        element.setValue(tfield.getText());
    }
    public void removeUpdate(DocumentEvent event)
    {
        element.setValue(tfield.getText());
    }
    public void changedUpdate(DocumentEvent event)
    {
        element.setValue(tfield.getText());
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
        // The light gray outline is drawn only while the panel is hidden; a visible panel paints
        // through its own children.
        if ( isVisible() )
            return;
        g.setColor( Color.lightGray );
        // One is subtracted so the one-pixel border stays inside the bounds, e.g. a 200x24 panel
        // gets a rectangle from (0,0) to (199,23).
        g.drawRect( 0, 0, getSize().width - 1, getSize().height - 1 );
    }
    public void applyVisibility()
    {
        if (box != null)
        {
            boolean b = box.checkIfVisible();
            // Laying out the field and button through the BorderLayout before showing makes the
            // children appear in place.
            if (!isValid())
                validate();
            setVisible(b);
        }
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

    public void actionPerformed(ActionEvent evt)
    {
        // showDialog blocks until the chooser closes; its return value reports whether the user
        // approved.
        int chosen = dialog.showDialog(fileframe, "Choose");
        File file = dialog.getSelectedFile();
        // A cancelled dialog or no file leaves the text as it was.
        if (chosen == JFileChooser.APPROVE_OPTION && file != null)
        {
            String filename = file.toString();
            // setText fires document events, so the listener passes the path on to the element
            // value.
            tfield.setText(filename);
        }
    }

    protected void processEvent(AWTEvent event)
    {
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
        super.processFocusEvent(e);
    }
    private void processFocusGained(FocusEvent e) {
        if (startValue == null)
            startValue = tfield.getText();
    }
    private void processFocusLost(FocusEvent e) {
        if (e.isTemporary())
            return;
        // startValue is null when focus is lost without a prior gain, and equals then returns
        // false, so a change event is dispatched.
        if (!tfield.getText().equals(startValue))
            element.dispatchChange();
        startValue = null;
    }
}
