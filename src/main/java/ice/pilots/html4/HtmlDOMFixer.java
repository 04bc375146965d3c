/*
 * Repairs an HTML element tree while nodes are added one at a time. addChildNode picks the parent
 * for each node and returns the node that should receive the next additions. It relies on
 * do_fix_add, which reads the elems flag table and the elem_children lists to choose among several
 * placements: append the node directly, send it to an existing HEAD, BODY or MAP, climb to an
 * ancestor that accepts it, or wrap it in synthetic elements found by the recursive search in
 * test_r. Shared state makes results depend on the order of calls: the HTML/HEAD/BODY/TITLE flags,
 * hackTable, lastBreakNode and the saved ISINDEX stack.
 */
package ice.pilots.html4;

import java.util.Stack;

/**
 * <p>Title: HTMLDOMFixer </p>
 */
class HtmlDOMFixer {
  // Allowed children, indexed by the low byte of the elems flags
  private static final int[][] elem_children = {

  /* 00 */ {
  },

  /* 01 */ {
  92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 42, 44, 45, 46, 47, 50, 51, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91, 95},

  /* 02 */ {
  92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 23, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 48, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91, 95},

  /* 03 */ {
  92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 51, 55, 60, 64, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91, 95},

  /* 04 */ {
  92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 82, 88, 89, 90, 91, 95},

  /* 05 */ {
  92, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 50, 51, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91, 95},

  /* 06 */ {
  4, 6, 12, 17, 25, 26, 27, 30, 32, 35, 36, 37, 38, 39, 40, 42, 49, 56, 58, 59, 61, 64, 66, 79, 90},

  /* 07 */ {
  92, 1, 2, 3, 4, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 46, 47, 49, 50, 51, 55, 56, 59, 60, 61, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91, 95},

  /* 08 */ {
  92, 1, 2, 3, 5, 7, 10, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 51, 55, 67, 68, 69, 70, 71, 73, 74, 75, 82, 88, 89, 91},

  /* 09 */ {
  22, 28},

  /* 10 */ {
  25, 53, 56, 61, 90, 79, 1, 73, 92, 14, 31, 95},

  /* 11 */ {
  92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91, 95},

  /* 12 */ {
  92, 1, 2, 3, 5, 7, 9, 10, 11, 14, 15, 18, 19, 24, 29, 31, 44, 45, 46, 47, 50, 55, 60, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 82, 88, 89, 91, 95},

  /* 13 */ {
  62, 63, 70},

  /* 14 */ {
  63},

  /* 15 */ {
  92},

  /* 16 */ {
  92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 52, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 77, 78, 79, 82, 88, 89, 90, 91, 95},

  /* 17 */ {
  92, 2, 3, 4, 5, 7, 9, 10, 11, 12, 14, 17, 18, 19, 24, 25, 26, 27, 29, 31, 35, 36, 37, 38, 39, 40, 42, 44, 46, 50, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 72, 73, 74, 75, 77, 78, 79, 88, 89, 90, 91, 95},

  /* 18 */ {
  16, 20, 21, 70, 80, 83, 85},

  /* 19 */ {
  70, 76, 87, 59},

  /* 20 */ {
  20},

  /* 21 */ {
  70, 76, 81, 84},

  /* 22 */ {
  8, 49, 54, 57, 60, 70, 76, 86},

  /* 23 */ {
  92},

  /* 24 */ {
  13, 34, 41, 58, 70},

  /* 25 */ {
  33, 34, 58},

  /* 26 */ {
  43},

  /* 27 */ {
  92, 1, 2, 3, 4, 5, 7, 9, 10, 11, 12, 13, 14, 15, 17, 18, 19, 24, 25, 26, 27, 29, 30, 31, 32, 35, 36, 37, 38, 39, 40, 42, 44, 45, 46, 47, 49, 50, 51, 55, 56, 58, 59, 60, 61, 64, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 82, 88, 89, 90, 91, 95},
  };

