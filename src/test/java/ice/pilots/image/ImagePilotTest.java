/*
 * Writes a solid red 60x40 PNG into a temporary directory and loads it into the image pilot under
 * both awt and Swing. For each toolkit it checks the pilot's container class, waits for the image
 * to finish decoding, checks zoom scaling, then prints one 200x200 page and samples its pixels.
 */
package ice.pilots.image;

import ice.storm.Loading;
import ice.storm.StormPrinter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Test;

import static org.junit.Assert.*;

public class ImagePilotTest {
    private static String png() throws Exception {
        BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(Color.red);
        g.fillRect(0, 0, 60, 40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return Loading.file(Files.createTempDirectory("img").toFile(), "r.png", out.toByteArray());
    }

    private static void waitLoaded(ThePilot p) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            // Loaded means checkImage reports ALLBITS and the pilot's width has reached the PNG's
            // 60 px.
            if ((Toolkit.getDefaultToolkit().checkImage(p.getImage(), -1, -1, null) & ImageObserver.ALLBITS) != 0
                && p.getWidth() == 60) return;
            Thread.sleep(50);
        }
        fail("image not loaded");
    }

    @Test
    public void showsZoomsAndPrintsImageInAwtAndSwing() throws Exception {
        String url = png();
        for (String tk : new String[] {"awt", "swing"}) {
            Loading l = new Loading(tk);
            try {
                ThePilot p = (ThePilot) l.load(url);
                assertEquals("ice.pilots.image." + tk + ".TheContainer",
                    l.view().getPilotComponent().getClass().getName());
                waitLoaded(p);
                assertEquals(40, p.getHeight());
                l.view().setZoom(512);
                // At zoom 256 the width is the PNG's 60 px; zoom 512 doubles it to 120.
                assertEquals(120, p.getWidth());
                // Zoom goes back to 256 so the printer sees the image at its own size.
                l.view().setZoom(256);

                StormPrinter pr = p.createPrinter();
                pr.setPageSize(200, 200);
                assertTrue(pr.layoutNextPage());
                BufferedImage page = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
                pr.printPage(page.getGraphics());
                // The whole image fits on one 200x200 page, so there is no second page.
                assertFalse(pr.layoutNextPage());
                // The page image starts all black, so black marks pixels the printer left
                // unpainted: the red image covers (40,30) but neither (5,5) nor (75,30), so it is
                // printed away from the page corner.
                assertEquals(Color.red.getRGB(), page.getRGB(40, 30));
                assertEquals(Color.black.getRGB(), page.getRGB(5, 5));
                assertEquals(Color.black.getRGB(), page.getRGB(75, 30));
                pr.dispose();
            } finally {
                l.close();
            }
        }
    }
}
