/*
 * Swing version of the scrolling image viewer: a panel with JScrollBars around the image view. The
 * scrollbars get their UI through GfxUtilWrapper. Their ranges track the pilot's zoomed size and
 * their values become the view's drawing offsets. Scrollbar adjustments, arrow keys, layout and
 * updateYourself() calls from the pilot all reach updateView(), which moves the view and repaints
 * it.
 */
package ice.pilots.image.swing;

import ice.pilots.image.ImageComponent;
import ice.pilots.image.ThePilot;

import java.awt.BorderLayout;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

import marratech.preserve.GfxUtilWrapper;

public class TheContainer extends JPanel
        implements ImageComponent,
                   AdjustmentListener,
                   MouseListener,
                   KeyListener {
		
    private JScrollBar vbar;
    private JScrollBar hbar;
    private TheImpl impl;
    
    /**
     * Must run before layout, since doLayout() calls updateScrollbars(), which uses the bars and
     * impl.
     */
    public void init(ThePilot pilot) {
        impl = new TheImpl(pilot);
        impl.addMouseListener(this);
        impl.addKeyListener(this);

        setLayout(new BorderLayout());
        hbar = new JScrollBar(JScrollBar.HORIZONTAL);
        vbar = new JScrollBar(JScrollBar.VERTICAL);
        GfxUtilWrapper.applyScrollBarUI(vbar);
        GfxUtilWrapper.applyScrollBarUI(hbar);
        hbar.addAdjustmentListener(this);
        vbar.addAdjustmentListener(this);
        add(impl, BorderLayout.CENTER);
        add(hbar, BorderLayout.SOUTH);
        add(vbar, BorderLayout.EAST);
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        updateView();
    }

    public void mouseClicked(MouseEvent e) {}
    
    public void mousePressed(MouseEvent e) {
        // A click gives the view focus so that it receives the arrow keys handled below.
        impl.requestFocus();
    }
    
    public void mouseReleased(MouseEvent e) {}
    public void mouseEntered(MouseEvent e) {}
    public void mouseExited(MouseEvent e) {}


    public void keyPressed(KeyEvent e) {
        int sx = 0, sy = 0;

        // Each arrow moves one unit increment of 20 pixels; setValue clamps the result to the
        // bar's range.
        switch (e.getKeyCode()) {
        case KeyEvent.VK_UP :
            sy = -vbar.getUnitIncrement();
            break;
        case KeyEvent.VK_DOWN :
            sy = vbar.getUnitIncrement();
            break;
        case KeyEvent.VK_LEFT :
            sx = -hbar.getUnitIncrement();
            break;
        case KeyEvent.VK_RIGHT :
            sx = hbar.getUnitIncrement();
            break;
        }
        if (sx != 0)
            hbar.setValue(hbar.getValue() + sx);
        if (sy != 0)
            vbar.setValue(vbar.getValue() + sy);
        if (sx != 0 || sy != 0)
            updateView();
    }

    public void keyReleased(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}

    /**
     * The view's size can change on relayout, so the visible amounts and block steps are
     * recomputed here.
     */
    public void doLayout() {
        super.doLayout();
        updateScrollbars();
    }

    private final void updateScrollbars() {
        // The visible extent is the view's on-screen size and the maximum is the image's zoomed
        // size. When the image fits, extent equals or exceeds the maximum and the bar does not
        // scroll.
        hbar.setValues(hbar.getValue(),
                       impl.getSize().width,
                       0,
                       impl.getPilotWidth());
        vbar.setValues(vbar.getValue(),
                       impl.getSize().height,
                       0,
                       impl.getPilotHeight());
        hbar.setUnitIncrement(20);
        vbar.setUnitIncrement(20);
        hbar.setBlockIncrement(impl.getSize().width);
        vbar.setBlockIncrement(impl.getSize().height);
        updateView();
    }

    private final void updateView() {
        // Negated because a larger scroll value moves the image up or left.
        impl.sx = -hbar.getValue();
        impl.sy = -vbar.getValue();
        impl.repaint();
    }

    public void updateYourself() {
        updateScrollbars();
    }


}
