/*
 * Wraps the AWT image view in a panel with horizontal and vertical scrollbars. Scrollbar ranges
 * come from the pilot's zoomed size, and their values are turned into the view's drawing offsets.
 * Arrow keys and scrollbar drags both end in updateView(), which repaints. The pilot calls
 * updateYourself() when the image size or zoom changes.
 */
package ice.pilots.image.awt;

import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.BorderLayout;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class TheContainer extends Panel
        implements ImageComponent,
                   AdjustmentListener,
                   MouseListener,
                   KeyListener {
		
    private Scrollbar vbar;
    private Scrollbar hbar;
    private TheImpl impl;
    
    /**
     * Must run before the panel is laid out, because doLayout() reads the scrollbars and impl.
     */
    public void init(ThePilot pilot) {
        impl = new TheImpl(pilot);
        impl.addMouseListener(this);
        impl.addKeyListener(this);

        setLayout(new BorderLayout());
        hbar = new Scrollbar(Scrollbar.HORIZONTAL);
        vbar = new Scrollbar(Scrollbar.VERTICAL);
        hbar.addAdjustmentListener(this);
        vbar.addAdjustmentListener(this);
        add(impl, "Center");
        add(hbar, "South");
        add(vbar, "East");
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        updateView();
    }

    public void mouseClicked(MouseEvent e) {}
    
    public void mousePressed(MouseEvent e) {
        // The view only receives arrow keys after it has focus, so a click gives it focus.
        impl.requestFocus();
    }
    
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}


    public void keyPressed(KeyEvent e) {
        // Each arrow key moves one unit step (20 pixels, set in updateScrollbars); the scrollbar
        // clamps the new value to its range.
        int sx = 0, sy = 0;

        switch (e.getKeyCode()) {
            case KeyEvent.VK_UP:
                sy = -vbar.getUnitIncrement();
                break;
            case KeyEvent.VK_DOWN:
                sy = vbar.getUnitIncrement();
                break;
            case KeyEvent.VK_LEFT:
                sx = -hbar.getUnitIncrement();
                break;
            case KeyEvent.VK_RIGHT:
                sx = hbar.getUnitIncrement();
                break;
        }

        if (sx != 0) {
            hbar.setValue(hbar.getValue() + sx);
        }

        if (sy != 0) {
            vbar.setValue(vbar.getValue() + sy);
        }

        if ((sx != 0) || (sy != 0)) {
            updateView();
        }
    }

    public void keyReleased(KeyEvent e) {}

    public void keyTyped(KeyEvent e) {}

    public void doLayout() {
        super.doLayout();
        updateScrollbars();
    }

    private void updateScrollbars() {
        // The visible amount is the view's on-screen size, and the maximum is impl.getWidth(),
        // which TheImpl overrides to return the image's zoomed width rather than the panel width.
        hbar.setValues(hbar.getValue(), impl.getSize().width,
                0, impl.getWidth());
        vbar.setValues(vbar.getValue(), impl.getSize().height,
                0, impl.getHeight());
        hbar.setUnitIncrement(20);
        vbar.setUnitIncrement(20);
        hbar.setBlockIncrement(impl.getSize().width);
        vbar.setBlockIncrement(impl.getSize().height);

        updateView();
    }

    private void updateView() {
        // Scrolling right by N pixels draws the image N pixels to the left, hence the negation.
        impl.sx = -hbar.getValue();
        impl.sy = -vbar.getValue();
        impl.repaint();
    }

    public void updateYourself() {
        updateScrollbars();
    }


}
