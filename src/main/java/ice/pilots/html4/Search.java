/*
 * Searches the document's visible text for a string and selects the hit. The text of every text
 * node under the document element is copied, in tree order, into one char array, and charIndex
 * records where each node's text begins. findNext and findPrevious scan that array from searchPos
 * and move searchPos past each hit, so repeated calls step through the matches. A hit's start and
 * end indices are mapped back to text nodes and offsets, the first node is scrolled into view if
 * needed, and the layout selection is set. The copy is rebuilt whenever the document's mutation
 * counter differs from the one saved at the last build.
 */
package ice.pilots.html4;

import java.awt.Rectangle;

public class Search {

  private DDocument doc;
  private CSSLayout cssLayout;
  /**
   * Value of doc.mutation when the flattened copy was last built; a mismatch makes the next search
   * rebuild it.
   */
  private int mutation = 0;
  private char[] searchText , lowerCaseSearchText;
  private boolean caseSensetive = false;

  private char[] allChars;
  private int numChars;

  /**
   * Parallel to nodes: charIndex[k] is the allChars offset where nodes[k]'s text begins.
   */
  private int[] charIndex;   // index in allChars array

  private DTextNode[] nodes;
  private int numNodes;

  /**
   * Start index of the next attempt; findNext leaves it one past a hit's start, findPrevious one
   * before it.
   */
  private int searchPos;

  Search(DDocument doc, CSSLayout cssLayout){
    this.doc = doc;
    this.cssLayout = cssLayout;
    record();
  }

  public void dispose(){
    cssLayout.clearSelection();
    searchPos = 0;
  }

  public void setSearchPosToStart(){
    searchPos = 0;
  }

  public void setSearchText(String text){
    searchText = text.toCharArray();
    // Lower-cased once here so the case-insensitive loops only need to lower the document
    // characters.
    lowerCaseSearchText = text.toLowerCase().toCharArray();

    
  }
  public void setMatchCase(boolean caseSensetive){
    this.caseSensetive = caseSensetive;
  }
  public boolean getMatchCase(){
    return caseSensetive;

  }

  public boolean findNext(){
    if(searchText == null)
      return false;

    // Rebuilds the copy first if the document changed, so indices never point into stale text.
    if(doc.mutation != mutation)
      record();

    int i = 0, j = 0;
    
    // The last start tried is the one whose match ends at the last character (numChars 10,
    // pattern 3: 7).
    // findPrevious leaves -1 after a match at 0.
    for(i = Math.max(searchPos, 0); i <= numChars - searchText.length; i++){
      // matching
      j = 0;
      if(caseSensetive){
        while(j < searchText.length && allChars[i+j] == searchText[j])
          j++;
      }
      else{
        // Lowers each document character and compares it with the pre-lowered pattern, so "Ab"
        // matches the pattern "aB".
        while(j < searchText.length && Character.toLowerCase(allChars[i+j]) == lowerCaseSearchText[j])
          j++;
      }
      if(j == searchText.length){
        select(i, i + searchText.length);
        // Advances by one, not by the pattern length, so overlapping hits are found: pattern "aa"
        // in "aaa" hits at 0, then at 1.
        searchPos = i + 1;
        return true;
      }
    }
    cssLayout.clearSelection();
    // Wraps around: after a miss, the next findNext starts again at index 0.
    searchPos = 0;   
    return false;
  }

  public boolean findPrevious(){
    if(searchText == null)
      return false;

    if(doc.mutation != mutation)
      record();

    int i = 0, j = 0;
    
    // A start past the last possible one (the text may have shrunk since) begins at that one.
    for(i = Math.min(searchPos, numChars - searchText.length); i >= 0; i--){
      // matching
      j = 0;
      if(caseSensetive){
        while(j < searchText.length && allChars[i+j] == searchText[j])
          j++;
      }
      else{
        while(j < searchText.length && Character.toLowerCase(allChars[i+j]) == lowerCaseSearchText[j])
          j++;
      }
      if(j == searchText.length){
        select(i, i + searchText.length);
        // After a hit at 0 this becomes -1; the next findPrevious then finds nothing and wraps to
        // the end.
        searchPos = i - 1;
        return true;
      }
    }
    cssLayout.clearSelection();
    // Wraps to the last possible start, which is negative when the text is shorter than the
    // pattern.
    searchPos = numChars - searchText.length;
    return false;
  }


