package ice.storm;

import java.util.Vector;

/**
 * The FramesetInfo is a container class keeping track
 * of frames and frame size information within one frameset.
 */
class FramesetInfo {
  // size types: 1 = percent, 2 = relative, anything else = pixels
  int[] colValues = { 100 };
  /**
   * Column sizes default to one column of 100 percent; values and types are parallel arrays and
   * must have the same length.
   */
  int[] colTypes = { 1 };

  int[] rowValues = { 100 };
  int[] rowTypes = { 1 };

  FramesetInfo parent;
  Vector children = new Vector();

  /**
   * New frameset information context.
   */
  FramesetInfo(int colValues[], int colTypes[], int rowValues[], int rowTypes[]) {
    // The arrays are kept by reference, not copied, so later changes by the caller affect layout.
    this.colValues = colValues;
    this.colTypes = colTypes;
    this.rowValues = rowValues;
    this.rowTypes = rowTypes;
  }

  /**
   * Dispose.
   */
  void dispose() {
    parent = null;
    // Nested framesets are disposed recursively; viewports are only dropped from the list, not
    // disposed here.
    for (int i=0; i<children.size(); i++) {
      Object o = children.elementAt(i);
      if (o instanceof FramesetInfo) {
        FramesetInfo fi = (FramesetInfo)o;
        fi.dispose();
      }
    }
    children.removeAllElements();
    // After dispose the children vector is null, so any later add, layout or canAddChild call
    // throws.
    children = null;
  }

  /**
   * Informs the caller about whether this frameset can still accept a
   * new child (Viewport or FramesetInfo).
   */
  boolean canAddChild() {
    // Capacity is one child per cell, e.g. 3 columns by 2 rows accept 6 children.
    return children.size() < colValues.length * rowValues.length;
  }

  FramesetInfo getParent() {
    return parent;
  }

  /**
   * Add a child (Viewport or FramesetInfo). When adding a viewport,
   * use <code>addChild(Viewport viewport)</code>.
   */
  void addChild(Viewport viewport) {
    children.addElement(viewport);
  }

  /**
   * Add a child (Viewport or FramesetInfo). When adding a viewport,
   * use <code>addChild(Viewport viewport)</code>.
   */
  void addChild(FramesetInfo framesetInfo) {
    // The parent link is set only for nested framesets; viewports get no back reference.
    framesetInfo.parent = this;
    children.addElement(framesetInfo);
  }

  /**
   * Does the frameset layout for this frameset.
   */
  void layout(int x, int y, int width, int height) {
    int sumWidth, sumHeight, colPercent, rowPercent;
    // Each entry ends up as the pixel size of one column; pixel columns are taken first, then
    // percent, then relative.
    int[] layoutCols = new int[colValues.length];
    int[] layoutRows = new int[rowValues.length];

    // handle columns

    sumWidth = width;
    colPercent = 0;
    int colRelative = 0;
    for (int i=0; i<colValues.length; i++) {
      if (colTypes[i] == 1) {
        colPercent += colValues[i];
        layoutCols[i] = 0;
      }
      else if (colTypes[i] == 2) {
        colRelative += colValues[i];
        layoutCols[i] = 0;
      }
      else { // pixels
        sumWidth -= colValues[i];
        layoutCols[i] = colValues[i];
      }
    }
    if ((sumWidth > 0) && (colPercent > 0)) {
      // If the percentages ask for more than the space left after fixed pixels, they share that
      // space in proportion instead. Example: width 500, one 200px column, two 50% columns ask 500
      // but only 300 remains, so each gets 150.
      if ((colPercent * width / 100) > sumWidth) { // normalize the percentages
        int restWidth = sumWidth;
        for (int i=0; i<colValues.length; i++) {
          if (colTypes[i] == 1) {
            layoutCols[i] = colValues[i] * restWidth / colPercent;
            sumWidth -= layoutCols[i];
          }
        }
      }
      else { // everything else stays the same
        for (int i=0; i<colValues.length; i++) {
          if (colTypes[i] == 1) {
            layoutCols[i] = colValues[i] * width / 100;
            sumWidth -= layoutCols[i];
          }
        }
      }
    }

    // Relative columns split whatever width is left by weight, e.g. 300px left with weights 1 and
    // 2 gives 100 and 200.
    if ((sumWidth > 0) && (colRelative > 0)) { // divide the remaining width among the remaining columns
      for (int i=0; i<colValues.length; i++) {
        if (colTypes[i] == 2) {
          layoutCols[i] = colValues[i] * sumWidth / colRelative;
        }
      }
    }
    else if ((sumWidth != 0) && (sumWidth != width)) { // shrink/extend the frames
      for (int i=0; i<colValues.length; i++) {
        // Without relative columns, leftover or overflowing width is spread over all columns in
        // proportion to their size; width minus sumWidth is the sum already assigned.
        layoutCols[i] += sumWidth * layoutCols[i] / (width - sumWidth);
      }
    }

    // handle rows

    sumHeight = height;
    rowPercent = 0;
    int rowRelative = 0;
    for (int i=0; i<rowValues.length; i++) {
      if (rowTypes[i] == 1) {
        rowPercent += rowValues[i];
        layoutRows[i] = 0;
      }
      else if (rowTypes[i] == 2) {
        rowRelative += rowValues[i];
        layoutRows[i] = 0;
      }
      else {
        sumHeight -= rowValues[i];
        layoutRows[i] = rowValues[i];
      }
    }
    if ((sumHeight > 0) && (rowPercent > 0)) {
      if ((rowPercent * height / 100) > sumHeight) { // normalize the percentages
        int restHeight = sumHeight;
        for (int i=0; i<rowValues.length; i++) {
          if (rowTypes[i] == 1) {
            layoutRows[i] = rowValues[i] * restHeight / rowPercent;
            sumHeight -= layoutRows[i];
          }
        }
      }
      else { // everything else stays the same
        for (int i=0; i<rowValues.length; i++) {
          if (rowTypes[i] == 1) {
            layoutRows[i] = rowValues[i] * height / 100;
            sumHeight -= layoutRows[i];
          }
        }
      }
    }
    if ((sumHeight > 0) && (rowRelative > 0)) { // divide the remaining height among the remaining rows
      for (int i=0; i<rowValues.length; i++) {
        if (rowTypes[i] == 2) {
          layoutRows[i] = rowValues[i] * sumHeight / rowRelative;
        }
      }
    }
    else if ((sumHeight != 0) && (sumHeight != height)) { // shrink/extend the frames
      for (int i=0; i<rowValues.length; i++) {
        layoutRows[i] += sumHeight * layoutRows[i] / (height - sumHeight);
      }
    }

    // now size viewports and framesets

    int col = 0;
    int row = 0;
    int cellX = x;
    int cellY = y;
    for (int i=0; i<children.size(); i++) {
      Object o = children.elementAt(i);

      if (o instanceof Viewport) {
        Viewport v = (Viewport)o;
        v.viewportLayout(cellX, cellY, layoutCols[col], layoutRows[row]);
      }
      else if (o instanceof FramesetInfo) {
        FramesetInfo fi = (FramesetInfo)o;
        fi.layout(cellX, cellY, layoutCols[col], layoutRows[row]);
      }

      cellX += layoutCols[col];
      col++;
      // Children fill cells row by row: after the last column the x resets and y advances by the
      // finished row's height.
      if (col >= layoutCols.length) {
        col = 0;
        cellX = x;
        cellY += layoutRows[row];
        row++;
      }
    }
  }
}
