package ice.pilots.html4.awt;

/**
 * Carries one autoscroll's pointer position and step so the view can run it later and drop it if
 * stale.
 */
class ScrollTimer implements Runnable {

    private final DocView view;
    final int y;
    final int x;
    final int delta;
    
    ScrollTimer(DocView view, int x, int y, int delta) {
        this.view = view;
        this.y = y;
        this.delta = delta;
        this.x = x;
    }

    public void run() {
        if (view != null) view.onScrollTimer(this);
    }
    
}
