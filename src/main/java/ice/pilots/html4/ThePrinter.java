/*
 * Paginates an HTML document laid out by CSSLayout for printing, and paints one page slice at a
 * time. setPageSize must come first: it lays the document out for the printable area and walks the
 * box tree once. That walk collects candidate break positions (the tops and bottoms of blocks and
 * table rows) and forced breaks taken from page-break properties. layoutNextPage then moves the
 * startPageY/endPageY window forward using findPageBreak, and printPage paints only that window,
 * so a caller alternates the two until layoutNextPage returns false. Embedded components are
 * printed through AWT printAll.
 */
package ice.pilots.html4;

import ice.storm.StormPrinter;
import ice.util.Defs;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Vector;

class ThePrinter extends CSSLayout implements StormPrinter {

  /**
   * Printable area in layout pixels: the size given to setPageSize minus a 20-pixel margin.
   * setZoom adds the 20 back when it repeats the layout.
   */
  private int pageWidth;
  private int pageHeight;
  /**
   * Document y range of the current page. endPageY starts at 0, so the first layoutNextPage begins
   * at the top of the document.
   */
  private int startPageY = -1;
  private int endPageY = 0;
  /**
   * Set once endPageY reaches the document height. layoutNextPage then returns false until
   * setPageSize resets it.
   */
  private boolean done = false;
  /**
   * Offset at which printPage places the page inside the printer Graphics.
   */
  private int startx = 12;
  private int starty = 12;
  /**
   * Tops and bottoms of recorded blocks and table rows, as Integer y values, sorted ascending by
   * setPageSize. findPageBreak uses them only when forcedPageBreaks is empty.
   */
  private Vector naturalPageBreaks = new Vector();
  /**
   * Y values of break-before and break-after settings equal to 1. They stay in the order record_r
   * found them and are not sorted.
   */
  private Vector forcedPageBreaks = new Vector();

  ThePrinter(DDocument doc, CSSMatcher cssMatcher) {
    super(doc, cssMatcher);
    inPrintMode = true;
    this.doc = doc;

    // Background painting follows the boolean system property ice.pilots.html4.printBackgrounds.
    setPrintBack(Defs.sysPropertyBoolean("ice.pilots.html4.printBackgrounds"));

  }

  public void setPageSize(int w, int h) {

    // Pagination restarts from the top, because the layout below changes every y position.
    startPageY = -1;
    endPageY = 0;
    done = false;

    pageWidth = w - 20;
    pageHeight = h - 20;

    // Layout must finish before record_r runs, because record_r reads absolute box positions from
    // it.
    layout(pageWidth, pageHeight);

    // Create vector with natural page breaks in; breaks of an earlier layout are dropped
    naturalPageBreaks.removeAllElements();
    forcedPageBreaks.removeAllElements();
    record_r(topBox);

    // Sort the vector

    for (int i = naturalPageBreaks.size() - 1; i >= 0; i--) {
      // This is a bubble sort with early exit: each pass of the outer loop moves the largest
      // remaining value to slot i, and a pass with no swap ends the sort. For example, 40,10,30
      // becomes 10,30,40 after two passes. findPageBreak's adjacent-pair scan relies on this
      // ascending order.
      boolean swapped = false;
      for (int j = 0; j < i; j++) {
        int q1 =
            ((Integer) naturalPageBreaks
                .elementAt(j)).intValue();
        int q2 =
            ((Integer) naturalPageBreaks
                .elementAt(j + 1)).intValue();
        if (q1 > q2) {
          naturalPageBreaks.removeElementAt(j);
          naturalPageBreaks.insertElementAt(
              new Integer(q2), j);
          naturalPageBreaks.removeElementAt(j + 1);
          naturalPageBreaks.insertElementAt(
              new Integer(q1), j + 1);
          swapped = true;
        }
      }
      if (!swapped) {
        break;
      }
    }
  }


  /**
   * set zoom, and reformat the document
   */
  public void setZoom(int zoom) {
    // An unchanged zoom returns here and skips the relayout.
    if (zoom == getZoom()) {
      return;
    }
    super.setZoom(zoom);
    // A relayout runs only when a page size has already been set. setPageSize subtracts the 20
    // again, so the printable area stays the same.
    if ((pageWidth > 0)) {
      // a relayout is necessary
      setPageSize(pageWidth + 20,
          pageHeight + 20);
    }
  }


