package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.StringTokenizer;

import org.w3c.dom.Node;

/**
 * Leaf box of replaced and embedded content (images, form controls, applets, frames, marquees,
 * scrollers). It takes the css of the element's box, its parent, and sizes itself from the css
 * width and height or else from the painter's preferred size; the box of a ScrollBox fills it.
 */
public class ObjectBox extends CSSBox {
    private ObjectPainter painter;
    /**
     * -2 means the painter has not been asked yet. calcSize asks again whenever either side is not
     * positive.
     */
    private int prefW = -2, prefH;
    private boolean laidOut;
    /**
     * The area element of the image map that has focus, outlined by paint; null when none has.
     */
    private DNode focusedArea;

    ObjectBox(ObjectPainter op, CSSLayout cl) {
        super(cl);
        painter = op;
    }

    public ObjectPainter getObjectPainter() {
        return painter;
    }

    void dispose() {
        // Clearing laidOut makes the next calcSize call setPainterSize even if the size is
        // unchanged.
        laidOut = false;
        focusedArea = null;
        super.dispose();
    }

    void setParentBox(CSSBox p) {
        super.setParentBox(p);
        // The box holds the parent's CSSAttribs object itself, so style changes on the parent
        // apply here too.
        if (p != null)
            css = p.css;
    }

    /**
     * The box has no element of its own; its node is its parent's.
     */
    DNode getDomNode() {
        return parentBox != null ? parentBox.getDomNode() : null;
    }

    /** Leaf: neither inline (0) nor block (1) nor float (2). */
    int getType() {
        return 3;
    }

    /** The ScrollBox whose content this box shows, or null. */
    public ScrollBox getScrollBox() {
        // Only the box that the ScrollBox shows counts, not other boxes inside it.
        if (parentBox instanceof ScrollBox && ((ScrollBox) parentBox).getObjectBox() == this)
            return (ScrollBox) parentBox;
        return null;
    }

    /** The nearest scroll box that holds this box, not counting the one it shows. */
    public ScrollBox getAncestorScrollBox() {
        ScrollBox own = getScrollBox();
        // The scroll box this box shows is skipped; the search starts above it.
        if (own != null)
            return own.getAncestorScrollBox();
        for (CSSBox b = parentBox; b != null; b = b.parentBox)
            if (b instanceof ScrollBox)
                return (ScrollBox) b;
        return null;
    }

    /** True once laid out while the box and all its ancestors are visible. */
    public boolean checkIfVisible() {
        // Before the first calcSize the box never counts as visible.
        if (!laidOut)
            return false;
        for (CSSBox b = parentBox; b != null; b = b.parentBox)
            if (b.css != null && !b.isVisible())
                return false;
        return true;
    }

    /** The box of a scroller gives the document position of its ScrollBox's content. */
    public void findAbsolutePosition(Point pt) {
        ScrollBox sb = getScrollBox();
        if (sb != null) {
            sb.findAbsolutePosition(pt);
            // The content starts inside the scroll box's border and padding.
            pt.x += sb.css.border_left_width + sb.css.padding_left;
            pt.y += sb.css.border_top_width + sb.css.padding_top;
        } else
            super.findAbsolutePosition(pt);
    }

    /** Forgets the painter's preferred size (an empty one is asked for again anyway). */
    public void invalidate() {
        prefW = -2;
    }

    public void reqReflow() {
        if (cssLayout != null && cssLayout.documentGui != null)
            cssLayout.documentGui.reqReflow();
    }

    /** Content width of the block the box sits in. */
    private int containerWidth() {
        // The nearest block ancestor with a width gives its content width. Without one, the
        // layout's width is used, or 0 with no layout.
        for (CSSBox b = parentBox; b != null; b = b.parentBox)
            if (b.getType() == 1 && b.width > 0)
                return b.width - BlockBox.hExtra(b.css, b.width);
        return cssLayout != null ? cssLayout.getWidth() : 0;
    }

    /**
     * Sizes the box: css width and height (width in percent of the container), else the
     * painter's preferred size, keeping the aspect when only one side is given (a marquee
     * without a size takes the line's width and a text line's height). The box of a
     * ScrollBox takes the scroll box's width and, with an auto height, its content's height.
     */
    void calcSize() {
        if (prefW <= 0 || prefH <= 0) {
            prefW = painter.getPrefWidth();
            prefH = painter.getPrefHeight();
        }
        int w = -1, h = -1;
        if (css != null) {
            if (css.width != CSSAttribs.AUTO && css.width >= 0)
                w = (css.percentage_flag & CSSAttribs.P_WIDTH) != 0 ? containerWidth() * css.width / 100 : css.width;
            if (css.height != CSSAttribs.AUTO && css.height >= 0 && (css.percentage_flag & CSSAttribs.P_HEIGHT) == 0)
                h = css.height;
        }
        ScrollBox sb = getScrollBox();
        if (sb != null) {
            if (w < 0)
                w = containerWidth();
            if (h < 0) {
                // The scrollable content is laid out at width w to measure its height.
                sb.layoutScrollable(w, 0);
                h = sb.getScrollableHeight();
            }
        } else {
            // The other side follows the preferred aspect, e.g. h=100 with a preferred 200x50
            // gives w=400.
            if (w < 0 && h >= 0 && prefW > 0 && prefH > 0)
                w = h * prefW / prefH;
            else if (h < 0 && w >= 0 && prefW > 0 && prefH > 0)
                h = w * prefH / prefW;
            if (w < 0)
                w = prefW >= 0 ? prefW : painter instanceof MarqueeObjectPainter ? containerWidth() : 0;
            if (h < 0)
                h = prefH >= 0 ? prefH : painter instanceof MarqueeObjectPainter && css != null
                    ? css.getFontMetrics().getHeight() + 2 : 0;
        }
        ObjectBox owner = painter.getBox();
        // Only the painter's current box, or none, resizes the painter, so another ObjectBox
        // sharing the painter cannot override it.
        if ((w != width || h != height || !laidOut) && (owner == this || owner == null))
            painter.setPainterSize(w, h);
        width = w;
        height = h;
        laidOut = true;
    }

