/*
 * Answers DOM view queries (positions, bounding boxes, offset parents, view and scroll sizes) by
 * mapping each node to its layout box through CSSLayout and asking the document GUI. It also
 * applies style changes directly to those boxes. changeStyle records whether a display change
 * happened, and do_validateComponents acts on that flag, so it must follow changeStyle to have any
 * effect. Focus, blur and select calls go to the pilot's component factory, and click calls become
 * DOM click events, guarded against re-entrant clicks on the same node. dispose clears the
 * document and layout references.
 */
package ice.pilots.html4;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

public class TheView implements AbstractView
{
  private DDocument doc;
  private CSSLayout cssLayout;
  private final Hashtable cache = new Hashtable ();
  private int mutation = 0;
  /**
   * Set by changeStyle when a declaration with id 97 is applied, and read by
   * do_validateComponents.
   */
  private boolean validateComponents = false;

  TheView (DDocument doc, CSSLayout cssLayout)
  {
    this.doc = doc;
    this.cssLayout = cssLayout;
  }

  void
  clear ()
  {
    cache.clear ();
  }

  void
  dispose ()
  {
    clear ();
    doc = null;
    cssLayout = null;
  }


  public DocumentView getDocument()
  {
    return doc;
  }

  int getDocumentWidth ()
  {
    return cssLayout.getWidth ();
  }

  int getDocumentHeight ()
  {
    return cssLayout.getHeight ();
  }

  int getViewWidth ()
  {
    Dimension d = new Dimension ();

    cssLayout.documentGui.getViewDimension (d);

    return d.width;
  }

  int getViewHeight ()
  {
    Dimension d = new Dimension ();

    cssLayout.documentGui.getViewDimension (d);

    return d.height;
  }

  /**
   * rect is left unchanged when the node has no layout box.
   */
  public void findBoundingBox (DNode dn, Rectangle rect)
  {
    CSSBox cb = getCSSBox (dn);

    if (cb != null)
      cb.findBoundingBox (rect);
  }

  /**
   * Walks up from the parent of the node's box and returns the first element whose tagId is 13, 79
   * or 81. Reaching a positioned box, a box without an element, or the top of the tree ends the
   * walk, and the body of the node's document is returned. The body is also returned when the node
   * has no box.
   */
  DElement getOffsetParent (DNode dn)
  {
    CSSBox cb = getCSSBox (dn);

    if (cb != null)
    {
      cb = cb.parentBox;

      while (cb != null && !cb.isPositioned ())
      {
        DElement e = cb.element;

        if (e == null)
          break;

        switch (e.tagId)
        {
          case 13:
          case 79:
          case 81:
            return e;
        }

        cb = cb.parentBox;
      }
    }

    return dn.doc.getDBody();
  }

  /**
   * Works like findBoundingBox, but a node without a box still gets a size: the view size for
   * tagId 13, otherwise 108 by 24. x and y stay as they were passed in.
   */
  void findBoundingBoxOrDefault (DNode dn, Rectangle rect)
  {
    CSSBox cb = getCSSBox (dn);

    if (cb != null)
      cb.findBoundingBox (rect);
    else
      if (dn.tagId == 13)
      {
        rect.width = getViewWidth ();
        rect.height = getViewHeight ();
      }
      else
      {
        rect.width = 108;
        rect.height = 24;
      }
  }

  /**
   * point is left unchanged when the node has no box.
   */
  public void findPosition (DNode dn, Point point)
  {
    CSSBox cb = getCSSBox (dn);

    if (cb != null)
      cb.findAbsolutePosition (point);
  }