  /**
   * Indexed by element name id, so every id used as an index must be below its length of 96. The
   * low byte of an entry selects a row of elem_children, and the higher bits are the tag masks
   * below. For example, the HTML entry (43) is 24, which selects row 24 {13, 34, 41, 58, 70}, and
   * that row includes BODY and HEAD. 769 (0x301) means start and end tag required with row 1. 512
   * (0x200) means start tag required with the empty row 0.
   */
  private static final int[] elems = {
  26, 1797, 769, 769, 771, 775, 512, 1793, 512, 512,
  769, 769, 1796, 2, 512, 785, 769, 1796, 769, 1793,
  512, 532, 516, 772, 769, 1802, 1796, 1801, 1, 769,
  784, 1793, 1803, 512, 793, 1793, 1793, 1793, 1793, 1793,
  1793, 22, 512, 24, 1793, 1796, 512, 512, 772, 512,
  769, 780, 769, 516, 512, 1798, 778, 512, 795, 795,
  775, 1802, 782, 527, 513, 512, 776, 769, 769, 769,
  791, 781, 1793, 1793, 769, 1793, 791, 769, 769, 786,
  19, 516, 783, 531, 516, 531, 783, 533, 1793, 1793,
  1802, 1793, 0, 0, 0, 1793,

  };

  /**
   * Bit tests on elems entries. 0x700 (1793 is 0x701) sets all three bits. canCloseNodeWith checks
   * END_TAG_OPTION_MASK before END_TAG_REQUIRED_MASK, so the option bit wins when both are set.
   */
  private final static int START_TAG_REQUIRED_MASK = 0x200;
  private final static int END_TAG_REQUIRED_MASK = 0x100;
  private final static int END_TAG_OPTION_MASK = 0x400;
  private final static int TAG_ID_MASK = 0x000000ff;

  /**
   * Document used to create synthetic elements and to look up the existing HEAD, BODY and root
   * element.
   */
  protected DDocument doc;

  /**
   * Most recent MAP element placed; AREA nodes that arrive outside a MAP are appended to it.
   */
  private DMapElement latestMap;

  /**
   * Node currently being placed. test_r replaces it with each synthetic wrapper it builds, or sets
   * it to null once it has put the node into an existing HEAD. This is why do_fix_add appends
   * this.nodeToAdd rather than its own parameter.
   */
  private DNode nodeToAdd;
  /**
   * Name ids already searched by test_r during one climb; this stops the recursive search from
   * revisiting an element type. do_fix_add allocates it fresh before each climb.
   */
  private boolean[] checked;
  /**
   * True on the first do_fix_add pass. The pass stops climbing at elements whose end tag is
   * required and never follows start-tag-required children. addChildNode retries once with false
   * to relax both rules.
   */
  private boolean check_required = true;

  /**
   * Each flag lets the tree hold at most one element of its kind; later duplicates are merged,
   * redirected or dropped.
   */
  private boolean head_exists = false;
  private boolean body_exists = false;
  private boolean html_exists = false;
  private boolean title_exists = false;

  /**
   * Once a second TITLE lands where it is not allowed, this is set, and every later addChildNode
   * call returns it without adding anything. Nothing in this class resets it.
   */
  DNode parentOfIllegalTitleNode;
  /**
   * Element (name id 79) that a 71 or 1 element was inserted before. Later children with ids 87,
   * 85, 83, 16, 80 or 81 are routed back into it. Other allowed siblings are inserted before it.
   */
  DNode hackTable;
  /**
   * Last id-14 node appended directly into an 81 element. Cleared whenever another child is added
   * to that same parent.
   */
  private DNode lastBreakNode;

  /**
   * Constructor
   * @param doc DDocument
   */
  HtmlDOMFixer(DDocument doc) {
    this.doc = doc;
  }

