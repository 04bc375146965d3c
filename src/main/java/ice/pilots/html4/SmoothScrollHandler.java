/*
 * Animates scrolling as a series of small steps run on the event thread. Each request becomes a
 * PageData task that snapshots the scroll position and view size when it is created. Each run
 * moves the view one step and schedules the same task again until its end condition is reached. A
 * task does nothing once the pilot's pageId differs from the one it captured, so an animation
 * stops when the page changes. Both scrollRequest overloads return true at once, before any
 * scrolling happens.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.KeyEvent;

class SmoothScrollHandler extends ScrollHandler {

  /**
   * Delay passed to runOnEventThreadLater between key-driven steps.
   */
  final int stepDelay = 15;
  ThePilot pilot = null;


  SmoothScrollHandler(ThePilot pilot){
    super(pilot);
    this.pilot = pilot;
  }

  private void runLater(final PageData pageData, long howLong){
    pilot.getCSSLayout().doc.pilot.runOnEventThreadLater(pageData, howLong);
  }

  public boolean scrollRequest(int how){
    PageData pageData = new PageData();
    pageData.howToScroll = how;
    // Queued with zero delay rather than run directly, so each step runs on the event thread.
    runLater(pageData, 0);
    return true;
  }

  public boolean scrollRequest(int x, int y){
    PageData pageData = new PageData();
    pageData.scrollToGivenPos = true;
    pageData.requestX = x;
    pageData.requestY = y;
    runLater(pageData, 0);
    return true;
  }

  void doScrollRequest(PageData pageData){
    DocumentGui d = pilot.getCSSLayout().documentGui;
    if(pageData.scrollToGivenPos){
      // Steps until the requested point lies inside the viewport. Each step moves the request one
      // unit toward the snapshot position (down when they are equal) and scrolls to it, repeating
      // with delay 2.
      if(!isVisible(pageData.requestX, pageData.requestY)){
        if(pageData.requestX < pageData.x)
          pageData.requestX ++;
        else pageData.requestX --;

        if(pageData.requestY < pageData.y)
          pageData.requestY ++;
        else pageData.requestY --;

        d.setScrollPosition(pageData.requestX, pageData.requestY);
        runLater(pageData, 2);
      }
    }
    else{
      switch(pageData.howToScroll){
        case KeyEvent.VK_HOME:
          // Moves x and y each down by one per step until both reach 0.
          if(pageData.x <= 0 && pageData.y <= 0) break;
          if(pageData.x > 0) pageData.x --;
          if(pageData.y > 0) pageData.y --;
          d.setScrollPosition(pageData.x, pageData.y);
          runLater(pageData, 10);
          break;
        case KeyEvent.VK_DOWN:
          // The offset from the snapshot position grows by one per step; shift runs from 0 to 49,
          // so the view ends 49 below where it started after 50 steps.
          d.setScrollPosition(pageData.x, pageData.y + pageData.shift);
          pageData.shift ++;
          if(pageData.shift < 50) runLater(pageData, stepDelay);
          break;
        case KeyEvent.VK_UP:
          d.setScrollPosition(pageData.x, pageData.y - pageData.shift);
          pageData.shift ++;
          if(pageData.shift < 50) runLater(pageData, stepDelay);
          break;
        case KeyEvent.VK_PAGE_UP:
          d.setScrollPosition(pageData.x, pageData.y - pageData.shift);
          pageData.shift ++;
          // The same pattern as the arrow keys, but the limit is the view height captured at the
          // start, so the final offset is height - 1.
          if(pageData.shift < pageData.height) runLater(pageData, stepDelay);
          break;
        case KeyEvent.VK_PAGE_DOWN:
          d.setScrollPosition(pageData.x, pageData.y + pageData.shift);
          pageData.shift ++;
          if(pageData.shift < pageData.height) runLater(pageData, stepDelay);
          break;
        case KeyEvent.VK_RIGHT:
          d.setScrollPosition(pageData.x + pageData.shift, pageData.y);
          pageData.shift ++;
          if(pageData.shift < 50) runLater(pageData, stepDelay);
          break;
        case KeyEvent.VK_LEFT:
          d.setScrollPosition(pageData.x - pageData.shift, pageData.y);
          pageData.shift ++;
          if(pageData.shift < 50) runLater(pageData, stepDelay);
          break;

      }
    }
  }

  private boolean isVisible(int x, int y){
    DocumentGui d = pilot.getCSSLayout().documentGui;
    Point p = new Point();
    d.getScrollPosition(p);
    Dimension dim = new Dimension();
    d.getViewDimension(dim);
    // Both bounds are inclusive, so a point on the right or bottom edge counts as visible.
    if(x >= p.x && x <= p.x + dim.width
        && y >= p.y && y <= p.y + dim.height) return true;
    return false;

  }

  private class PageData implements Runnable{
    /**
     * Page id when the request was made; run compares it with the current one.
     */
    final int pageId;
    int x, y, width, height;
    boolean scrollToGivenPos;
    int requestX, requestY;
    int howToScroll;
    int shift;

    PageData(){
      pageId = pilot.getCSSLayout().doc.pilot.pageId;
      DocumentGui d = pilot.getCSSLayout().documentGui;
      Point p = new Point();
      d.getScrollPosition(p);
      x = p.x;
      y = p.y;
      Dimension dim = new Dimension();
      d.getViewDimension(dim);
      width = dim.width;
      height = dim.height;
    }

    public void run(){
      // Skips the step, and with it every later step, once a different page is loaded.
      if(pageId == pilot.getCSSLayout().doc.pilot.pageId){
        doScrollRequest(this);
      }

    }

  }




}
