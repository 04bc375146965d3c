/*
 * Test helper that shares one StormBase and Frame setup across the pilot tests. Its property
 * listener records every change on "main" and counts load ends. load reads that count, starts a
 * render, and blocks until the count grows by one, so callers get the pilot only after the load is
 * over. file writes test content and hands back a file: URL.
 */
package ice.storm;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertTrue;

/** A StormBase in a real Frame whose viewport "main" is watched; loads wait for their end. */
public class Loading implements PropertyChangeListener {
    public final Frame frame = new Frame();
    public final StormBase base;
    /**
     * Each event is stored as "name=value"; the list is synchronized because events arrive on
     * other threads while tests read it.
     */
    public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Counts state changes to any value other than "loading", such as done or stopped; guarded by
     * this object's monitor.
     */
    private int ends;

    public Loading(String toolkit) {
        this(new StormBase(), toolkit);
    }

    public Loading(StormBase base, String toolkit) {
        this.base = base;
        base.setComponentToolkitName(toolkit);
        // The frame is given its 400x300 size before the base lays content into it and before it
        // is shown.
        frame.setSize(400, 300);
        base.setContainer(frame, "main");
        base.addPropertyChangeListener(this, "main");
        frame.setVisible(true);
    }

    public synchronized void propertyChange(PropertyChangeEvent e) {
        events.add(e.getPropertyName() + "=" + e.getNewValue());
        if (e.getPropertyName().equals("state") && !"loading".equals(e.getNewValue())) {
            ends++;
            notifyAll();
        }
    }

    public synchronized int ends() {
        return ends;
    }

    /**
     * Waits in 100 ms slices, woken early by notifyAll, for at most 15 s, then fails if fewer than
     * n ends have been seen.
     */
    public synchronized void waitEnds(int n) throws InterruptedException {
        long until = System.currentTimeMillis() + 15000;
        while (ends < n && System.currentTimeMillis() < until) {
            wait(100);
        }
        assertTrue("load did not end", ends >= n);
    }

    public Pilot load(String url) throws InterruptedException {
        // The count is read before rendering, so an end that arrives very fast is still counted.
        int n = ends();
        base.renderContent(url, null, "main");
        waitEnds(n + 1);
        return view().getPilot();
    }

    public Viewport view() {
        return base.findViewportByName("main");
    }

    public void close() {
        base.dispose();
        frame.dispose();
    }

    /** Writes a file into dir and gives its file: URL. */
    public static String file(File dir, String name, byte[] data) throws Exception {
        File f = new File(dir, name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
        return f.toURI().toURL().toString();
    }
}
