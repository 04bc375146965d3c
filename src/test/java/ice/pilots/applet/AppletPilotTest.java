/*
 * Compiles a small applet at run time into a temporary directory outside the class path, packs its
 * class into cb/t.jar, and checks that the applet pilot runs it both inside an HTML page and as a
 * document of its own. The applet reports its lifecycle by appending words to the system property
 * t.log, which the tests reset and then poll with waitLog. The shared static dir is filled once by
 * compile before any test runs.
 */
package ice.pilots.applet;

import ice.storm.Loading;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** An applet compiled here, outside the class path, run in a page (from a jar) and alone. */
public class AppletPilotTest {
    /**
     * Holds T.java, T.class, cb/t.jar and the pages and image that the tests write.
     */
    static File dir;

    @BeforeClass
    public static void compile() throws Exception {
        dir = Files.createTempDirectory("applet").toFile();
        // Each lifecycle method appends its word and a space to t.log, so after init and start
        // with msg=hi the log reads "init:hi start ".
        Loading.file(dir, "T.java", ("import java.awt.*;\npublic class T extends java.applet.Applet {\n"
            + "static void log(String s) { System.setProperty(\"t.log\", System.getProperty(\"t.log\") + s + \" \"); }\n"
            + "public void init() { log(\"init:\" + getParameter(\"msg\")); }\n"
            + "public void start() { showStatus(\"T started\"); log(\"start\"); }\n"
            + "public void stop() { log(\"stop\"); }\n"
            + "public void destroy() { log(\"destroy\"); }\n"
            + "public void paint(Graphics g) { g.setColor(Color.blue); g.fillRect(0, 0, getWidth(), getHeight()); } }\n").getBytes());
        // The compiler's run returns 0 only on success; its output goes to the console streams
        // because the stream arguments are null.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8",
            "-nowarn", "-d", dir.getPath(), new File(dir, "T.java").getPath()));
        new File(dir, "cb").mkdir();
        JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "cb/t.jar")));
        // T.class sits at the jar's root, so the page's code=T.class with codebase=cb and
        // archive=t.jar resolves to it.
        jar.putNextEntry(new ZipEntry("T.class"));
        jar.write(Files.readAllBytes(new File(dir, "T.class").toPath()));
        jar.close();
    }

    /**
     * Polls up to 200 times at 50 ms, about 10 seconds, until the log has at least the given
     * number of space-separated words. It returns whatever is logged by then, so a timeout shows
     * up as a failed comparison in the caller.
     */
    static String waitLog(int words) throws InterruptedException {
        for (int i = 0; i < 200 && System.getProperty("t.log").split(" ").length < words; i++) Thread.sleep(50);
        return System.getProperty("t.log");
    }

    /**
     * Painting is asynchronous, so the centre pixel is read up to 100 times at 50 ms until it is
     * blue; this needs a visible screen.
     */
    static void assertPainted(Applet a) throws Exception {
        Point p = a.getLocationOnScreen();
        Color c = null;
        for (int i = 0; i < 100 && !Color.blue.equals(c); i++, Thread.sleep(50))
            c = new Robot().getPixelColor(p.x + a.getWidth() / 2, p.y + a.getHeight() / 2);
        assertEquals(Color.blue, c);
    }

    @Test(timeout = 60000)
    public void appletInPageLoadsFromArchiveAndLeavesWithThePage() throws Exception {
        // log concatenates the old value, and an unset property would prepend "null", so it starts
        // empty for exact comparisons.
        System.setProperty("t.log", "");
        Loading l = new Loading("awt");
        try {
            String other = Loading.file(dir, "b.html", "<p>other".getBytes());
            l.load(Loading.file(dir, "a.html", ("<p>x</p><applet code=T.class codebase=cb archive=t.jar"
                + " name=ap width=120 height=60><param name=msg value=hi></applet>").getBytes()));
            assertEquals("init:hi start ", waitLog(2));
            // In a page the applet runs in the first child viewport of the page's view.
            Viewport child = (Viewport) l.view().getChildren().nextElement();
            Applet a = ((ThePilot) child.getPilot()).getApplet();
            assertTrue(a.getClass().getClassLoader() instanceof java.net.URLClassLoader);
            assertTrue(a.getCodeBase().toString().endsWith("/cb/"));
            assertEquals(120, a.getWidth());
            assertEquals(60, a.getHeight());
            assertPainted(a);
            assertSame(a, a.getAppletContext().getApplet("ap"));

            // Leaving the page must stop and then destroy the applet before the new location is
            // reported.
            a.getAppletContext().showDocument(new URL(other));
            assertEquals("init:hi start stop destroy ", waitLog(4));
            for (int i = 0; i < 100 && !l.events.contains("location=" + other); i++) Thread.sleep(50);
            assertTrue(l.events.contains("location=" + other));
        } finally {
            l.close();
        }
    }

    @Test(timeout = 60000)
    public void appletAloneRunsWithItsContextAndStopsOnClear() throws Exception {
        System.setProperty("t.log", "");
        Loading l = new Loading("awt");
        try {
            URL code = new File(dir, "T.class").toURI().toURL();
            // Rendered alone as application/java there is no param tag, so getParameter returns
            // null and the log starts "init:null".
            l.base.renderContent(code.toString(), "application/java", "main");
            assertEquals("init:null start ", waitLog(2));
            Applet a = ((ThePilot) l.view().getPilot()).getApplet();
            assertPainted(a);
            assertTrue(l.events.contains("statusLine=T started"));

            AppletContext ctx = a.getAppletContext();
            ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", new File(dir, "i.png"));
            Image img = ctx.getImage(new URL(code, "i.png"));
            MediaTracker mt = new MediaTracker(a);
            mt.addImage(img, 0);
            mt.waitForAll(5000);
            assertEquals(7, img.getWidth(null));
            assertNotNull(ctx.getAudioClip(code)); // fallback: a silent clip
            AudioClip mine = new AudioClip() {
                public void play() {}
                public void loop() {}
                public void stop() {}
            };
            // The callback answers before the fallback; for any URL other than code it returns
            // null.
            ThePilot.setAudioClipCallback(u -> u.equals(code) ? mine : null);
            assertSame(mine, ctx.getAudioClip(code));

            System.setProperty("t.log", "");
            l.base.renderContent(code.toString(), "application/java", "main"); // a new applet replaces it
            String[] w = waitLog(4).split(" ");
            // Sorted because the old applet's stop and destroy may interleave with the new one's
            // init and start.
            Arrays.sort(w);
            assertEquals("[destroy, init:null, start, stop]", Arrays.toString(w));
            assertNotSame(a, ((ThePilot) l.view().getPilot()).getApplet());
            System.setProperty("t.log", "");
            l.base.clearContent("text/plain", "main");
            assertEquals("stop destroy ", waitLog(2));
        } finally {
            // The callback is static, so it is reset even when an assertion fails.
            ThePilot.setAudioClipCallback(null);
            l.close();
        }
    }
}