  /**
   * Check if leading whitespace is allowed at the given node
   * @param dnode DNode
   * @return boolean
   */
  boolean isFirstWhitespaceAllowed(DNode dnode) {
    // Returns true when the node already has children. Otherwise it climbs while each node is the
    // first child of its parent, and returns false if an id 64, 26 or 81 element is met on the
    // way.
    boolean result = true;
    if (dnode.getFirstChild() != null) {
      return true;
    }
    else {
      while (dnode != null) {
        int nid = dnode.getNameId();
        if (nid == 64 ||
            nid == 26 ||
            nid == 81) {
          result = false;
          break;
        }
        DNode parent = dnode.getParentDNode();
        // Stops at the root, or as soon as the node is not the first child, because only a leading
        // position passes up to the ancestor.
        if (parent == null || (parent != null && parent.getFirstChild() != dnode)) {
          break;
        }
        dnode = parent;
      }
    }
    return result;
  }

  /**
   * If the elements are synonymous they can contain
   * the same type of elements
   * @param targetDNode DElement
   * @param nameId int
   * @return boolean true if the tags are synonymous
   */
  boolean tagsAreSynonymous(DElement targetDNode, int nameId) {
    // Returns true only for the pairs listed: 1 with 31 or 7, 3 with 1, 7 with 31 or 1, and 31
    // with 7 or 1. Any other target id yields false.
    boolean result = false;
    switch (targetDNode.tagId) {
      case 1:
        result = (nameId == 31 ||
                  nameId == 7);
        break;
      case 3:
        result = (nameId == 1);
        break;
      case 7:
        result = (nameId == 31 ||
                  nameId == 1);
        break;
      case 31:
        result = (nameId == 7 ||
                  nameId == 1);
        break;
    }
    return result;
  }

  /**
   * Check if an element (the first parameter) can be closed by the
   * second parameter
   * @param parentDNode DNode
   * @param tagId int
   * @return boolean
   */
  boolean canCloseNodeWith(DNode parentDNode, int tagId) {

    int parentId = parentDNode.getNameId();
    // Closing tag ids 58 and 59 close any parent; 60 closes a 45 parent and 81 closes a 71 parent.
    // Otherwise the parent's own flags decide, and ids beyond the table are never closable.
    switch (tagId) {
      case 58:
      case 59:
        return true;
      case 60:
        if (parentId == 45) {
          return true;
        }
        break;
      case 81:
        if (parentId == 71) {
          return true;
        }
        break;
    }

    if (parentId >= elems.length) {
      return false;
    }
    int flags = elems[parentId];
    if ( (flags & END_TAG_OPTION_MASK) != 0) { // always closable
      return true;
    }
    if ( (flags & END_TAG_REQUIRED_MASK) != 0) {
      return false;
    }
    return true; // does not have to be closed
  }

  /**
   * Clear the hack table, the table an element was inserted before
   * @param all boolean return the last child of the table's last child
   * @return DNode
   */
  DNode closeHackTable(boolean all) {
    // Clears hackTable before returning, so the caller takes over the element. With all set, it
    // returns the last child of its last child instead of the element itself.
    DNode hack = hackTable;
    hackTable = null;
    if (all) {
      return hack.last.last;
    }
    else {
      return hack;
    }
  }

  /**
   * Check if the hack table has been set
   * @return boolean
   */
  boolean hasHackTable() {
    return hackTable != null;
  }

  /**
   * Close the last break node
   */
  void closeLastBreakNode() {
    // Removes lastBreakNode and the run of id-14 siblings directly before it. The walk goes
    // backwards until a sibling of another id or the start of the list, then clears the reference.
    if (lastBreakNode != null) {
      DNode dnode = lastBreakNode;
      DNode parentDNode = lastBreakNode.getParentDNode();
      while (dnode != null && dnode.getNameId() == 14) {
        DNode previous = dnode.getPreviousDSibling();
        parentDNode.removeDChild(dnode);
        dnode = previous;
      }
      lastBreakNode = null;
    }
  }