  /**
   * Walks the box tree depth first and appends break candidates. For a table, each row in the
   * leading run of row groups adds its top and bottom, and nested tables found directly in cells
   * are walked too. For a block, the top (taken above its top border) and the bottom are recorded,
   * plus forced entries for break values equal to 1. Children are visited only for pure blocks, so
   * lines inside inline-content blocks give no candidates.
   */
  private void record_r(CSSBox cb) {
    if (cb instanceof TableBox) {
      TableBox tb = (TableBox) cb;
      CSSBox rb = tb.getFirstRowGroup();
      while (rb != null
          && rb instanceof TableRowGroupBox) {
        TableRowGroupBox trgb = (TableRowGroupBox) rb;
        for (CSSBox rowb = trgb.firstRow; rowb != null; rowb = rowb.next) {
          Point loc = new Point();
          rowb.findAbsolutePosition(loc);
          naturalPageBreaks
              .addElement(new Integer(loc.y));
          naturalPageBreaks.addElement(
              new Integer(loc.y + rowb.height));
          // Each cell's direct children are scanned, and only the tables among them are recursed
          // into.
          for (CSSBox cell = ((BlockBox) rowb.getFirstChild()); cell != null; cell = cell.next) {
            for (CSSBox bb = ((BlockBox) cell).first; bb != null; bb = bb.next) {
              if (bb != null && bb instanceof TableBox) {
                record_r(bb);
              }
            }
          }
        }
        rb = rb.next;
      }
    } else if (cb instanceof BlockBox) {
      BlockBox box = (BlockBox) cb;
      CSSAttribs css = box.css;
      int breakBefore = css.getPageBreak(0);
      int breakAfter = css.getPageBreak(1);
      if (breakBefore != 0
          || breakAfter != 0) {
        Point loc = new Point();
        box.findAbsolutePosition(loc);
        // Subtracting the top border width makes the break fall above the border.
        loc.y -= box.css.border_top_width;
        if (breakBefore == 1) {
          forcedPageBreaks.addElement(new Integer(
              loc.y));
        }
        if (breakAfter == 1) {
          forcedPageBreaks.addElement(new Integer(
              loc.y + box.height));
        }
      }
      Point loc = new Point();
      box.findAbsolutePosition(loc);
      loc.y -= box.css.border_top_width;
      naturalPageBreaks.addElement(new Integer(
          loc.y));
      naturalPageBreaks.addElement(new Integer(
          loc.y + box.height));
      if (box.isPureBlock) {
        for (CSSBox bb = box.first; bb != null; bb = bb.next) {
          record_r(bb);
        }
      }
    }
  }

  private void doList_r(BlockBox box) {
    for (CSSBox chb = box.first; chb != null; chb = chb.next) {
      record_r(chb);
      if (chb instanceof BlockBox) {
        CSSBox cbb = ((BlockBox) chb).first;
        if (cbb instanceof BlockBox) {
          doList_r((BlockBox) cbb);
        }
      }
    }
  }

  /**
   * Advances the page window by one page and returns true, or returns false once an earlier call
   * reached the document end. Example: with pageHeight 1000, no forced breaks and adjacent natural
   * breaks at 950 and 1100, the first page runs from 0 to 950. A page whose end would pass the
   * document height is clamped to it.
   */
  public boolean layoutNextPage() {
    if (done) {
      return false;
    }
    startPageY = endPageY;
    endPageY = findPageBreak(startPageY, pageHeight);
    int nextEndPageY = findPageBreak(endPageY, pageHeight);
    int next2EndPageY = findPageBreak(
        nextEndPageY, pageHeight);

    // If the two following breaks both come back equal to endPageY, pagination could not move past
    // that point. In that case this page takes a full pageHeight instead.
    if (nextEndPageY == endPageY
        && next2EndPageY == endPageY) {
      endPageY = startPageY + pageHeight;
    }

    // The last page is clamped to the document bottom and marked done. That page is still printed,
    // which is why true is returned.
    if (endPageY >= getHeight()) {
      endPageY = getHeight();
      done = true;
    }

    return true;
  }

  /**
   * Paints the current window into a child Graphics placed at (startx, starty) with page size. The
   * clip stops content below endPageY from being drawn, and the translation shifts document y
   * startPageY to the page top. Call this after layoutNextPage.
   */
  public void printPage(Graphics cg) {
    Graphics g = cg.create(startx, starty,
        pageWidth, pageHeight);
    g.setClip(0, 0, pageWidth, endPageY
        - startPageY);
    g.translate(0, -startPageY);
    paint(g);
    g.dispose();
  }

  public void dispose() {
    clear();
  }

