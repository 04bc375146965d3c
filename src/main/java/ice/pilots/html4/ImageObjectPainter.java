package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Draws an img, an input of type image or an object of an image type, scaled to its box. The
 * box is laid out again once the image's own size is known.
 */
class ImageObjectPainter implements ObjectPainter, ImageObserver {
    private Image image;
    private ObjectBox box;
    private int width, height;
    private boolean sized, failed, disposed;

    ImageObjectPainter(Image image) {
        this.image = image;
        // Passing this as observer means a size that is not known yet arrives later through
        // imageUpdate.
        sized = image.getWidth(this) >= 0 && image.getHeight(this) >= 0;
    }

    /** -1 while the image size is not known yet. */
    public int getPrefWidth() {
        // A failed image reports -1, the same as a size that is not known yet.
        return failed ? -1 : image.getWidth(this);
    }

    public int getPrefHeight() {
        return failed ? -1 : image.getHeight(this);
    }

    public void setPainterSize(int w, int h) {
        width = w;
        height = h;
    }

    public void dispose() {
        disposed = true;
        box = null;
    }

    public void setBox(ObjectBox b) {
        box = b;
    }

    public ObjectBox getBox() {
        return box;
    }

    public void setForeground(Color c) {
    }

    public void setBackground(Color c) {
    }

    /** A broken image leaves an outlined frame. */
    public void draw(Graphics g) {
        // Nothing is drawn until setPainterSize has given a positive size.
        if (width <= 0 || height <= 0)
            return;
        if (failed) {
            g.setColor(Color.gray);
            // The -1 keeps the frame inside the width by height area.
            g.drawRect(0, 0, width - 1, height - 1);
        } else {
            g.drawImage(image, 0, 0, width, height, this);
        }
    }

    public void onElementAttrChange(DElement e, DAttr a) {
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        // false stops further updates to a disposed painter.
        if (disposed)
            return false;
        ObjectBox b = box;
        if ((flags & (ERROR | ABORT)) != 0) {
            failed = true;
            if (b != null)
                b.reqRepaint();
            // After an error or abort no more updates are wanted.
            return false;
        }
        // Only the first time both sizes are known does the box get laid out again.
        if (!sized && (flags & (WIDTH | HEIGHT)) != 0 && img.getWidth(null) >= 0
            && img.getHeight(null) >= 0) {
            sized = true;
            if (b != null) {
                b.invalidate();
                b.reqReflow();
            }
        }
        // Repaint when new pixels arrive; animation frames repaint only when the layout allows
        // image animation.
        if (b != null && ((flags & (SOMEBITS | ALLBITS)) != 0
                || ((flags & FRAMEBITS) != 0 && b.cssLayout != null && b.cssLayout.doImageAnimation)))
            b.reqRepaint();
        // Keep receiving updates until the whole image has arrived.
        return (flags & ALLBITS) == 0;
    }
}
