package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;

/**
 * Draws the content of a replaced or embedded element (image, form control, applet, frame,
 * scroller) inside the ObjectBox that layout gives it.
 */
public interface ObjectPainter {
    /** Preferred width; a negative value leaves the width to the box. */
    int getPrefWidth();
    /**
     * A negative value leaves the height to the box.
     */
    int getPrefHeight();
    /** The size layout gave the box. */
    void setPainterSize(int w, int h);
    void dispose();
    void setBox(ObjectBox b);
    /**
     * The box allowed to size this painter; ObjectBox calls setPainterSize only when it is that
     * box or none is set.
     */
    ObjectBox getBox();
    void setForeground(Color c);
    void setBackground(Color c);
    /** Paints at the box origin. */
    void draw(Graphics g);
    void onElementAttrChange(DElement e, DAttr a);
}