  /**
   * Applies a linked list of declarations to the element's box and shifts the box when left or top
   * changes. Returns false when the element has no box, when any declaration has id 39, 46, 74 or
   * 102, or when an exception is thrown. A true result also requests a repaint, so a single such
   * declaration anywhere in the list suppresses the repaint for the whole list.
   */
  boolean changeStyle (DElement e, CSSDecl decl)
  {
    boolean moved = true;

    try
    {
      CSSBox cb = getCSSBox (e);

      if (cb == null)
        return false;

      CSSAttribs parent = null;

      if (cb.getParentBox () != null)
        parent = cb.getParentBox ().css;


      // The flag is reset here, once the box has been found, so it reflects only this call's
      // declarations.
      validateComponents = false;

      while (decl != null)
      {
        // Top and left are captured before CSSLookup.apply changes them, with AUTO counted as 0,
        // so the switch below can move the box by the difference.
        int top = cb.css.top;

        if (top == CSSAttribs.AUTO)
          top = 0;

        int left = cb.css.left;

        if (left == CSSAttribs.AUTO)
          left = 0;

        // Some display declarations are skipped depending on the current display flag
        if (decl.id == 97)
        {
          // Type 121 is skipped while the visible bit is clear, and type 120 is skipped while it
          // is set, leaving the box unchanged in both cases.
          boolean displayFlag = (cb.css.misc & CSSAttribs.M_VISIBLE) != 0;
          if ((decl.type == 121) && (!displayFlag))
          {
            decl = decl.next;
            continue;
          }
          if ((decl.type == 120) && (displayFlag))
          {
            decl = decl.next;
            continue;
          }
        }

        /**
         * Apply the CSS dependent modifications to the style properties
         */
        CSSLookup.apply (cb.css, decl, cssLayout.getZoom (), parent);

        switch (decl.id)
        {
          case 52:
          {
            // Example: left was AUTO (taken as 0) and becomes 30, so diff is 30. A positioned box
            // then moves through changeTopAndLeft, and any other box has ox raised by 30.
            int diff = cb.css.left - left;

            if (cb.isPositioned ())
              ((PositionedBox) cb).changeTopAndLeft (diff, 0);
            else
              cb.ox += diff;
          }
          break;
          case 94:
          {
            int diff = cb.css.top - top;

            if (cb.isPositioned ())
              ((PositionedBox) cb).changeTopAndLeft (0, diff);
            else
              cb.oy += diff;
          }
          break;
          case 39:
          case 46:
          case 74:
          case 102:
            // These ids set moved to false, so no repaint is requested and the call returns false.
            moved = false;
            break;
          case 97:
            validateComponents = true;
            break;
        }

        decl = decl.next;
      }

      if (moved)
      {
        if (cssLayout.documentGui != null)
          cssLayout.documentGui.reqRepaint ();
      }
    }
    catch (Exception ignored)
    {
      // Any exception while applying the list is swallowed and reported as false. Declarations
      // applied before the exception stay applied.
      moved = false;
    }

    return moved;
  }

  /**
   * Validates GUI components only when the last changeStyle that found a box saw a declaration
   * with id 97.
   */
  void do_validateComponents ()
  {
    if (validateComponents)
      cssLayout.documentGui.validateComponents ();
  }

  final CSSBox getCSSBox (DNode dn)
  {
    return cssLayout.findCSSBox (dn);
  }

  Point getScrollPosition (Point point)
  {
    // The point is zeroed first, so a coordinate the GUI does not set reads as 0.
    point.y = 0;
    point.x = 0;
    cssLayout.documentGui.getScrollPosition (point);
    return point;
  }

  void processFocusCall (DNode dn)
  {
    // This focus call, and the blur and select calls below, do nothing when the pilot has no
    // component factory.
    ComponentFactory component = dn.doc.pilot.componentFactory;
    if (component != null)
      component.onNodeFocusCall (dn);
  }

  void processBlurCall (DNode dn)
  {
    ComponentFactory component = dn.doc.pilot.componentFactory;
    if (component != null)
      component.onNodeBlurCall (dn);
  }

  void processSelectCall (DNode dn)
  {
    ComponentFactory component = dn.doc.pilot.componentFactory;
    if (component != null)
      component.onNodeSelectCall (dn);
  }

  /**
   * Nodes whose click is being processed on the event thread, with the innermost last. A nested
   * click on a node already listed is dropped.
   */
  private final Vector clickTargets = new Vector (5);

  void processClickCall (DNode dn)
  {
    // Clicks queued from off the event thread bypass the clickTargets check, which applies only to
    // direct processing.
    DOMEvent e = new DOMUIEvent (DOMEvent.CLICK);
    e.target = dn;

    // off the event thread, put click calls on the
    // event queue
    if (! doc.pilot.isEventThread ())
      doc.pilot.processEventLater (e, 0L);
    else // otherwise, process directly
    {
      // watch out for recursions!
      if (!clickTargets.contains (dn))
      {
        clickTargets.addElement (dn);

        try
        {
          doc.processEvent (e);
        }
        finally
        {
          // The last entry removed here is dn, because nested calls add and remove entries in
          // stack order. Doing this in finally keeps the list correct when processEvent throws.
          clickTargets.removeElementAt (clickTargets.size () - 1);
        }
      }
    }
  }
}