  /**
   * Fix the DOM structure
   * @param parentDNode DNode
   * @param child DNode
   * @return DNode
   */
  DNode addChildNode(DNode parentDNode, DNode child) {

    // Short-circuits every later add once an illegal TITLE was seen; the child is discarded.
    if (parentOfIllegalTitleNode != null) {
      return parentOfIllegalTitleNode;
    }

    // Stored in the field so test_r can wrap or consume it during the search.
    nodeToAdd = child;
    int tagId = child.getNameId();

    if (hackTable != null) {
      // These ids belong inside the pending hackTable, so placement restarts there and the pending
      // table is cleared first.
      switch (tagId) {
        case 87:
        case 85:
        case 83:
        case 16:
        case 80:
        case 81:
          DNode node = hackTable;
          hackTable = null;
          return addChildNode(node, child);
      }

      // hackTable
      if (hackTable.getParentDNode() == parentDNode) {
        int parentId = parentDNode.getNameId();
        if (test_r(parentId, tagId)) {
          parentDNode.insertBefore(child, hackTable);
          return child;
        }
      }
    }

    // Adding to the same parent means the id-14 run is no longer trailing, so it must not be
    // removed later.
    if ( (lastBreakNode != null) && (parentDNode == lastBreakNode.getParentDNode())) {
      lastBreakNode = null;
    }

    check_required = true;

    // First pass with strict rules. If it returns null, the second pass below may cross
    // start-tag-required id-87 children and climb past parents whose end tag is optional.
    DNode return_dnode = do_fix_add(parentDNode, child, tagId);
    if (return_dnode == null) {
      check_required = false;
      return_dnode = do_fix_add(parentDNode, child, tagId);
      if (return_dnode == null) {
        int pid = parentDNode.getNameId();
        // Logic to add Table structure
        if (tagId == 79 ||
            pid == 80) {
          DNode pnode = parentDNode.getParentDNode();
          return addChildNode(pnode, child);
        }
        else if (pid == 79 ||
                 pid == 87 ||
                 pid == 80) {
          DNode node = parentDNode;

          // Finds the enclosing id-79 ancestor. The child is inserted before it as its sibling,
          // inside the ancestor's parent.
          while (node != null && node.getNameId() != 79) {
            node = node.getParentDNode();
          }

          // Insert the child before the table
          DNode tbl = node.getParentDNode();
          if (tbl != null) {
            tbl.insertBefore(child, node);
            switch (child.getNameId()) {
              case 71:
              case 1:
                // A 71 or 1 child that can hold children becomes the new insertion point, and the
                // 79 element it was placed before is remembered as hackTable.
                if ( (elems[child.getNameId()] & TAG_ID_MASK) != 0) {
                  hackTable = node;
                  return child;
                }
              default:
                break;
            }
          }
        }

      }
      // If nothing placed the child, the original parent stays the insertion point.
      return return_dnode == null ? parentDNode : return_dnode;
    }
    else {
      return return_dnode;
    }
  }

  /**
   * Controls whether children of an id-59 element are kept; when false, do_fix_add drops them.
   */
  private boolean allowNoScript = false;
  void setAllowNoScript(boolean flag) {
    allowNoScript = flag;
  }

  /**
   * ISINDEX nodes met outside BODY, held here until moveIsIndexElements places them.
   */
  private java.util.Stack isIndexElements;

  /**
   * Move all the isIndexElements (if any) to the top
   * of the document under the BODY
   */
  void moveIsIndexElements() {

    // Pops each saved node and inserts it before BODY's current first child, which keeps the
    // original order. Pushed A then B: B goes first, then A goes in front of it, giving A, B.
    if (isIndexElements != null) {
      DElement body = doc.getDBody();
      // Take out stack elements and add them to the current position
      while (!isIndexElements.isEmpty()) {
        DNode pdnode = (DNode) isIndexElements.pop();
        body.insertDChildBefore(pdnode, body.getFirstDChild());
      }
      isIndexElements.removeAllElements();
      isIndexElements = null;
    }
  }

