/*
 * Draws the pilot's image in an AWT panel, shifted by the scroll offsets the container sets in sx
 * and sy. When the image is smaller than the panel, it is centred.
 */
package ice.pilots.image.awt;

import ice.pilots.image.ThePilot;

import java.awt.Graphics;
import java.awt.Panel;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

class TheImpl extends Panel implements FocusListener {

    private ThePilot p;
    /**
     * Drawing offsets written by TheContainer.updateView(); they are zero or negative.
     */
    int sx, sy;

    TheImpl(ThePilot p) {
        this.p = p;
        addFocusListener(this);
    }

    public void focusGained(FocusEvent e) {
        p.viewportBecameActive();
    }

    public void focusLost(FocusEvent e) {
    }

    public boolean isFocusTraversable() {
        return true;
    }

    /**
     * Returns the image's zoomed size, not this panel's, so code here uses getSize() for the real
     * panel size.
     */
    public int getWidth() {
        return p.getWidth();
    }

    public int getHeight() {
        return p.getHeight();
    }

    public void update(Graphics g) {
        // Paints directly instead of clearing the background first.
        paint(g);
    }

    public void paint(Graphics g) {
        int marginX = 0, marginY = 0;

        if (getWidth() < getSize().width) {
            // Centres a smaller image: panel 500 wide and image 300 gives a margin of 100.
            marginX = (getSize().width - getWidth()) / 2;
        }
        if (getHeight() < getSize().height) {
            marginY = (getSize().height - getHeight()) / 2;
        }

        g.translate(sx + marginX, sy + marginY);
        p.paint(g);
        // Undoes the translation so the Graphics is left as it was received.
        g.translate(-sx - marginX, -sy - marginY);
    }

}
