package ice.pilots.html4;

import ice.storm.Pilot;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;

/**
 * Child viewport of the page for an iframe, object, applet or embed. Its pilot's component is
 * put in a holder that the toolkit factory makes, which is placed over the element's ObjectBox.
 */
public class EmbeddedObject extends Viewport implements ObjectPainter {
    private ThePilot ownerPilot;
    private ComponentFactory factory;
    private ObjectBox box;
    private int defWidth = 300, defHeight = 150;
    /**
     * -1 until the layout sets a size.
     */
    private int width = -1, height = -1;
    private Color fg, bg;
    private boolean disposed;

    public EmbeddedObject(DElement e, ThePilot pilot, String name, ComponentFactory f) {
        super(name);
        ownerPilot = pilot;
        factory = f;
        // Registered as a child viewport of the page's pilot.
        pilot.addViewportChild(this);
    }

    void setDefaultSize(int w, int h) {
        defWidth = w;
        defHeight = h;
    }

    /**
     * The first pilot's component gets a holder from the factory; later pilots are added to that
     * holder by the viewport itself.
     */
    protected void setPilot(Pilot p) {
        // After dispose no new pilot is taken.
        if (disposed)
            return;
        super.setPilot(p);
        // Only one holder is made; size and colours set before it existed are applied to it now.
        if (container == null && pilotComponent != null && factory != null) {
            Container c = factory.createEmbeddedContainer(this, pilotComponent);
            setContainer(c);
            if (width >= 0)
                c.setSize(width, height);
            if (fg != null)
                c.setForeground(fg);
            if (bg != null)
                c.setBackground(bg);
        }
    }

    public int getPrefWidth() {
        return defWidth;
    }

    public int getPrefHeight() {
        return defHeight;
    }

    public void setPainterSize(int w, int h) {
        width = w;
        height = h;
        Container c = container;
        // Resized only when the size differs.
        if (c != null && (c.getWidth() != w || c.getHeight() != h))
            c.setSize(w, h);
    }

    /** Takes the holder off the page and closes the viewport. */
    public void dispose() {
        // Dispose may be called more than once; later calls do nothing.
        if (disposed)
            return;
        disposed = true;
        Container c = container;
        if (c != null && c.getParent() != null)
            c.getParent().remove(c);
        box = null;
        super.dispose();
    }

    public void setBox(ObjectBox b) {
        box = b;
    }

    public ObjectBox getBox() {
        return box;
    }

    public void setForeground(Color c) {
        fg = c;
        if (container != null)
            container.setForeground(c);
    }

    public void setBackground(Color c) {
        bg = c;
        if (container != null)
            container.setBackground(c);
    }

    /** The holder paints the content; until there is one an empty frame is outlined. */
    public void draw(Graphics g) {
        Component pc = pilotComponent;
        if (pc != null && pc.isShowing())
            return;
        g.setColor(Color.lightGray);
        // Clamped so an unset size of -1 or 0 draws a single pixel; a width of 100 gives x from 0
        // to 99.
        g.drawRect(0, 0, Math.max(width, 1) - 1, Math.max(height, 1) - 1);
    }

    /** A new src of an iframe loads the new document into this viewport. */
    public void onElementAttrChange(DElement e, DAttr a) {
        // Only iframes reload, never after dispose, and only when the pilot has an object pool.
        if (!disposed && a != null && a.getNameId() == 102 && e instanceof DIFrameElement
            && ownerPilot.objectPool != null)
            ownerPilot.objectPool.loadIFrame((DIFrameElement) e, this);
    }
}
