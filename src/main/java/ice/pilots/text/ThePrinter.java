package ice.pilots.text;

import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * Prints the text lines of the pilot in the default font scaled by the printer's zoom, as many
 * lines on a page as fit; lines longer than the page are cut at its right margin.
 */
class ThePrinter implements StormPrinter {
    private static final int MARGIN = 10;

    private ThePilot pilot;
    private int pageWidth;
    private int pageHeight;
    private int zoom = 256;
    private Font font;
    private int ascent, lineHeight;
    /** The lines of the page laid out last are firstLine up to, not including, nextLine. */
    private int firstLine, nextLine;

    ThePrinter(ThePilot pilot) {
        this.pilot = pilot;
    }

    public void setPageSize(int width, int height) {
        // The margin is taken off both sides, so the page area starts at MARGIN on each axis.
        pageWidth = width - 2 * MARGIN;
        pageHeight = height - 2 * MARGIN;
        // A new page size starts the printing over from the first line.
        firstLine = nextLine = 0;
    }

    public void setZoom(int zoom) {
        this.zoom = zoom;
        // The font is built again on the next layout, at the new zoom.
        font = null;
    }

    public int getZoom() {
        return zoom;
    }

    private void makeFont() {
        Font f = ThePilot.getDefaultFont();
        // A zoom of 256 means full size. For example, a 12 point font at zoom 384 gives 18, and at
        // zoom 64 gives 3, which is raised to 4.
        int size = (f.getSize() * zoom) >> 8;
        if (size < 4) size = 4;
        font = new Font(f.getName(), f.getStyle(), size);
        // A throwaway one-pixel image supplies font metrics without a printer graphics.
        Graphics g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics();
        FontMetrics fm = g.getFontMetrics(font);
        g.dispose();
        ascent = fm.getAscent();
        lineHeight = fm.getHeight();
    }

    public boolean layoutNextPage() {
        Vector lines = pilot.getLines();
        // Returns false once every line has been laid out, which ends the printing.
        if (lines == null || nextLine >= lines.size()) {
            return false;
        }
        if (font == null) {
            makeFont();
        }
        // At least one line goes on each page, even when the page is lower than a line.
        int perPage = Math.max(1, pageHeight / lineHeight);
        firstLine = nextLine;
        nextLine = Math.min(lines.size(), firstLine + perPage);
        return true;
    }

    public void printPage(Graphics g) {
        Vector lines = pilot.getLines();
        if (lines == null || font == null) {
            return;
        }
        // The clip is set on a copy, so the caller's graphics keep their own clip, font and
        // colour.
        Graphics pg = g.create();
        pg.clipRect(MARGIN, MARGIN, pageWidth, pageHeight);
        pg.setFont(font);
        pg.setColor(Color.black);
        int y = MARGIN + ascent;
        for (int i = firstLine; i < nextLine && i < lines.size(); i++) {
            pg.drawString(expandTabs((String) lines.elementAt(i)), MARGIN, y);
            y += lineHeight;
        }
        pg.dispose();
    }

    /** Tab stops every 8 columns, as in the text area. */
    private static String expandTabs(String s) {
        if (s.indexOf('\t') < 0) {
            return s;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\t') {
                // The loop always adds at least one space, up to the next multiple of 8. For
                // example, "ab\tc" becomes "ab", six spaces, then "c"; a tab at column 8 adds
                // eight spaces.
                do {
                    sb.append(' ');
                } while (sb.length() % 8 != 0);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public void dispose() {
        pilot = null;
    }
}
