/*
 * Loads a text file into the text pilot under awt and Swing, checking the component class, the
 * shown text and how zoom sets the font size. It also lays the text out for printing at two zooms
 * and paints one tall page to check that every dark pixel stays between the margins.
 */
package ice.pilots.text;

import ice.storm.Loading;
import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.file.Files;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.Test;

import static org.junit.Assert.*;

public class TextPilotTest {
    private static String text() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 200; i++) sb.append('W');
        sb.append('\n');
        for (int i = 1; i < 30; i++) sb.append("line ").append(i).append('\n');
        return sb.toString();
    }

    private static String url(String name) throws Exception {
        return Loading.file(Files.createTempDirectory("text").toFile(), name, text().getBytes("UTF-8"));
    }

    @Test
    public void showsAndZoomsTextInAwtAndSwing() throws Exception {
        String url = url("t.txt");
        for (String tk : new String[] {"awt", "swing"}) {
            Loading l = new Loading(tk);
            try {
                l.load(url);
                Component c = l.view().getPilotComponent();
                assertEquals("ice.pilots.text." + tk + ".TextArea", c.getClass().getName());
                // The awt component is the TextArea itself; the Swing one is a JScrollPane whose
                // viewport view is a JTextArea.
                String shown = tk.equals("awt") ? ((java.awt.TextArea) c).getText()
                    : ((JTextArea) ((JScrollPane) c).getViewport().getView()).getText();
                assertEquals(text(), shown);
                VisualComponent vis = (VisualComponent) c;
                l.view().setZoom(384);
                // Zoom 384 is 1.5 times 256, so the 12 pt font becomes 12 * 384 / 256 = 18.
                assertEquals(18, vis.getTheFont().getSize());
                assertEquals(384, l.view().getZoom());
                l.view().setZoom(256);
                assertEquals(12, vis.getTheFont().getSize());
            } finally {
                l.close();
            }
        }
    }

    /**
     * Sets the zoom and a 300x100 page, then counts the pages until layoutNextPage returns false.
     */
    private static int pages(StormPrinter pr, int zoom) {
        pr.setZoom(zoom);
        pr.setPageSize(300, 100);
        int n = 0;
        while (pr.layoutNextPage()) n++;
        return n;
    }

    @Test
    public void printerLaysOutPagesAndPaintsClippedLines() throws Exception {
        Loading l = new Loading("awt");
        try {
            ThePilot p = (ThePilot) l.load(url("p.txt"));
            StormPrinter pr = p.createPrinter();
            int normal = pages(pr, 256);
            assertTrue(normal > 3);
            // Doubling the zoom makes the lines taller, so the same text needs more pages.
            assertTrue(pages(pr, 512) > normal);
            // A 100000 px tall page holds all 30 lines, so there is exactly one page.
            pr.setPageSize(300, 100000);
            assertTrue(pr.layoutNextPage());
            BufferedImage img = new BufferedImage(300, 600, BufferedImage.TYPE_INT_RGB);
            Graphics g = img.getGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, 300, 600);
            pr.printPage(g);
            assertFalse(pr.layoutNextPage());
            int inside = 0, outside = 0;
            for (int y = 0; y < 600; y++)
                for (int x = 0; x < 300; x++)
                    if ((img.getRGB(x, y) & 0xff) < 128) {
                        // A pixel counts as ink when its blue channel is below 128; every one of
                        // them must fall in x 10 to 289, so even the 200-W line stops within the
                        // 10 px margins.
                        if (x >= 10 && x < 290) inside++; else outside++;
                    }
            assertTrue(inside > 100);
            assertEquals(0, outside);
            pr.dispose();
        } finally {
            l.close();
        }
    }
}
