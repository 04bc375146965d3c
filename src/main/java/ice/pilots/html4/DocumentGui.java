/*
 * Methods the HTML document code calls on its display surface: scroll position and scrollability,
 * view and document sizes, visibility of points, automatic repaint, image creation, cursor,
 * reflow, repaint and clear requests, and bracketing of automatic layout with begin and end calls.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;

public interface DocumentGui {

  public void    setScrollPosition (int x, int y);
  public Point   getScrollPosition (Point px);
  public boolean canScroll (int x, int y);
  public Dimension   getViewDimension       (Dimension dim);
  public Dimension   getDocumentDimension   (Dimension dim);
  public boolean   isVisibleOnScreen   (int x, int y);

  public void setAutoRepaint (boolean doAuto);
  public boolean doesAutoRepaint ();

  public Image   createImage        (int px, int py);
  public void    setCursor          (int id);

  public void    validateComponents ();
  public void    reqReflow         ();
  public void    reqRepaint        ();
  public void    reqRepaint        (int x, int y, int width, int height);
  public void    reqClear          ();

  public void      beginAutoLayout ();
  public void      endAutoLayout   ();
}