    int calcBreaks() {
        calcSize();
        // A leaf never breaks across lines.
        totalWidth = width;
        numBreaks = 0;
        return 0;
    }

    void calcMinMaxWidths() {
        calcSize();
        // Its size is fixed, so minimum and maximum are the same.
        minWidth = maxWidth = width;
    }

    void layout(int w, int h, FloatManager fm) {
        calcSize();
    }

    void paint(Graphics g) {
        if (width <= 0 || height <= 0)
            return;
        // The sub-context clips painting to the box. It is disposed in finally even if the painter
        // throws.
        Graphics g2 = g.create(0, 0, width, height);
        try {
            if (cssLayout != null)
                cssLayout.paintCallback(g2, painter);
            DNode area = focusedArea;
            if (area instanceof DElement) {
                g2.setColor(css != null && css.color != null ? css.color : Color.black);
                Object shape = areaShape((DElement) area);
                if (shape instanceof Polygon)
                    g2.drawPolygon((Polygon) shape);
                else if (shape instanceof Rectangle) {
                    Rectangle r = (Rectangle) shape;
                    // The -1 is needed because drawRect covers width+1 by height+1 pixels.
                    g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
                }
            }
        } finally {
            g2.dispose();
        }
    }

    /** Outlines the focused area of an image map (21 focus, 22 blur). */
    void onBoxFocusChange(DNode area, int type) {
        // Any type other than FOCUS clears the outline.
        focusedArea = type == DOMEvent.FOCUS ? area : null;
        reqRepaint();
    }

    /** The area of the element's client-side image map under (x,y), or the element's node. */
    DNode getDomNode(int x, int y) {
        DNode node = getDomNode();
        if (!(node instanceof DElement))
            return node;
        DElement e = (DElement) node;
        // Attribute 112 is "usemap". Its first character (the "#") is dropped, so at least two
        // characters are needed.
        String usemap = e.getAttribute(112);
        if (usemap == null || usemap.length() < 2)
            return node;
        Node map = e.doc.getMaps().namedItem(usemap.substring(1));
        if (!(map instanceof DMapElement))
            return node;
        DMapElement m = (DMapElement) map;
        // Areas are tried in document order, and the first that contains the point wins.
        for (int i = 0; i < m.getAreas().getLength(); i++) {
            DElement area = (DElement) m.getAreas().item(i);
            Object shape = areaShape(area);
            if (shape instanceof Polygon ? ((Polygon) shape).contains(x, y)
                : shape instanceof Rectangle && ((Rectangle) shape).contains(x, y))
                return area;
            if (shape instanceof int[]) {
                int[] c = (int[]) shape;
                int dx = x - c[0], dy = y - c[1];
                // The point is inside when the squared distance is at most r², e.g. centre
                // (10,10), r=5: (13,14) gives 9+16=25, a hit.
                if (dx * dx + dy * dy <= c[2] * c[2])
                    return area;
            }
        }
        return node;
    }

    /**
     * The shape of an area: a Rectangle (rect, and default covering the box), a Polygon, or
     * {x,y,r} for a circle; null when the coords are bad.
     */
    private Object areaShape(DElement area) {
        String shape = area.getAttribute("shape");
        shape = shape == null ? "rect" : shape.trim().toLowerCase();
        // Prefixes are matched, so "def", "circ" and "poly" cover the full names too. Any other
        // shape is treated as a rectangle.
        if (shape.startsWith("def"))
            return new Rectangle(0, 0, width, height);
        String coords = area.getAttribute("coords");
        if (coords == null)
            return null;
        StringTokenizer st = new StringTokenizer(coords, ", \t\n\r");
        int[] c = new int[st.countTokens()];
        try {
            for (int i = 0; i < c.length; i++) {
                String t = st.nextToken();
                // Percent coordinates at even indexes scale by width and odd ones by height, e.g.
                // "50%" on width 200 gives 100. Fractions are truncated.
                c[i] = t.endsWith("%") ? (int) (Float.parseFloat(t.substring(0, t.length() - 1))
                    * (i % 2 == 0 ? width : height) / 100) : (int) Float.parseFloat(t);
            }
        } catch (NumberFormatException ex) {
            // One bad number disables the whole area.
            return null;
        }
        if (shape.startsWith("circ"))
            return c.length >= 3 ? new int[] {c[0], c[1], c[2]} : null;
        if (shape.startsWith("poly")) {
            Polygon p = new Polygon();
            // A trailing odd coordinate is ignored; fewer than three points gives no shape.
            for (int i = 0; i + 1 < c.length; i += 2)
                p.addPoint(c[i], c[i + 1]);
            return p.npoints >= 3 ? p : null;
        }
        // Corners may come in either order, e.g. "30,40,10,20" gives x=10, y=20, 20 by 20.
        // Coordinates past the fourth are ignored.
        return c.length >= 4 ? new Rectangle(Math.min(c[0], c[2]), Math.min(c[1], c[3]),
            Math.abs(c[2] - c[0]), Math.abs(c[3] - c[1])) : null;
    }
}
