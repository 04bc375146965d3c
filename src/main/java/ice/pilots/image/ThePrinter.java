/*
 * Prints the pilot's current image once, unscaled, at a 10-pixel offset from the page origin.
 * layoutNextPage() reports exactly one page.
 */
package ice.pilots.image;

import ice.storm.StormPrinter;

import java.awt.Graphics;

class ThePrinter implements ice.storm.StormPrinter {
    private int pageWidth;
    private int pageHeight;

    private int zoom = 256;
    private ThePilot pilot;
    private boolean first = true;

    ThePrinter(ThePilot pilot) {
        this.pilot = pilot;
    }

    public void setPageSize(int width, int height) {
        // Stores the page size minus a margin: 20 off the width and 10 off the height.
        pageWidth = width - 20;
        pageHeight = height - 10;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
    }

    public int getZoom() {
        return zoom;
    }

    /**
     * True on the first call only, so callers lay out and print a single page.
     */
    public boolean layoutNextPage() {
        if (first) {
            first = false;
            return true;
        }

        return false;
    }

    public void printPage(Graphics g) {
        g.drawImage(pilot.getImage(), 10, 10, null, null);
    }

    public void dispose() {
    }

}