  /**
   * Fix the DOM tree
   * @param parentDNode DNode
   * @param nodeToAdd DNode
   * @param nameId int
   * @return DNode
   */
  private DNode do_fix_add(DNode parentDNode, DNode nodeToAdd,
                           int nameId) {

    // Returns the node that should receive the next additions, or null when the node cannot be
    // placed from this parent under the current check_required setting. A null result leads
    // addChildNode to retry.
    int pid = parentDNode.getNameId();

    // An id-93 parent takes only text (92); anything else is placed from that parent's parent
    // instead.
    if (pid == 93) {
      if (nameId == 92) {
        return parentDNode.appendDChild(nodeToAdd);
      }
      else {
        return do_fix_add(parentDNode.getParentDNode(), nodeToAdd, nameId);
      }
    }
    else if (nameId == 93 || nameId == 94) {
      return parentDNode.appendDChild(nodeToAdd);
    }
    else if (nameId == 46 && pid == 1) {

      // Removes a single-space text node that begins the parent before appending. The parent stays
      // the insertion point because the new element cannot contain another.
      DNode firstDChild = parentDNode.getFirstDChild();
      if (firstDChild != null && firstDChild.getNameId() == 92) {
        char[] text = ( (DTextNode) firstDChild).text;
        if (text != null && text.length == 1 && text[0] == ' ') {
          parentDNode.removeDChild(firstDChild);
        }
      }

      //do not do the regular add because this element can not
      //contain another
      parentDNode.appendDChild(nodeToAdd);
      return parentDNode;
    }
    else if (nameId == 49) { /* ISINDEX */

      boolean savedNode = true;
      // Only save the node if it is not inside BODY
      DNode dnode = parentDNode;
      // Climbs to HTML. The node is saved for later only if no BODY lies on the way; inside BODY
      // it falls through to normal placement.
      while (dnode.getNameId() != 43 /* HTML*/ ) {
        if (dnode.getNameId() == 13 /* BODY*/ ) {
          savedNode = false;
          break;
        }
        dnode = dnode.getParentDNode();
      }

      if (savedNode) {
        if (isIndexElements == null) {
          isIndexElements = new java.util.Stack();
        }
        isIndexElements.addElement(nodeToAdd);
        return parentDNode;
      }
    }
    else if (nameId == 43) { /* HTML*/
      // A second HTML element is dropped and the parent keeps receiving nodes.
      if (html_exists) {
        return parentDNode;
      }
      else {
        html_exists = true;
      }
    }
    else if (nameId == 13) { /* BODY*/
      if (body_exists) {

        // A repeated BODY is appended under the root if no body is attached yet. Otherwise its
        // attributes are copied onto the existing body and the node itself is discarded.
        DElement body = doc.getDBody();
        if (nodeToAdd != null) {

          if (body == null) { //Body was not connected yet
            doc.getDocumentDElement().appendDChild(nodeToAdd);
            return nodeToAdd;
          }
          else {
            body.copyAttrsFrom( (DElement) nodeToAdd, false);
            return parentDNode;
          }
        }
        else {
          return null;
        }
      }
      else {
        body_exists = true;
      }
    }

    // Check if body exists
    if (pid == 43 && body_exists && nameId == 14) {
      parentDNode.doc.getDBody().appendDChild(nodeToAdd);
      return nodeToAdd;
    }
    else if (pid == 59) {
      return allowNoScript ? parentDNode.appendDChild(nodeToAdd) : parentDNode;
    }
    else if (pid == 58 && nameId != 33 && nameId != 34) {
      return parentDNode;
    }
    else if (pid < elems.length && nameId < elems.length) {

      int flags = elems[pid];
      if (flags >= 0) {
        // Direct-child check against the parent's row. For example, BODY (13) has flags 2, and row
        // 2 lists 92, so text is appended straight into BODY.
        int[] children = elem_children[ (flags & TAG_ID_MASK)];
        for (int k = 0; k < children.length; k++) {
          if (children[k] == nameId) {
            if (nameId == 41) { /* HEAD*/
              // A second allowed HEAD is not added; the existing head becomes the insertion point.
              if (head_exists) {
                return parentDNode.doc.getHead();
              }
              else {
                head_exists = true;
              }
            }
            else if (nameId == 86) { /* TITLE*/
              title_exists = true;
            }
            parentDNode.appendDChild(this.nodeToAdd);
            if (nameId == 14 && pid == 81) {
              lastBreakNode = this.nodeToAdd;
            }
            // Elements whose row index is nonzero can hold children and become the next parent.
            // Others return their parent so that additions continue beside them.
            if ( (elems[nodeToAdd.getNameId()] & TAG_ID_MASK) != 0) {
              return nodeToAdd;
            }
            else {
              return nodeToAdd.getParentDNode();
            }
          }
        }
      }
      //------------------------------------------
      if (nameId == 92) { /*TEXT*/
        // Empty text that is not directly allowed is discarded.
        if ( ( (DTextNode) nodeToAdd).isEmpty()) {
          return parentDNode;
        }
        //----------------------------------------------------------------------
      }
      else if (nameId == 41) { /*HEAD*/
        if (head_exists) {
          // A second HEAD that is not directly allowed makes this pass fail.
          return null;
        }
        else {
          head_exists = true;
        }
      }
      else if (nameId == 86) { /*TITLE*/
        if (title_exists) {
          // A second misplaced TITLE freezes later additions at this parent.
          parentOfIllegalTitleNode = parentDNode;
          return parentOfIllegalTitleNode;
        }
      }
      else if (nameId == 55) { /* MAP*/
        latestMap = (DMapElement) nodeToAdd;
      }
      else if (nameId == 6 && pid != 55 /* MAP*/) { /*AREA*/
        // AREA outside a MAP is moved into the most recent MAP; the current parent is unchanged.
        if (latestMap != null) {
          latestMap.appendDChild(nodeToAdd);
          return parentDNode;
        }
      }
      else if (nameId == 57 && head_exists) {
        // Once a head exists, id-57 nodes are moved into it.
        DNode head = doc.getHead();
        if (head != null) {
          head.appendDChild(nodeToAdd);
          return parentDNode;
        }
      }
      //----------------------------------------------------------------------

      checked = new boolean[elems.length];
      DNode dnode = parentDNode;
      do {
        if (pid == 81 && nameId == 87) {
          DElement parent = (DElement) dnode.getParentDNode();
          // When an 87 arrives at an empty 81 whose parent is synthetic, that parent becomes real
          // and takes the new node's attributes instead of gaining a nested 87.
          if (parent.getSynthetic() && !dnode.hasChildNodes()) {
            parent.setSynthetic(false);
            parent.copyAttrsFrom( (DElement) nodeToAdd);
            return dnode;
          }
        }
        else if (pid == 60 && nameId == 45) {
          return dnode;
        }
        else if (pid == 73 && nameId == 26) {
          return dnode.appendDChild(nodeToAdd);
        }
        else {
          if (pid == 43 /* HTML*/) {
            // At HTML level, a node the existing BODY can accept, possibly through synthetic
            // wrappers, goes into the body.
            if (body_exists && doc.getDBody() != null && test_r(13 /* BODY */, nameId)) {
              return doc.getDBody().appendDChild(this.nodeToAdd);
            }
          }
          else if (nameId == 31 && pid == 79) {
            // A 31 child of a 79 gets a synthetic 80, 87, 81 chain built beneath the 79, and the
            // child is appended to the innermost 81.
            DElement ele = doc.createElement(80);
            ele.setSynthetic(true);
            dnode.appendDChild(ele);
            dnode = ele;
            ele = doc.createElement(87);
            ele.setSynthetic(true);
            dnode.appendDChild(ele);
            dnode = ele;
            ele = doc.createElement(81);

            ele.setSynthetic(true);
            dnode.appendDChild(ele);
            return ele.appendDChild(nodeToAdd);
          }
        }

        // Parents whose flags select row 10 (ids 25, 61 and 90): an empty one wraps a new non-53
        // child in a synthetic 53. Text reaching a non-empty one is retried one level up.
        if ( (elems[pid] & TAG_ID_MASK) == 10) {
          if (nameId == 64) {
            dnode.appendDChild(nodeToAdd);
            return dnode;
          }
          else if (nameId != 53 && !dnode.hasChildNodes()) {
            if (nameId == 64) {
              return dnode.appendDChild(nodeToAdd);
            }
            else {
              DElement newItem = doc.createElement(53);
              dnode.appendDChild(newItem);
              newItem.setSynthetic(true);
              newItem.appendDChild(nodeToAdd);
              return nodeToAdd;
            }
          }
          else if (nodeToAdd instanceof DTextNode) {
            return do_fix_add(dnode.getParentDNode(), nodeToAdd, nameId);
          }
        }
//-----------------------------------------------------------------------
        else {
          if (pid == 7 && (nameId == 64 || nameId == 27 ||
              nameId == 25)) {
            dnode.appendDChild(nodeToAdd);
            return nodeToAdd;
          }
          if (pid == 1 && (nameId == 64 || nameId == 17 ||
              nameId == 26 ||
              (nameId >= 35 && nameId <= 40))) {
            dnode.appendDChild(nodeToAdd);
            return nodeToAdd;
          }
          if (nameId == 53 && pid != 53 && pid != 31) {
            // A 53 arriving inside a 64 becomes a sibling of the nearest 53 ancestor, if any.
            if (pid == 64) {
              DNode parent = dnode.getParentDNode();
              while (parent != null) {
                if (parent.getNameId() == 53) {
                  parent.getParentDNode().appendDChild(nodeToAdd);

                  return nodeToAdd;
                }
                parent = parent.getParentDNode();
              }
            }

            DNode node = dnode;
            // This climb rewrites pid with each ancestor's id, so after a full climb pid is the
            // top ancestor's id.
            while (node != null) {
              DNode parent = node.getParentDNode();
              if (parent != null) {
                pid = parent.getNameId();
                if (pid == 1) {
                  DNode pparent = parent.getParentDNode();
                  // A 1 ancestor directly under a 61 is moved inside the new node, and the new
                  // node takes its place at the end of the 61.
                  if (pparent.getNameId() == 61) {
                    // Wrap the parent in the new node
                    pparent.removeDChild(parent);
                    this.nodeToAdd.appendDChild(parent);
                    pparent.appendDChild(this.nodeToAdd);
                    return node;
                  }
                }
                else if (pid == 53 && ( (DElement) parent).getSynthetic()) {
                  // if found and synthetic, keep it
                  ( (DElement) parent).setSynthetic(false);
                  return parentDNode;
                }
                else if (pid == 53 && !( (DElement) parent).getSynthetic()) {
                  // if found and not synthetic, wrap the node in the new node
                  parent.removeDChild(node);
                  this.nodeToAdd.appendDChild(node);
                  parent.getParentDNode().appendDChild(this.nodeToAdd);
                  return parentDNode;
                }
              }
              node = parent;
            }

            // With no suitable 53 ancestor, the node goes into a new synthetic 90 element indented
            // by 13 pixels.
            if (pid != 90) {
              DElement newList = doc.createElement(90);
              newList.setAttribute("style", "margin-left: 13px");
              dnode.appendDChild(newList);
              newList.setSynthetic(true);
              return newList.appendDChild(nodeToAdd);
            }
          }
          else if (pid == 31) {
            if (nameId == 90 || nameId == 64 ||
                nameId == 17 || nameId == 27 ||
                nameId == 42 || nameId == 53) {
              return dnode.appendDChild(nodeToAdd);
            }
          }
          else if (pid == 73 || pid == 64) {
            if (nameId == 79) {
              return dnode.appendDChild(nodeToAdd);
            }
          }
          else if (nameId == 53 && pid == 53) {
            // A 53 inside a 53 is appended to the outer one's parent, so it becomes a sibling.
            dnode.getParentDNode().appendDChild(this.nodeToAdd);
            return nodeToAdd;
          }
        }
//-----------------------------------------------------------------

        if (test_r(pid, nameId)) {
          // Null when test_r has already put the node into the existing HEAD.
          if (this.nodeToAdd != null) {
            dnode.appendDChild(this.nodeToAdd);
          }
          if ( (elems[nodeToAdd.getNameId()] & TAG_ID_MASK) != 0) {
            return nodeToAdd;
          }
          else {
            return nodeToAdd.getParentDNode();
          }
        }

        //Can the parent be optionally closed?
        if ( (elems[pid] & END_TAG_REQUIRED_MASK) != 0) {
          if (check_required) {
            break;
          }
          else {

            if ( (elems[pid] & END_TAG_OPTION_MASK) == 0) {
              break;
            }
          }
        }

        // Text never climbs, so text that cannot be placed here fails the pass.
        if (nameId == 92) { /*TEXT*/
          break;
        }

        dnode = dnode.getParentDNode();
        if (dnode != null) {
          pid = dnode.getNameId();
        }
      }
      while (dnode != null);

      return null;
    }

    // Ids outside the flag table are appended without checks; text returns the parent, other nodes
    // return themselves.
    parentDNode.appendDChild(nodeToAdd);
    if (nameId == 92) {
      return parentDNode;
    }
    return nodeToAdd;
  }
//----------------------------------------------------------------------