  /**
   * AWT components, and embedded objects that have a pilot component, are printed with printAll so
   * that their own rendering reaches the printer Graphics. Anything else falls back to CSSLayout's
   * painting.
   */
  public void paintCallback(Graphics g,
      ObjectPainter obj) {
    if (obj instanceof Component) {
      ((Component) obj).printAll(g);
    } else if (obj instanceof EmbeddedObject) {
      Component pilotObject = ((EmbeddedObject) obj).getPilotComponent();
      if (pilotObject != null) {
        pilotObject.printAll(g);
      } else {
        super.paintCallback(g, obj);
      }
    } else {
      super.paintCallback(g, obj);
    }
  }

  protected void initObjectBox(ObjectBox box,
      ObjectPainter painter) {
  }

  /**
   * Returns the document y where a page that starts at startPageY and is at most h tall should
   * end. If any forced break exists, the first one in the vector that lies in (startPageY,
   * startPageY + h] wins; otherwise find_break_r searches the box tree. Without forced breaks, the
   * sorted natural list is used instead. startPageY + h is the fallback in both cases.
   */
  private int findPageBreak(int startPageY, int h) {
    if (forcedPageBreaks.size() > 0) {
      for (int i = 0; i < forcedPageBreaks.size(); i++) {
        int fby =
            (int) ((Integer) forcedPageBreaks
                .elementAt(i));
        if (fby > startPageY
            && fby <= startPageY + h) {
          return fby;
        }
      }
      int fby = find_break_r(topBox, startPageY,
          h);
      if (fby > startPageY) {
        return fby;
      }
      // if there's no room, just
      // force a break!
      return startPageY + h;
    } else {
      int mfby = ((Integer) naturalPageBreaks
          .elementAt(naturalPageBreaks.size() - 1)).intValue();

      for (int i = 0; i < naturalPageBreaks.size() - 1; i++) {
        int q1 =
            ((Integer) naturalPageBreaks
                .elementAt(i)).intValue();
        int q2 =
            ((Integer) naturalPageBreaks
                .elementAt(i + 1)).intValue();
        // Picks the last candidate on this page: q1 lies inside the page, and the next candidate
        // q2 lies past its bottom but within the following page. Example: with startPageY 0 and h
        // 1000, adjacent candidates 950 and 1200 give 950. If the next candidate after 950 were
        // 2400, this pair would be skipped, because a box taller than a page follows.
        if (q1 >= startPageY
            && q1 < startPageY + h
            && q2 > startPageY + h
            && q2 < startPageY + h + h) {
          return q1;
        }
      }
      // if there's no (good) room,
      // just force a break!
      return startPageY + h;
    }
  }

  /**
   * Finds a break inside cb, in cb's own coordinates, for a slice starting at top and amount
   * pixels tall. In a pure block, children ending at or above the slice are skipped, and each
   * child ending inside it moves py to its bottom while top + amount stays equal to the slice end.
   * The first child that reaches the slice end is searched recursively. Example: top 0, amount
   * 1000, child A at 0 tall 400, child B at 400 tall 800. py becomes 400, B is searched with 0 and
   * 600, and a result of 550 gives 950.
   */
  int find_break_r(CSSBox cb, int top,
      int amount) {
    int py = top;

    if (cb instanceof BlockBox) {
      BlockBox bb = (BlockBox) cb;
      if (bb.isPureBlock) {
        for (CSSBox ch = bb.first; ch != null; ch = ch.next) {
          if (ch.oy + ch.height > py) {
            if (ch.oy + ch.height >= py
                + amount) {
              int chtop = top - ch.oy;
              int chamount = amount;
              // A child that starts below top gets a slice from its own top, shortened by the gap
              // so that the slice end stays the same.
              if (chtop < 0) {
                chamount += chtop;
                chtop = 0;
              }
              int sb = find_break_r(ch,
                  chtop, chamount);
              if (sb > chtop) {
                py += sb - chtop;
              }
              return py;
            } else {
              py = ch.oy + ch.height;
              amount -= py - top;
              top = py;
            }
          }
        }
      } else {
        // For a block of lines, each line takes three ints, and its height is the sum of the two
        // 16-bit halves of the third. Heights are added up from top, and the position before the
        // first line that reaches the slice end is returned.
        int[] lines = bb.lines;
        int s = bb.sizeLines;
        for (int l = 0; l < s; l += 3) {
          int h = (lines[l + 2] & 0xFFFF)
              + (lines[l + 2] >> 16);
          if (py + h >= top + amount) {
            return py;
          }
          py += h;
        }
      }
      return py;
    } else {
      return py;
    }
  }
}
