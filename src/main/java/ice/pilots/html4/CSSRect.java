package ice.pilots.html4;

/**
 * The css clip rectangle of a box, in the box's own coordinates.
 */
class CSSRect {
    int left, top, right, bottom;

    /**
     * An empty rectangle: all four edges stay zero until they are set.
     */
    CSSRect() {
    }

    CSSRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
