/*
 * Holds one compound CSS selector and tests elements against it: element name id, optional id,
 * attribute selectors, pseudo-classes and the combinator character that follows it. Pseudo-classes
 * are sorted into three groups. Hover, active, focus, before and after go into the pseudo bits,
 * which match does not test. First-child and last-child become structural flags. Link, visited,
 * first-letter, first-line and unknown names go into the private special bits. match applies the
 * tag, structural, special, id and attribute checks in order and fails at the first one that does
 * not hold. computeWeight gives specificity, and toString rebuilds the selector text.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.util.Vector;

class SimpleSelector {
  /**
   * Private bits stored in special, separate from the CSSLayout PSEUDO_* bits kept in pseudo.
   */
  private final static int S_PSEUDO_LINK = 1<<0;
  private final static int S_PSEUDO_VISITED = 1<<1;
  private final static int S_PSEUDO_FIRST_LETTER = 1<<2;
  private final static int S_PSEUDO_FIRST_LINE = 1<<3;
  private final static int S_PSEUDO_FIRST_CHILD = 1<<4;
  private final static int S_PSEUDO_LAST_CHILD = 1<<5;
  private final static int S_PSEUDO_IGNORE = 1<<6;

  int elementNameId;   // can be 0 - an universal selector
  String idString = null;
  private Vector attributeSelectors = new Vector();
  private String universalClassKey;
  private int pseudoCount = 0;
  /**
   * CSSLayout PSEUDO_* bits; match does not check them.
   */
  byte pseudo = 0;
  private boolean isFirstChild = false;
  private boolean isLastChild = false;
  private byte special = 0;
  /**
   * Character code of the combinator after this selector, or -1 for none; toString appends it as a
   * char.
   */
  int combinator = -1;


  SimpleSelector(int elementNameId){
    this.elementNameId = elementNameId;
  }

  void addPseudoSelector(String pseudoClass){
    // Lower-cased so ":HOVER" and ":hover" are treated the same.
    pseudoClass = CharKit.toLowerCase(pseudoClass);
    if(pseudoClass.equals("hover"))
      pseudo |= CSSLayout.PSEUDO_HOVER;
    else if(pseudoClass.equals("active"))
      pseudo |= CSSLayout.PSEUDO_ACTIVE;
    else if(pseudoClass.equals("focus"))
      pseudo |= CSSLayout.PSEUDO_FOCUS;
    else if(pseudoClass.equals("before"))
      pseudo |= CSSLayout.PSEUDO_BEFORE;
    else if(pseudoClass.equals("after"))
      pseudo |= CSSLayout.PSEUDO_AFTER;
    else if(pseudoClass.equals("first-child"))
      isFirstChild = true;
    else if(pseudoClass.equals("last-child"))
      isLastChild = true;
    else if(pseudoClass.equals("link"))
      special |= S_PSEUDO_LINK;
    else if(pseudoClass.equals("visited"))
      special |= S_PSEUDO_VISITED;
    else if(pseudoClass.equals("first-letter"))
      special |= S_PSEUDO_FIRST_LETTER;
    else if(pseudoClass.equals("first-line"))
      special |= S_PSEUDO_FIRST_LINE;
    else{
      // The rule should be ignored. This pseudo selector
      // is not supported or invalid
      special |= S_PSEUDO_IGNORE;
    }

    // Counted for every call, including unknown names, so each one adds to the weight.
    pseudoCount ++;
  }

  String getUniversalClassKey(){
    return universalClassKey;
  }

  void addAttributeSelector(AttributeSelector attributeSelector){
    // Only universal selectors keep a key, and each call overwrites it, so the last attribute
    // selector added wins.
    if(elementNameId == 0)   // universal selector
      universalClassKey = attributeSelector.getClassKey();
    attributeSelectors.addElement(attributeSelector);
  }

  void setIDSelector(String idString){
    this.idString = idString;
  }

  /**
   * One point for a named element, 10 for each attribute selector and pseudo-class, and 100 for an
   * id: a named element with two attribute selectors, one pseudo-class and an id gives 1 + 30 +
   * 100 = 131.
   */
  int computeWeight(){
    int w = 0;
    if(elementNameId > 0) w++;
    w += (attributeSelectors.size() + pseudoCount) * 10;
    if(idString != null) w += 100;
    return w;
  }

  boolean match(DElement element){
    // Id 0 accepts any tag, and a negative id rejects every element.
    if(elementNameId > 0 && elementNameId != element.tagId)
      return false;
    if(elementNameId < 0)
      return false;   // special selector doesn't match anything

    if(isFirstChild){
      // check that no other child element (not text or
      // node name id 70) comes before the element
      DNode parentNode = element.getParentDNode();
      if(parentNode == null) return false;
      // Walks forward from the parent's first child; it also fails if the element is never reached
      // in that chain.
      DNode sibling = parentNode.getFirstDChild();
      while(sibling != null && sibling != element){
        if(sibling instanceof DElement && sibling.getNameId() != 70)
          return false;   // another element found --> not the first
        sibling = sibling.next;
      }
      if(sibling != element)
        return false;
    }

    if(isLastChild){
      // check that no other child element (not text or
      // other) comes after the element
      DNode parentNode = (DNode)element.getParentNode();
      if(parentNode == null) return false;
      // Walks backward through prev links; unlike the first-child check, it has no exception for
      // name id 70.
      DNode sibling = (DNode)parentNode.getLastChild();
      while(sibling != null && sibling != element){
        if(sibling instanceof DElement)
          return false;   // another element found --> not the last
        sibling = sibling.prev;
      }
      if(sibling != element)
        return false;
    }

    if(special != 0){
      if((special & S_PSEUDO_IGNORE) != 0)
        return false;   // invalid or unsupported pseudo selector
      // A selector whose special bits hold only first-letter or first-line never matches here.
      if((special & (S_PSEUDO_LINK | S_PSEUDO_VISITED)) == 0)
        return false;
      // Requires tag id 1, attribute 46 present, a DAnchorElement, and not visited.
      if((special & S_PSEUDO_LINK) != 0){
        // anchor tag with an href attribute
        if(element.tagId != 1)
          return false;
        if(element.getAttribute(46) == null)
          return false;
        if(!(element instanceof DAnchorElement))
          return false;
        DAnchorElement anchor = (DAnchorElement)element;
        if(anchor.getVisited())
          return false;
      }
      // If both link and visited are set, nothing can match, since one needs an unvisited anchor
      // and the other a visited one.
      if((special & S_PSEUDO_VISITED) != 0){
        if(!(element instanceof DAnchorElement))
          return false;
        DAnchorElement anchor = (DAnchorElement)element;
        if(!anchor.getVisited())
          return false;
      }

    }

    if(idString != null){
      String id = element.getId();
      if(id == null) return false;
      // Outside strict mode the comparison ignores case; idString itself is overwritten with its
      // lower-case form, so toString shows it lower-cased afterwards.
      if(!DDocument.STRICT){
        idString = CharKit.toLowerCase(idString);
        id = CharKit.toLowerCase(id);
      }
      if(!id.equals(idString)) return false;
    }
    // All attribute selectors must match; the first failure rejects the element.
    for(int i = 0; i < attributeSelectors.size(); i++){
      AttributeSelector selector = (AttributeSelector)attributeSelectors.elementAt(i);
      if(selector.match(element))
        continue;
      else
        return false;
    }
    return true;
  }

  /**
   * Prints the tag or "*", then attribute selectors, id, pseudo-classes and the combinator;
   * first-letter, first-line and ignored pseudo-classes are not printed.
   */
  public String toString(){
    StringBuffer buf = new StringBuffer();
    String tagName = "*";
    if(elementNameId > 0)
      tagName = Names.instance.getTagName(elementNameId);
    buf.append(tagName);
    int size = attributeSelectors.size();
    for(int i = 0; i < size; i++){
      buf.append(attributeSelectors.elementAt(i).toString());
    }
    if(idString != null){
      buf.append("#");
      buf.append(idString);
    }
    if((pseudo & CSSLayout.PSEUDO_HOVER) != 0) buf.append(":hover");
    if((pseudo & CSSLayout.PSEUDO_ACTIVE) != 0) buf.append(":active");
    if((pseudo & CSSLayout.PSEUDO_FOCUS) != 0)  buf.append(":focus");
    if((pseudo & CSSLayout.PSEUDO_BEFORE) != 0)   buf.append(":before");
    if((pseudo & CSSLayout.PSEUDO_AFTER) != 0)  buf.append(":after");
    if((isFirstChild))  buf.append(":first-child");
    if((isLastChild))  buf.append(":last-child");
    if((special & S_PSEUDO_LINK) != 0)  buf.append(":link");
    if((special & S_PSEUDO_VISITED) != 0)  buf.append(":visited");

    if(combinator >= 0) buf.append( (char)combinator);

    return buf.toString();
  }

}