  /**
   * Testing a node and see if we can add it to child
   * @param pid int
   * @param nameId int
   * @return boolean
   */
  private final boolean test_r(int pid, int nameId) {
    int children[];
    // Depth-first search for a chain of allowed children from pid down to nameId. While nodeToAdd
    // is set, each step back up the chain wraps it in a synthetic element of the intermediate id.
    int flags = elems[pid];

    if (flags == 0) {
      // element takes no children
      checked[pid] = true;
      return false;
    }
    else {
      // checked if nameId is a direct children of the parent pid
      children = elem_children[ (flags & TAG_ID_MASK)];
      for (int ii = 0; ii < children.length; ii++) {
        if (children[ii] == nameId) {
          return true;
        }
      }
      // end for
      checked[pid] = true;
      // now check whether nameId can be added below one of the children
      for (int ii = 0; ii < children.length && nodeToAdd != null; ii++) {
        int child = children[ii];
        if (checked[child]) {
          // if children have been checked then just continue
          continue;
        }

        // Start-tag-required children are skipped, except that the relaxed second pass may pass
        // through id 87.
        if (check_required || child != 87) {
          if ( (elems[child] & START_TAG_REQUIRED_MASK) != 0) { // don't follow dodgy path
            continue;
          }
        }

        if (test_r(child, nameId)) {
          // A null nodeToAdd means a deeper level already placed the node in HEAD, so success
          // propagates unchanged.
          if (nodeToAdd == null) {
            return true;
          }
          else {
            // only one HEAD, BODY and HTML may be created
            if (child == 41 /* HEAD*/) {
              // Only one HEAD: the node goes into the existing head, or into a new synthetic one
              // under the root if none is attached. Either way the search ends.
              if (head_exists) {
                // Add the node to the existing HEAD element
                DNode head = doc.getHead();
                if (head != null) {
                  head.appendDChild(nodeToAdd);
                }
                else {
                  DElement ele = doc.createElement(child);
                  doc.getDocumentDElement().appendDChild(ele);
                  ele.setSynthetic(true);
                  ele.appendDChild(nodeToAdd);
                }
                nodeToAdd = null;
                return true;
              }
              else {
                head_exists = true;
              }
            }

            else if (child == 13) { //BODY
              // A path needing a second BODY or HTML is rejected, and the search continues with
              // other children.
              if (body_exists) {
                return false;
              }
              else {
                body_exists = true;
              }
            }
            else if (child == 43 /* HTML*/) {
              if (html_exists) {
                return false;
              }
              else {
                html_exists = true;
              }
            }
            // Wraps the node in a synthetic element of the intermediate id. The wrapper becomes
            // nodeToAdd for the next level up.
            DElement ele = doc.createElement(child);
            ele.setSynthetic(true);
            ele.appendDChild(nodeToAdd);
            nodeToAdd = ele;
            return true;
          }
        }
      }
    }
    return false;
  }

}
