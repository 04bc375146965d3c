/*
 * Tests StormBase through Loading: choice of pilot by content type and extension, viewport events
 * and stopping a load, and back and forward history, including nested frames. It also covers the
 * Memory Check thread on dispose, turning MIME types off, and storm files in the working directory
 * that register a pilot from a jar or a scripter with aliases. Each test makes its own temporary
 * directory, and tearDown closes any Loading a test created.
 */
package ice.storm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class StormBaseTest {
    private File dir;
    private Loading l;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("storm").toFile();
    }

    @After
    public void tearDown() {
        if (l != null) l.close();
    }

    private String txt(String name, String text) throws Exception {
        return Loading.file(dir, name, text.getBytes("UTF-8"));
    }

    @Test
    public void pilotIsChosenByContentTypeThenByExtension() throws Exception {
        l = new Loading("awt");
        Pilot p = l.load(txt("a.txt", "hello\n"));
        assertEquals(ice.pilots.text.ThePilot.class, p.getClass());
        // The text pilot's component is placed as the frame's first child.
        assertSame(l.view().getPilotComponent(), l.frame.getComponent(0));
        // file: gives content/unknown for .log; the default registration maps it to text/plain
        assertEquals(ice.pilots.text.ThePilot.class, l.load(txt("b.log", "log\n")).getClass());
        // An extension with no registration falls through to the notsupported pilot.
        assertEquals(ice.pilots.notsupported.ThePilot.class, l.load(txt("c.xyz", "?")).getClass());
        // After three loads the frame still holds one component, so each new pilot's component
        // replaces the old one.
        assertEquals(1, l.frame.getComponentCount());
    }

    @Test
    public void eventsStateAndStopLoading() throws Exception {
        l = new Loading("awt");
        String a = txt("a.txt", "one\n");
        l.load(a);
        assertTrue(l.events.toString(), l.events.containsAll(java.util.Arrays.asList(
                "contentLoading=connect", "pilotLoading=end", "location=" + a, "title=" + a,
                "contentLoading=begin", "contentLoading=end", "state=loading", "state=done")));
        assertEquals("done", l.base.getViewportState("main"));

        // The server thread accepts one connection but holds the reply until the latch opens, so
        // the load stays in the loading state.
        final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final CountDownLatch answer = new CountDownLatch(1);
        new Thread() {
            public void run() {
                try (Socket s = ss.accept()) {
                    answer.await();
                    s.getOutputStream().write(
                        "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\n\r\nlate\n".getBytes());
                } catch (Exception e) {
                }
            }
        }.start();
        int n = l.ends();
        l.base.renderContent("http://127.0.0.1:" + ss.getLocalPort() + "/slow.txt", null, "main");
        long until = System.currentTimeMillis() + 10000;
        // Waits up to 10 s for the viewport to report "loading" before stopping it.
        while (!"loading".equals(l.base.getViewportState("main")) && System.currentTimeMillis() < until)
            Thread.sleep(20);
        // The events are cleared so the checks below see only what happened from the stop onward.
        l.events.clear();
        l.base.stopLoading("main");
        // The server is released only after the stop, so its reply comes too late to start the
        // content.
        answer.countDown();
        l.waitEnds(n + 1);
        ss.close();
        assertEquals("stopped", l.base.getViewportState("main"));
        assertTrue(l.events.contains("contentLoading=stop"));
        assertFalse(l.events.contains("contentLoading=begin"));
        // The stopped load leaves the earlier page a as the current location.
        assertEquals(a, l.view().getPilot().getCurrentLocation());
    }

    @Test
    public void historyGoesBackAndForward() throws Exception {
        l = new Loading("awt");
        String a = txt("a.txt", "a\n"), b = txt("b.txt", "b\n");
        l.load(a);
        assertFalse(l.base.canGoBack("main"));
        l.load(b);
        assertTrue(l.base.canGoBack("main"));
        assertFalse(l.base.canGoForward("main"));
        int n = l.ends();
        // goBack loads again, so it must be followed by one more end; goForward then needs a
        // second one.
        l.base.goBack("main");
        l.waitEnds(n + 1);
        assertEquals(a, l.view().getPilot().getCurrentLocation());
        assertTrue(l.base.canGoForward("main"));
        l.base.goForward("main");
        l.waitEnds(n + 2);
        assertEquals(b, l.view().getPilot().getCurrentLocation());
        assertFalse(l.base.canGoForward("main"));
    }

    /** The nested frame at index i of frame j, once it shows a page. */
    private Viewport frame(int j, int i) throws InterruptedException {
        // Looks up child i of child j of "main" and retries for up to 10 s until that frame's
        // pilot has a location.
        for (int k = 0; k < 200; k++) {
            Viewport v = l.view().getChildByIndex(j);
            v = v == null ? null : v.getChildByIndex(i);
            if (v != null && v.getPilot() != null && v.getPilot().getCurrentLocation() != null) return v;
            Thread.sleep(50);
        }
        fail("no frame " + j + "." + i);
        return null;
    }

    @Test
    public void historyOfNestedFrames() throws Exception {
        l = new Loading("awt");
        String a = txt("a.html", "a"), c = txt("c.html", "c");
        // top.html splits into two columns, and each shows sub.html, which splits into two rows of
        // a.html; frames (0,0) and (1,0) hold the same page at the same index.
        txt("sub.html", "<frameset rows='50%,50%'><frame src=a.html><frame src=a.html></frameset>");
        l.load(txt("top.html", "<frameset cols='50%,50%'><frame src=sub.html><frame src=sub.html></frameset>"));
        Viewport v = frame(1, 0);
        frame(0, 0);
        // frames at the same index in two frames showing the same page keep apart in history
        l.base.renderContent(c, null, v.getId());
        for (int k = 0; k < 200 && !c.equals(v.getPilot().getCurrentLocation()); k++) Thread.sleep(50);
        l.base.goBack("main");
        for (int k = 0; k < 200 && !a.equals(v.getPilot().getCurrentLocation()); k++) Thread.sleep(50);
        assertEquals(a, v.getPilot().getCurrentLocation());
        assertEquals(a, frame(0, 0).getPilot().getCurrentLocation());
        // clearing a frame's history forgets its current location too
        HistoryManager h = l.base.getHistoryManager();
        assertNotNull(h.getCurrentLocation(v.getId()));
        h.clearHistoryForViewport(v);
        assertNull(h.getCurrentLocation(v.getId()));
        // an entry disposes all of its frames
        PseudoViewport pv = new PseudoViewport("t", a), one = new PseudoViewport("1", a), two = new PseudoViewport("2", a);
        pv.addChild(one);
        pv.addChild(two);
        pv.dispose();
        assertNull(two.url);
    }

    private static int memoryChecks() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("Memory Check")) n++;
        return n;
    }

    @Test
    public void memoryCheckStopsOnDispose() throws Exception {
        int before = memoryChecks();
        // The property is set only while the StormBase is built and is cleared in finally, so
        // other tests never see it.
        System.setProperty("ice.browser.memoryCheck.period", "20");
        try {
            new StormBase().dispose();
        } finally {
            System.clearProperty("ice.browser.memoryCheck.period");
        }
        // Waits up to 2 s for the Memory Check thread count to fall back to its earlier value.
        for (int k = 0; k < 100 && memoryChecks() > before; k++) Thread.sleep(20);
        assertEquals(before, memoryChecks());
    }

    @Test
    public void disabledTypeGoesToNotSupported() throws Exception {
        l = new Loading("awt");
        String a = txt("a.txt", "a\n");
        assertTrue(l.base.isMimeTypeEnabled("text/plain"));
        l.base.setMimeTypeEnabled("text/plain", false);
        assertFalse(l.base.isMimeTypeEnabled("text/plain"));
        assertEquals(ice.pilots.notsupported.ThePilot.class, l.load(a).getClass());
        l.base.setMimeTypeEnabled("text/plain", true);
        assertEquals(ice.pilots.text.ThePilot.class, l.load(a).getClass());
    }

    /** A StormBase made with a storm file in its working directory. */
    private StormBase baseWithStormFile(String storm) throws Exception {
        // Writes a file named storm into dir and points user.dir at dir only while the StormBase
        // is built; the old value comes back even if construction throws.
        txt("storm", storm);
        String old = System.getProperty("user.dir");
        System.setProperty("user.dir", dir.getPath());
        try {
            return new StormBase();
        } finally {
            System.setProperty("user.dir", old);
        }
    }

    @Test
    public void stormFileRegistersPilotFromItsJar() throws Exception {
        File src = new File(dir, "JarPilot.java");
        Files.write(src.toPath(), ("public class JarPilot extends ice.storm.Pilot {"
            + " public java.awt.Component createComponent() { return new java.awt.Label(); } }").getBytes());
        // The compiler's classpath is wherever Pilot was loaded from, so JarPilot can extend it.
        String cp = new File(Pilot.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
            "-cp", cp, "-d", dir.getPath(), src.getPath()));
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(dir, "pilot.jar")))) {
            jar.putNextEntry(new JarEntry("JarPilot.class"));
            jar.write(Files.readAllBytes(new File(dir, "JarPilot.class").toPath()));
        }
        // The loose class file is deleted, so JarPilot can be found only inside pilot.jar.
        new File(dir, "JarPilot.class").delete();
        // The storm file has a pilot: section whose lines run on with a trailing backslash, and an
        // application/x-jartest: section that maps the .jartest extension to that type.
        l = new Loading(baseWithStormFile("pilot:\nname=Jar \\\nclassname=JarPilot \\\n"
            + "urls=pilot.jar \\\ncontent_types=application/x-jartest\n"
            + "application/x-jartest:\nfile_extensions=.jartest\n"), "awt");
        Pilot p = l.load(txt("x.jartest", "x"));
        assertEquals("JarPilot", p.getClass().getName());
        // The pilot class comes from a URLClassLoader built over the jar named in urls.
        assertTrue(p.getClass().getClassLoader() instanceof java.net.URLClassLoader);
        // the default registration is still there, with its fallback last
        assertEquals(ice.pilots.text.ThePilot.class, l.load(txt("a.txt", "a")).getClass());
        assertEquals(ice.pilots.notsupported.ThePilot.class, l.load(txt("a.xyz", "a")).getClass());
    }

    @Test
    public void scripterFromStormFileIsFoundByAlias() throws Exception {
        l = new Loading(baseWithStormFile("scripter:\nname=Test \\\n"
            + "classname=ice.storm.TestScripter \\\naliases=TestScript,ts\n"), "awt");
        TestScripter s = (TestScripter) l.base.getScripter("TestScript");
        assertNotNull(s);
        assertSame(l.base, s.base);
        assertSame(s, l.base.getScripter("ts"));
        // The code location prefix "testscript" matches the alias TestScript regardless of case;
        // "javascript" matches no registered scripter.
        assertSame(s, l.base.getScripterForCodeLocation("testscript:go()"));
        assertNull(l.base.getScripterForCodeLocation("javascript:go()"));
        // Rendering a "ts:" location hands the scripter the code after the prefix and the "main"
        // viewport.
        l.base.renderContent("ts:run(1)", null, "main");
        assertEquals("run(1)", s.lastCode);
        assertSame(l.view(), s.lastView);
    }
}
