/*
 * Swing panel that paints the pilot's image at the scroll offsets set by the container and centres
 * it when it is smaller than the panel. Gaining focus tells the pilot its viewport became active.
 */
package ice.pilots.image.swing;

import ice.pilots.image.ThePilot;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;

class TheImpl extends JPanel implements FocusListener {

    private ThePilot p;
    /**
     * Offsets from TheContainer.updateView(), zero or negative, starting at zero.
     */
    int sx, sy;
    
    public void focusGained(FocusEvent e) {
        p.viewportBecameActive();
    }

    public void focusLost(FocusEvent e) {}

    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * Named apart from getWidth() so the JPanel's own size methods keep their normal meaning.
     */
    public int getPilotWidth() {
        return p.getWidth();
    }

    public int getPilotHeight() {
        return p.getHeight();
    }

    public void paintComponent(Graphics g) {
        int marginX = 0, marginY = 0;

        // Example: panel height 600 and image 200 give marginY 200, which places the image in the
        // middle.
        if (getPilotWidth() < getSize().width)
            marginX = (getSize().width - getPilotWidth()) / 2;
        if (getPilotHeight() < getSize().height)
            marginY = (getSize().height - getPilotHeight()) / 2;

        g.translate(sx + marginX, sy + marginY);
        p.paint(g);
        // Restores the translation so Graphics state is not carried into other painting.
        g.translate(-sx - marginX, -sy - marginY);
    }

    private final void resetOffset() {
        sx = sy = 0;
    }

    TheImpl(ThePilot p) {
        resetOffset();
        this.p = p;
        addFocusListener(this);
    }
}