  /**
   * from is inclusive and to is exclusive. Every node is checked and later matches overwrite
   * earlier ones. With "Hello" at 0 and " world" at 5, selecting 0..5 gives fromNode "Hello"
   * offset 0, while toNode becomes " world" offset 0, not "Hello" offset 5.
   */
  private final void select(int from, int to){
    DTextNode fromNode = null, toNode = null;
    int fromOffset = 0, toOffset = 0;

    // loop over all nodes
    for(int i = 0; i < numNodes; i++){
      DTextNode node = nodes[i];
      int prevIndex = charIndex[i];

      // does 'from' fall into the current node?
      if(from >= prevIndex && from < prevIndex + node.text.length){
        fromNode = node;
        fromOffset = from - prevIndex;
      }

      if(to >= prevIndex && to <= prevIndex + node.text.length){
        toNode = node;
        toOffset = to - prevIndex;
      }

    }
    // The selection is left unchanged unless both ends were mapped to a node.
    if(fromNode != null && toNode != null){
      // now since we found the node corresponding to the characters
      // update the selection
      TheView view = (TheView)doc.getDefaultView();
      if(view != null){
        Rectangle absRect = new Rectangle();
        view.findBoundingBox(fromNode, absRect);
        // Scrolls only when the first node has a nonzero-width box and either its top-left or
        // bottom-right corner is off screen; it then scrolls to the top-left corner.
        if(absRect.width > 0){
          DocumentGui dgui = cssLayout.documentGui;
          if(!dgui.isVisibleOnScreen(absRect.x, absRect.y)
            || !dgui.isVisibleOnScreen(absRect.x + absRect.width, absRect.y + absRect.height)
          ){
            dgui.setScrollPosition(absRect.x, absRect.y);
          }
        }
      }
      cssLayout.selection.setRange(fromNode, fromOffset, toNode, toOffset);
      cssLayout.somethingSelected = true;
      cssLayout.documentGui.reqRepaint();
    }
  }

  private final void record(){
    mutation = doc.mutation;
    // Starts with room for 1024 chars and 16 nodes; record_r doubles these as needed.
    allChars = new char[1024];
    numChars = 0;
    charIndex = new int[16];
    nodes = new DTextNode[16];
    numNodes = 0;
    record_r((DNode)doc.getDocumentElement());
  }

  private final void record_r(DNode node){
    if(node instanceof DTextNode){
      if(numNodes >= nodes.length){
        // need to allocate memory
        DTextNode[] newNodes = new DTextNode[nodes.length * 2];
        System.arraycopy(nodes, 0 , newNodes, 0, numNodes);
        nodes = newNodes;

        // Sized from the already-doubled nodes array, so charIndex stays at least as long as
        // nodes.
        int[] newCharIndex = new int[nodes.length * 2];
        System.arraycopy(charIndex, 0, newCharIndex, 0, numNodes);
        charIndex = newCharIndex;
      }
      nodes[numNodes] = (DTextNode)node;
      charIndex[numNodes] = numChars;
      numNodes++;

      // now let's handle node's text
      char[] text = ((DTextNode)node).text;
      if(numChars + text.length >= allChars.length){
        // need to allocate memory
        int newSize = allChars.length * 2;
        // Doubles until the new text fits with at least one slot spare: with length 1024, numChars
        // 1000 and 100 new chars, the size becomes 2048.
        while(numChars + text.length >= newSize)
          newSize *= 2;
        char[] newChars = new char[newSize];
        System.arraycopy(allChars, 0, newChars, 0, allChars.length);
        allChars = newChars;

      }
      System.arraycopy(text, 0, allChars, numChars, text.length);
      numChars += text.length;
      return;
    }
    // Other nodes are walked depth-first through their child chain, which keeps allChars in
    // document order.
    DNode child = node.getFirstDChild();
    while(child != null){
      record_r(child);
      child = child.next;
    }

  }
}
