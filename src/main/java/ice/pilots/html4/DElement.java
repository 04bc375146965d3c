/*
 * Implements a DOM and HTML element node whose attributes sit in a linked list of DAttr nodes
 * keyed by integer name ids, and which also answers to scripts by name. Script property reads,
 * writes and method calls pass through toDynamicId, which maps a name to a positive field id, a
 * negative method id or 0; the int-keyed switches then call the typed getters, setters and DOM
 * methods. Geometry values come from the document's default view and fall back to 0 when there is
 * none. HTML text is parsed into a scratch clone and then moved into the live tree, or is
 * serialized back out by a recursive walk.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Viewport;
import ice.util.alg.CharKit;

import java.awt.Point;
import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.ElementCSSInlineStyle;
import org.w3c.dom.html.HTMLElement;

/**
 * Serves three roles: a DOM Element, an HTML element with id, class, title and similar accessors,
 * and the owner of a lazily built inline style.
 */
public class DElement extends DNode implements Element, HTMLElement, ElementCSSInlineStyle {

  /**
   * Qualified tag name; when non-null it overrides the name-table lookup in getTagName, and
   * getPrefix takes the text before its first colon.
   */
  String qname;
  /**
   * Script-visible flag, readable and writable through the "synthetic" property; afterClone resets
   * it to false.
   */
  private boolean synthetic=false;
  /**
   * Returned to scripts as sourceIndex; clones reset it to 0.
   */
  int sourceIndex=0;
  /**
   * Created on the first getStyle call; null until then, and reset to null on clone so a copy
   * never shares its source's declaration.
   */
  DStyleDeclaration inlineStyle;
  CSSBox hack_box;
  /**
   * Private identity key for tagging a Viewport with the element that holds it; only this class
   * can set or match it.
   */
  private static final Object EMBEDDED_HOLDER_PROPERTY=new Object();

  protected DElement(DDocument doc,int tagId){
    super(doc,tagId);
    qname=null;
    inlineStyle=null;
  }
  /**
   * Clears the per-instance state a clone must not inherit; qname is left as cloned.
   */
  protected void afterClone(boolean deep){
    super.afterClone(deep);
    synthetic=false;
    sourceIndex=0;
    inlineStyle=null;
  }

  /**
   * Runs after an attribute value changes: first lets the node's painter, if the pilot has one,
   * react, then fires an ATTR_MODIFIED event through the document. A detached element (doc null)
   * does neither.
   */
  protected void onDAttrValueChange(DAttr attr){
    DDocument doc=this.doc;
    if (doc!=null){
      if (doc.pilot!=null){
        ObjectPainter op=doc.pilot.objectPool.getNodePainter(this);
        if (op!=null) op.onElementAttrChange(this,attr);
      }
      doc.processEvent(new DOMEvent(DOMEvent.ATTR_MODIFIED,this));
    }
  }

  void copyAttrsFrom(DElement elm){
    copyAttrsFrom(elm,true);
  }
  /**
   * Walks the source's attribute list and installs a deep clone of each attribute. With overwrite
   * false, an id this element already holds keeps its own value, so only missing attributes are
   * added.
   */
  void copyAttrsFrom(DElement elm,boolean overwrite){
    DAttr a=elm.getDAttrListHead();
    while (a!=null){
      if (overwrite || getDAttr(a.getNameId())==null){
        setDAttr((DAttr)a.clone(true),false);
      }
      a=(DAttr)a.next;
    }
  }

  /**
   * Sets the first n pairs from the end backwards: for n=2 it sets index 1, then index 0. n must
   * not exceed either array's length; n=0 sets nothing.
   */
  void setAttributes(int[] ids,String[] values,int n){
    while(n--!=0) setDAttr(ids[n],values[n],false);
  }

  /**
   * Returns null when the attribute is absent, not an empty string.
   */
  protected final String getAttribute(int id){
    DAttr a=getDAttr(id);
    return a!=null ? a.getValue() : null;
  }
  /**
   * Passes true as the second argument, as every public setter here does, whereas setAttributes
   * and copyAttrsFrom pass false.
   */
  protected void setAttribute(int id,String value){
    setDAttr(id,value,true);
  }

  public short getNodeType(){
    return Node.ELEMENT_NODE;
  }
  public String getNodeName(){
    return getTagName();
  }
  public String getTagName(){
    // Uses the name table indexed by tagId unless a qualified name was recorded.
    return qname!=null ? qname : DDocument.names.getTagName(tagId);
  }

  /**
   * When caseSensitive is false the name is lowercased before lookup, so "ID" and "id" resolve to
   * the same attribute.
   */
  private String script_getAttribute(String attrName,boolean caseSensitive){
    if (!caseSensitive) attrName=attrName.toLowerCase();
    return getAttribute(attrName);
  }
  private void script_setAttribute(String attrName,String attrValue,boolean caseSensitive){
    if (!caseSensitive) attrName=attrName.toLowerCase();
    setAttribute(attrName,attrValue);
  }

  private int script_getSourceIndex(){
    return sourceIndex;
  }

  /**
   * Resolves the name inside the namespace of this element's tag, so the same string can map to
   * different ids on elements from different namespaces.
   */
  protected int attrNameToId(String name){
    return DDocument.names.getAttrId(DDocument.names.getTagNamespaceId(tagId),name);
  }

  public String getAttribute(String name){
    return getAttribute(attrNameToId(name));
  }
  public void setAttribute(String name,String value){
    setDAttr(attrNameToId(name),value,true);
  }
  public void removeAttribute(String name){
    removeDAttr(attrNameToId(name),true);
  }

  public Attr getAttributeNode(String name){
    return getDAttr(attrNameToId(name));
  }
  /**
   * A node that is not a DAttr is refused: the method returns null and leaves the element
   * unchanged.
   */
  public Attr setAttributeNode(Attr newAttr) {
    if (newAttr instanceof DAttr)
      return setDAttr((DAttr)newAttr,true);
    else return null;
  }
  public Attr removeAttributeNode(Attr oldAttr) {
    if (oldAttr instanceof DAttr)
      return removeDAttr((DAttr)oldAttr,true);
    else return null;
  }

  public NodeList getElementsByTagName(String name){
    return new DNodeList(this,name);
  }
  public NamedNodeMap getAttributes(){
    return new DAttrMap(this);
  }

  public boolean hasAttribute(String name){
    return getDAttr(attrNameToId(name))!=null;
  }
  public String getAttributeNS(String namespaceURI, String localName) {
    return null;
  }
  public void setAttributeNS(String namespaceURI,String qualifiedName, String value) {
    // A null or empty namespace takes the plain path, which resolves the name in the tag's own
    // namespace; any other URI is first turned into a namespace id.
    if (namespaceURI == null || namespaceURI.length() == 0) setAttribute(qualifiedName, value);
    else setDAttr(DDocument.names.getAttrId(DDocument.names.getNamespace(namespaceURI), qualifiedName), value, true);
  }
  public void removeAttributeNS(String namespaceURI, String localName) {
  }
  public Attr getAttributeNodeNS(String namespaceURI, String localName) {
    return null;
  }
  public Attr setAttributeNodeNS(Attr newAttr) {
    return null;
  }
  public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
    return null;
  }
  /**
   * Depends on getAttributeNS, which returns null here, so the result is false.
   */
  public boolean hasAttributeNS(String namespaceURI, String localName) {
    return getAttributeNS(namespaceURI,localName)!=null;
  }

  // DOM Level 3: attribute types and ID declarations are not kept (the id attribute is fixed).
  public org.w3c.dom.TypeInfo getSchemaTypeInfo(){
    throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,"getSchemaTypeInfo");
  }
  public void setIdAttribute(String name,boolean isId){
    throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,"setIdAttribute");
  }
  public void setIdAttributeNS(String namespaceURI,String localName,boolean isId){
    throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,"setIdAttributeNS");
  }
  public void setIdAttributeNode(Attr idAttr,boolean isId){
    throw new org.w3c.dom.DOMException(org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,"setIdAttributeNode");
  }

  public String getLocalName(){
    return DDocument.names.getTagName(tagId);
  }
  public String getPrefix(){
    // Only the part before the first colon is returned, e.g. "svg" for "svg:rect"; with no qname
    // the result is null.
    return qname!=null ? qname.substring(0,qname.indexOf(':')) : null;
  }
  public String getNamespaceURI(){
    String ns=DDocument.names.getTagNamespaceURI(tagId);
    // An empty namespace URI from the table is reported as null.
    return "".equals(ns) ? null : ns;
  }

  public String getBgColor(){
    return getAttribute(12);
  }
  /**
   * Writes the attribute and then mirrors the same value into the inline style's background-color,
   * so scripts see both agree; getStyle creates the style object if needed.
   */
  public void setBgColor(String color){
    setAttribute(12,color);
    getStyle().setProperty("background-color",color,"");
  }
  public String getColor(){
    return getAttribute(27);
  }
  /**
   * Same two-step pattern as setBgColor, mirroring into the inline style's color property.
   */
  public void setColor(String color){
    setAttribute(27,color);
    getStyle().setProperty("color",color,"");
  }
  public String getId(){
    return getAttribute(50);
  }
  /**
   * Scripts get "" rather than null when no id is set.
   */
  private Object script_getId(){
    String id=getId();
    return (id!=null) ? id : "";
  }
  public void setId(String id){
    setAttribute(50,id);
  }
  public String getName(){
    return getAttribute(63);
  }
  /**
   * Unlike script_getId, a missing name yields DynamicObject.NOT_FOUND, so scripts see the
   * property as absent rather than empty.
   */
  protected Object script_getName(){
    Object name=getAttribute(63);
    return (name!=null) ? name : DynamicObject.NOT_FOUND;
  }
  public void setName(String name){
    setAttribute(63,name);
  }

  /**
   * Name takes precedence here; getIdOrName below applies the opposite order, and either returns
   * null only when both are missing.
   */
  String getNameOrId(){
    String name=getName();
    return (name!=null) ? name : getId();
  }
  String getIdOrName(){
    String id=getId();
    return (id!=null) ? id : getName();
  }

  public String getClassName(){
    return getAttribute(21);
  }
  private String script_getClassName(){
    String className=getClassName();
    return (className!=null) ? className : "";
  }

  /**
   * Besides setting the attribute, bumps the document's mutation counter.
   */
  public void setClassName(String className){
    setAttribute(21,className);
    doc.mutation++;
  }
  public String getTitle(){
    return getAttribute(110);
  }
  public void setTitle(String title){
    setAttribute(110,title);
  }
  public String getLang(){
    return getAttribute(53);
  }
  public void setLang(String lang){
    setAttribute(53,lang);
  }
  public String getDir(){
    return getAttribute(37);
  }
  public void setDir(String dir){
    setAttribute(37,dir);
  }

  /**
   * Creates the declaration once and reuses it after that, so every caller gets the same object
   * until a clone resets the field.
   */
  public CSSStyleDeclaration getStyle() {
    if (inlineStyle==null){
      inlineStyle=DOM.getInstance().createDStyleDeclaration(null,this);
    }
    return inlineStyle;
  }

  /**
   * Scripts see the fixed text "[object]" unless verbose debugging is on, in which case they get
   * the diagnostic form below.
   */
  public String script_toString(DynEnv env){
    String s="[object]";
    if (Debug.verbose_toString) s=toString();
    return s;
  }
  /**
   * Produces the superclass text followed by a bracketed summary, e.g. "...[7 p class=x id=y]";
   * the class, id and name parts appear only when set.
   */
  public String toString(){
    StringBuffer sb=new StringBuffer();
    sb.append(super.toString()).append('[');
    sb.append(tagId).append(' ').append(getTagName());
    String v;
    if ((v=getClassName())!=null)
      sb.append(" class=").append(v);
    if ((v=getId())!=null)
      sb.append(" id=").append(v);
    if ((v=getAttribute(63))!=null)
      sb.append(" name=").append(v);
    sb.append(']');
    return sb.toString();
  }
  public boolean getSynthetic(){
    return synthetic;
  }
  void setSynthetic(boolean x){
    synthetic=x;
  }

  boolean isFormControl(){
    return false;
  }
  /**
   * A listed tag id answers true straight away; tag 15 answers false without consulting
   * isFormControl; any other tag defers to isFormControl, which returns false in this class.
   */
  boolean isReplacedElement(){
    return (tagId==46
      || tagId==5
      || tagId==60
      || tagId==93
      || tagId==45) ? true : (tagId==15) ? false : isFormControl();
  }
  /**
   * Tag 47 is focusable unless attribute 111 equals "hidden" in any letter case (a missing
   * attribute counts as focusable). Tag 1 is focusable only when attribute 46 is present. Tags 15,
   * 82 and 71 always are, and every other tag is not.
   */
  boolean isFocusable(){
    if (tagId==47){
      String x=getAttribute(111);
      if (x==null || !x.equalsIgnoreCase("hidden")) return true;
    }else if (tagId==1){
      if (getAttribute(46)!=null) return true;
    }else if (tagId==15 || tagId==82 || tagId==71){
      return true;
    }
    return false;
  }


  /**
   * Any negative parser result maps to -1, as does a missing attribute: "12" gives 12, while
   * absent text gives -1.
   */
  public int getAttributeAsInt(String name){
    String attr=getAttribute(name);
    if (attr!=null){
      long n=CharKit.parseInt(attr,0,attr.length());
      if (n>=0L) return (int)n;
    }
    return -1;
  }


  /**
   * Returns null, not an empty table, when there are no attributes; otherwise each name maps to
   * its value, with a later duplicate name overwriting an earlier one.
   */
  Hashtable getAttributesAsHashtable(){
    DAttr a=getDAttrListHead();
    if (a==null) return null;
    Hashtable ht=new Hashtable();
    do{
      ht.put(a.getName(),a.getValue());
    } while((a=(DAttr)a.next)!=null);
    return ht;
  }

  /**
   * Reports the default view's vertical scroll position, so every element gets the same value; 0
   * when no view exists.
   */
  public int getClientTop(){
    TheView view=(TheView)doc.getDefaultView();
    if (view!=null){
      Point p=new Point();
      view.getScrollPosition(p);
      return p.y;
    }else{
      return 0;
    }
  }
  public int getClientLeft(){
    TheView view=(TheView)doc.getDefaultView();
    if (view!=null){
      Point p=new Point();
      view.getScrollPosition(p);
      return p.x;
    }else{
      return 0;
    }
  }
  /**
   * For tag 13 this is the visible view width; for any other tag it is the element's box width
   * from getScrollWidth.
   */
  public int getClientWidth(){
    if (tagId==13){
      TheView view=(TheView)doc.getDefaultView();
      if (view!=null){
        return view.getViewWidth();
      }else{
        return 0;
      }
    }else{
      return getScrollWidth();
    }
  }

  private int getClientHeight(){
    if (tagId==13){
      TheView view=(TheView)doc.getDefaultView();
      if (view!=null){
        return view.getViewHeight();
      }else{
        return 0;
      }
    }else{
      return getScrollHeight();
    }
  }

  /**
   * Tag 13 has no offset parent. Otherwise the view decides, and without a view the document body
   * is used.
   */
  private DElement getOffsetParent() {
    if (tagId==13) return null;
    TheView view=(TheView)doc.getDefaultView();
    if (view!=null)
      return view.getOffsetParent(this);
    else
      return doc.getDBody();
  }

  /**
   * Subtracts the offset parent's own offsetLeft from this box's x, unless that parent is null or
   * tag 13. For example, x=120 under a parent whose offsetLeft is 40 gives 80. The parent's value
   * is found by recursing up the same chain.
   */
  int getOffsetLeft(){
    TheView view=(TheView)doc.getDefaultView();
    if (view!=null){
      DElement offsetParent=getOffsetParent();
      int parentLeft=0;
      if (offsetParent!=null && offsetParent.tagId!=13){
        parentLeft=offsetParent.getOffsetLeft();
      }
      java.awt.Rectangle r=new java.awt.Rectangle();
      view.findBoundingBoxOrDefault(this,r);
      return r.x-parentLeft;
    }else{
      return 0;
    }
  }

  /**
   * Returns the bounding box y as-is, with nothing subtracted for an offset parent.
   */
  int getOffsetTop(){
    TheView view=(TheView)doc.getDefaultView();
    if (view!=null){
      java.awt.Rectangle r=new java.awt.Rectangle();
      view.findBoundingBoxOrDefault(this,r);
      return r.y;
    }else{
      return 0;
    }
  }

  private int getOffsetWidth(){
    return getClientWidth();
  }
  private int getOffsetHeight(){
    return getClientHeight();
  }

  private int getScrollLeft(){
    return getClientLeft();
  }
  private int getScrollTop(){
    return getClientTop();
  }

  /**
   * For tag 13 the document width is used, falling back to the view width when the document
   * reports 0; any other tag uses its bounding box width.
   */
  private int getScrollWidth(){
    TheView view=(TheView)doc.getDefaultView();
    if (view!=null){
      java.awt.Rectangle r=new java.awt.Rectangle();
      if (tagId==13){
        r.width=view.getDocumentWidth();
        if (r.width==0) r.width=view.getViewWidth();
      }else
        view.findBoundingBoxOrDefault(this,r);
      return r.width;
    }else{
      return 0;
    }
  }
  /**
   * For tag 13 the larger of document and view height wins: a 300-pixel document in a 500-pixel
   * view reports 500.
   */
  private int getScrollHeight(){
    TheView view=(TheView)doc.getDefaultView();
    if (view!=null){
      if (tagId==13){
        int height=view.getDocumentHeight();
        int viewHeight=view.getViewHeight();
        return (height<viewHeight) ? viewHeight : height;
      }else{
        java.awt.Rectangle r=new java.awt.Rectangle();
        view.findBoundingBoxOrDefault(this,r);
        return r.height;
      }
    }else{
      return 0;
    }
  }

  private Object addBehavior(Object[] args,DynEnv env){
    return null;
  }

  private boolean isHomePage(String url){
    return false;
  }

  /**
   * Parses the text into a shallow clone of the parent, so the parser sees the parent's tag as
   * context, then moves each parsed node in before this element. The next sibling is read before
   * each move because insertion relinks the node. The element must have a parent.
   */
  private void do_subtreeParsing(String text){
    DNode dummyParent=(DNode)parent.cloneNode(false);
    doc.parseHtmlSubtree(dummyParent,text);
    DNode node=dummyParent.getFirstDChild();
    while(node!=null){
      DNode next=node.getNextDSibling();
      parent.insertDChildBefore(node,this);
      node=next;
    }
  }

  /**
   * The position keyword is compared after lowercasing; an unrecognized keyword does nothing.
   */
  public void insertAdjacentHTML(String position,String text){
    position=position.toLowerCase();
    if (position.equals("beforebegin")){
      do_subtreeParsing(text);
    }else if (position.equals("afterbegin")){
      // Parses into a shallow clone of this element. The original first child is captured before
      // the loop, so every parsed node goes in ahead of it and the parsed order is kept.
      DNode dummyParent=(DNode)this.cloneNode(false);
      doc.parseHtmlSubtree(dummyParent,text);
      DNode refChild=this.getFirstDChild();
      DNode node=dummyParent.getFirstDChild();
      while(node!=null){
        DNode next=node.getNextDSibling();
        insertDChildBefore(node,refChild);
        node=next;
      }
    }else if (position.equals("beforeend")){
      // Parsing straight into this element adds the new nodes among its own children without a
      // scratch copy.
      doc.parseHtmlSubtree(this,text);
    }else if (position.equals("afterend")){
      doc.parseHtmlSubtree(getParentDNode(),text);
    }
  }

  /**
   * Each removeDChild call advances first, so the loop ends once the element is empty; parsing
   * then fills it from scratch.
   */
  public void setInnerHTML(String text){
    while(first!=null) removeDChild(first);
    doc.parseHtmlSubtree(this,text);
  }
  /**
   * Serializes each child in turn; an element with no children yields "".
   */
  public String getInnerHTML(){
    if (first!=null){
      StringBuffer sb=new StringBuffer();
      for(DNode node=first;node!=null;node=node.next) do_getInner_OuterHTML(node,sb);
      return sb.toString();
    }else{
      return "";
    }
  }

  /**
   * The replacement nodes are inserted before this element is detached, because do_subtreeParsing
   * needs this element still in place as the insertion point.
   */
  public void setOuterHTML(String text){
    do_subtreeParsing(text);
    parent.removeDChild(this);
  }
  public String getOuterHTML(){
    StringBuffer sb=new StringBuffer();
    do_getInner_OuterHTML(this,sb);
    return sb.toString();
  }
  /**
   * Elements are written as an open tag with each attribute that has a non-null value as
   * name="value", then their children recursively, then an explicit closing tag. Any other node
   * type contributes its text through DNode.inner_text_r.
   */
  private static void do_getInner_OuterHTML(DNode node,StringBuffer sb){
    if (node instanceof DElement){
      DElement elm=(DElement)node;
      sb.append("<").append(elm.getTagName());
      DAttr a=elm.getDAttrListHead();
      while (a!=null){
        String v=a.getValue();
        if (v!=null)
          sb.append(" ").append(a.getName()).append("=\"").append(v).append("\"");
        a=(DAttr)a.next;
      }
      sb.append(">");
      DNode anode=node.first;
      while (anode!=null){
        do_getInner_OuterHTML(anode,sb);
        anode=anode.next;
      }
      sb.append("</").append(elm.getTagName()).append(">");
    }else{
      DNode.inner_text_r(node,sb);
    }
  }

  /**
   * With deep true, descendants are detached bottom-up: child elements recurse and other children
   * are removed directly, reading each next sibling before removal. The element then leaves its
   * parent and is returned.
   */
  public Node removeNode(boolean deep){
    if (deep){
      DNode node=getFirstDChild();
      while(node!=null){
        DNode nextNode=node.getNextDSibling();
        if (node instanceof DElement)
          ((DElement)node).removeNode(deep);
        else
          removeDChild(node);
        node=nextNode;
      }
    }
    parent.removeDChild(this);
    return this;
  }

  public final Node swapNode(Node node){
    return (node instanceof DNode) ? swapDNode((DNode)node) : null;
  }
  /**
   * Only swaps with a different node under the same parent; otherwise returns null. A deep clone
   * of this takes node's place, node moves to this element's spot, and this element is detached.
   * For children [A,B,C], A.swap(C) leaves [C,B,A'] and returns the clone A', not A.
   */
  protected DNode swapDNode(DNode node){
    if (node!=this && node.getParentDNode()==parent){
      DElement clone=(DElement)cloneNode(true);
      parent.insertDChildBefore(clone,node);
      parent.insertDChildBefore(node,this);
      parent.removeDChild(this);
      return clone;
    }else{
      return null;
    }
  }

  /**
   * Returns the element stored on the viewport under the private key, or null when the viewport
   * was never tagged.
   */
  public static DElement getEmbeddedViewHolder(Viewport vport){
    return (DElement)vport.getProperty(EMBEDDED_HOLDER_PROPERTY);
  }
  void setAsEmbeddedViewHolder(Viewport vport){
    vport.setProperty(EMBEDDED_HOLDER_PROPERTY,this);
  }
  /**
   * Searches only the immediate children of the pilot's viewport for one tagged with this element;
   * returns null when there is none or the pilot has no viewport.
   */
  private Viewport getEmbeddedViewport(){
    Viewport vport=null;
    Viewport p=doc.pilot.getPilotViewport();
    if (p!=null) vport=p.getImmediateChildWithProperty(EMBEDDED_HOLDER_PROPERTY,this);
    return vport;
  }

  /**
   * Returns the document object of the embedded viewport, or null when no viewport is tagged with
   * this element.
   */
  protected DynamicObject getEmbeddedDocument(){
    DynamicObject x=null;
    Viewport vport=getEmbeddedViewport();
    if (vport!=null){
      x=vport.getDocumentObject();
    }
    return x;
  }

  /**
   * A negative id is a method, so reading it returns a wrapped callable; a positive id is a field;
   * 0 falls through to the superclass lookup.
   */
  public Object getDynamicValue(String name,DynEnv env){
    int id=toDynamicId(name);
    if (id<0) return env.wrapMethod(this,name);
    else if (id>0) return getDynamicValue(id,env);
    else return super.getDynamicValue(name,env);
  }
  /**
   * Assigning to a method name is ignored; unknown names go to the superclass.
   */
  public int setDynamicValue(String name,Object value,DynEnv env){
    int id=toDynamicId(name);
    if (id<0) return SETD_IGNORE;
    else if (id>0) return setDynamicValue(id,value,env);
    else return super.setDynamicValue(name,value,env);
  }
  /**
   * Only negative ids are dispatched here; field names and unknown names both go to the
   * superclass.
   */
  public Object execDynamicMethod(String name,Object[] args,DynEnv env){
    int id=toDynamicId(name);
    if (id<0){
      return execDynamicMethod(id,args,env);
    }else{
      return super.execDynamicMethod(name,args,env);
    }
  }

  /**
   * Positive ids for script properties. Field_NAME equals Field_name, so "name" and "NAME" reach
   * the same case.
   */
  private static final int
    Field_attributes=1,
    Field_bgColor=2,
    Field_className=3,
    Field_clientHeight=4,
    Field_clientLeft=5,
    Field_clientTop=6,
    Field_clientWidth=7,
    Field_color=8,
    Field_dir=9,
    Field_id=10,
    Field_innerHTML=11,
    Field_lang=12,
    Field_name=13,
    Field_outerHTML=14,
    Field_offsetParent=15,
    Field_offsetLeft=16,
    Field_offsetTop=17,
    Field_offsetWidth=18,
    Field_offsetHeight=19,
    Field_scrollWidth=20,
    Field_scrollHeight=21,
    Field_scrollLeft=22,
    Field_scrollTop=23,
    Field_sourceIndex=24,
    Field_style=25,
    Field_synthetic=26,
    Field_tagName=27,
    Field_title=28,
    Field_NAME=13;

  /**
   * Negative ids for script methods, kept apart from field ids by sign so that one int from
   * toDynamicId can say which kind a name is.
   */
  private static final int
    Method_addBehavior=-1,
    Method_getAttribute=-2,
    Method_getAttributeAsInt=-3,
    Method_getAttributeNode=-4,
    Method_getAttributeNodeNS=-5,
    Method_getAttributeNS=-6,
    Method_getElementsByTagName=-7,
    Method_getElementsByTagNameNS=-8,
    Method_hasAttribute=-9,
    Method_hasAttributeNS=-10,
    Method_insertAdjacentHTML=-11,
    Method_isHomePage=-12,
    Method_load=-13,
    Method_removeAttribute=-14,
    Method_removeAttributeNode=-15,
    Method_removeAttributeNS=-16,
    Method_removeNode=-17,
    Method_setAttribute=-18,
    Method_setAttributeNode=-19,
    Method_setAttributeNodeNS=-20,
    Method_setAttributeNS=-21,
    Method_swapNode=-22;

  /**
   * Integer results are wrapped through env, and a few fields use script_ variants so scripts get
   * "" or NOT_FOUND instead of null. An id with no case returns null.
   */
  private Object getDynamicValue(int id,DynEnv env){
    Object v=null;
    switch (id){
      case Field_NAME:
        v=script_getName();
        break;
      case Field_attributes:
        v=getAttributes();
        break;
      case Field_bgColor:
        v=getBgColor();
        break;
      case Field_className:
        v=script_getClassName();
        break;
      case Field_dir:
        v=getDir();
        break;
      case Field_color:
        v=getColor();
        break;
      case Field_tagName:
        v=getTagName();
        break;
      case Field_id:
        v=script_getId();
        break;
      case Field_innerHTML:
        v=getInnerHTML();
        break;
      case Field_sourceIndex:
        v=env.wrapInt(script_getSourceIndex());
        break;
      case Field_style:
        v=getStyle();
        break;
      case Field_clientWidth:
        v=env.wrapInt(getClientWidth());
        break;
      case Field_clientHeight:
        v=env.wrapInt(getClientHeight());
        break;
      case Field_clientTop:
        v=env.wrapInt(getClientTop());
        break;
      case Field_clientLeft:
        v=env.wrapInt(getClientLeft());
        break;
      case Field_offsetParent:
        v=getOffsetParent();
        break;
      case Field_offsetLeft:
        v=env.wrapInt(getOffsetLeft());
        break;
      case Field_offsetTop:
        v=env.wrapInt(getOffsetTop());
        break;
      case Field_offsetWidth:
        v=env.wrapInt(getOffsetWidth());
        break;
      case Field_offsetHeight:
        v=env.wrapInt(getOffsetHeight());
        break;
      case Field_scrollWidth:
        v=env.wrapInt(getScrollWidth());
        break;
      case Field_scrollHeight:
        v=env.wrapInt(getScrollHeight());
        break;
      case Field_scrollLeft:
        v=env.wrapInt(getScrollLeft());
        break;
      case Field_scrollTop:
        v=env.wrapInt(getScrollTop());
        break;
      case Field_outerHTML:
        v=getOuterHTML();
        break;
      case Field_title:
        v=getTitle();
        break;
      case Field_lang:
        v=getLang();
        break;
      case Field_synthetic:
        v=env.wrapBoolean(getSynthetic());
        break;
    }
    return v;
  }
  /**
   * Each value is converted with env.toStr or env.toBoolean before the typed setter runs.
   * Read-only fields such as the geometry, style and tagName ids return SETD_IGNORE.
   */
  private int setDynamicValue(int id,Object value,DynEnv env){
    switch (id){
      case Field_NAME:
        setName(env.toStr(value));
        break;
      case Field_bgColor:
        setBgColor(env.toStr(value));
        break;
      case Field_className:
        setClassName(env.toStr(value));
        break;
      case Field_dir:
        setDir(env.toStr(value));
        break;
      case Field_color:
        setColor(env.toStr(value));
        break;
      case Field_id:
        setId(env.toStr(value));
        break;
      case Field_innerHTML:
        setInnerHTML(env.toStr(value));
        break;
      case Field_title:
        setTitle(env.toStr(value));
        break;
      case Field_lang:
        setLang(env.toStr(value));
        break;
      case Field_synthetic:
        setSynthetic(env.toBoolean(value));
        break;
      case Field_outerHTML:
        setOuterHTML(env.toStr(value));
        break;
      default:
        return SETD_IGNORE;
    }
    return SETD_OK;
  }
  /**
   * Methods that return nothing break out of the switch and return env's void value, as does
   * "load", which has no action of its own.
   */
  private Object execDynamicMethod(int id,Object[] args,DynEnv env){
    switch (id){
      case Method_getElementsByTagName:
        return getElementsByTagName(env.toStr(args,0));
      case Method_addBehavior:
        return addBehavior(args,env);
      case Method_getAttributeNode:
        return getAttributeNode(env.toStr(args,0));
      case Method_removeAttributeNode:
        return removeAttributeNode((Attr)env.toNative(args,0));
      case Method_setAttributeNode:
        return setAttributeNode((Attr)env.toNative(args,0));
      case Method_removeNode:
        return removeNode(env.toBoolean(args,0));
      case Method_swapNode:
        return swapNode((Node)env.toNative(args,0));
      case Method_isHomePage:
        return env.wrapBoolean(isHomePage(env.toStr(args,0)));
      case Method_load:
        break;
      case Method_getAttribute:{
        String name=env.toStr(args,0);
        // With exactly one argument the name goes through the namespace-aware lookup; a second
        // argument selects case-sensitive matching, and false lowercases the name first.
        String value=(args.length==1)?getAttribute(name):script_getAttribute(name,env.toBoolean(args,1));
        return value;
      }
      case Method_setAttribute:{
        String name=env.toStr(args,0);
        String value=env.toStr(args,1);
        // A third argument chooses case handling the same way as in getAttribute.
        if (args.length==2)
          setAttribute(name,value);
        else
          script_setAttribute(name,value,env.toBoolean(args,2));
        break;
      }
      case Method_getAttributeAsInt:{
        return env.wrapInt(getAttributeAsInt(env.toStr(args,0)));
      }
      case Method_removeAttribute:
        removeAttribute(env.toStr(args,0));
        break;

      case Method_getAttributeNS:
        return getAttributeNS(env.toStr(args,0),env.toStr(args,1));
      case Method_setAttributeNS:
        setAttributeNS(env.toStr(args,0),env.toStr(args,1),env.toStr(args,2));
        break;
      case Method_removeAttributeNS:
        removeAttributeNS(env.toStr(args,0),env.toStr(args,1));
        break;
      case Method_getAttributeNodeNS:
        return getAttributeNodeNS(env.toStr(args,0),env.toStr(args,1));
      case Method_setAttributeNodeNS:
        return setAttributeNodeNS((Attr)env.toNative(args,0));
      case Method_getElementsByTagNameNS:
        return getElementsByTagNameNS(env.toStr(args,0),env.toStr(args,1));
      case Method_hasAttribute:
        return env.wrapBoolean(hasAttribute(env.toStr(args,0)));
      case Method_hasAttributeNS:
        return env.wrapBoolean(hasAttributeNS(env.toStr(args,0),env.toStr(args,1)));
      case Method_insertAdjacentHTML:
        insertAdjacentHTML(env.toStr(args,0),env.toStr(args,1));
        break;
    }
    return env.wrapVoid();
  }

  /* Maps a script name to its id: fields are positive, methods negative, 0 if unknown. */
  private static int toDynamicId(String name){
    int fid=0;
    String field=null;
    // Dispatches first on length and then on one distinguishing character to pick a single
    // candidate. For "clientTop" that is length 9, a second character of 'l' and a ninth of 'p',
    // giving Field_clientTop. A name that only shares those characters fails the final comparison.
    switch (name.length()){
      case 9:
        switch(name.charAt(1)){
          case 'l':
            if (name.charAt(8)=='e'){
              field="className";
              fid=Field_className;
            }else if (name.charAt(8)=='p'){
              field="clientTop";
              fid=Field_clientTop;
            }
            break;
          case 'n':
            field="innerHTML";
            fid=Field_innerHTML;
            break;
          case 'c':
            field="scrollTop";
            fid=Field_scrollTop;
            break;
          case 'u':
            field="outerHTML";
            fid=Field_outerHTML;
            break;
          case 'f':
            field="offsetTop";
            fid=Field_offsetTop;
            break;
          case 'y':
            field="synthetic";
            fid=Field_synthetic;
            break;
        }
        break;
      case 7:
        switch (name.charAt(0)){
          case 'b':
            field="bgColor";
            fid=Field_bgColor;
            break;
          case 't':
            field="tagName";
            fid=Field_tagName;
            break;
        }
        break;
      case 5:
        switch (name.charAt(0)){
          case 'c':
            field="color";
            fid=Field_color;
            break;
          case 't':
            field="title";
            fid=Field_title;
            break;
          case 's':
            field="style";
            fid=Field_style;
            break;
        }
        break;
      case 2:
        field="id";
        fid=Field_id;
        break;
      case 4:
        // For four-letter names the third character separates "name", "lang", "load" and "NAME".
        switch (name.charAt(2)){
          case 'm':
            field="name";
            fid=Field_name;
            break;
          case 'n':
            field="lang";
            fid=Field_lang;
            break;
          case 'a':
            field="load";
            fid=Method_load;
            break;
          case 'M':
            field="NAME";
            fid=Field_NAME;
            break;
        }
        break;
      case 10:
        switch (name.charAt(0)){
          case 'a':
            field="attributes";
            fid=Field_attributes;
            break;
          case 'c':
            field="clientLeft";
            fid=Field_clientLeft;
            break;
          case 's':
            field="scrollLeft";
            fid=Field_scrollLeft;
            break;
          case 'o':
            field="offsetLeft";
            fid=Field_offsetLeft;
            break;
          case 'r':
            field="removeNode";
            fid=Method_removeNode;
            break;
          case 'i':
            field="isHomePage";
            fid=Method_isHomePage;
            break;
        }
        break;
      case 3:
        field="dir";
        fid=Field_dir;
        break;
      case 11:
        switch (name.charAt(1)){
          case 'o':
            field="sourceIndex";
            fid=Field_sourceIndex;
            break;
          case 'c':
            field="scrollWidth";
            fid=Field_scrollWidth;
            break;
          case 'f':
            field="offsetWidth";
            fid=Field_offsetWidth;
            break;
          case 'l':
            field="clientWidth";
            fid=Field_clientWidth;
            break;
          case 'd':
            field="addBehavior";
            fid=Method_addBehavior;
            break;
        }
        break;
      case 8:
        field="swapNode";
        fid=Method_swapNode;
        break;
      case 12:
        switch (name.charAt(0)){
          case 'c':
            field="clientHeight";
            fid=Field_clientHeight;
            break;
          case 'o':
            // The seventh character separates "offsetParent" ('P') from "offsetHeight" ('H').
            switch (name.charAt(6)){
              case 'P':
                field="offsetParent";
                fid=Field_offsetParent;
                break;
              case 'H':
                field="offsetHeight";
                fid=Field_offsetHeight;
                break;
            }
            break;
          case 'g':
            field="getAttribute";
            fid=Method_getAttribute;
            break;
          case 'h':
            field="hasAttribute";
            fid=Method_hasAttribute;
            break;
          case 's':
            // The last character separates "scrollHeight" ('t') from "setAttribute" ('e').
            switch (name.charAt(11)){
              case 't':
                field="scrollHeight";
                fid=Field_scrollHeight;
                break;
              case 'e':
                field="setAttribute";
                fid=Method_setAttribute;
                break;
            }
            break;
        }
        break;
      case 16:
        switch (name.charAt(0)){
          case 'g':
            field="getAttributeNode";
            fid=Method_getAttributeNode;
            break;
          case 's':
            field="setAttributeNode";
            fid=Method_setAttributeNode;
            break;
        }
        break;
      case 14:
        switch (name.charAt(0)){
          case 'h':
            field="hasAttributeNS";
            fid=Method_hasAttributeNS;
            break;
          case 's':
            field="setAttributeNS";
            fid=Method_setAttributeNS;
            break;
          case 'g':
            field="getAttributeNS";
            fid=Method_getAttributeNS;
            break;
        }
        break;
      case 18:
        switch (name.charAt(0)){
          case 'i':
            field="insertAdjacentHTML";
            fid=Method_insertAdjacentHTML;
            break;
          case 'g':
            field="getAttributeNodeNS";
            fid=Method_getAttributeNodeNS;
            break;
          case 's':
            field="setAttributeNodeNS";
            fid=Method_setAttributeNodeNS;
            break;
        }
        break;
      case 20:
        field="getElementsByTagName";
        fid=Method_getElementsByTagName;
        break;
      case 17:
        switch (name.charAt(0)){
          case 'g':
            field="getAttributeAsInt";
            fid=Method_getAttributeAsInt;
            break;
          case 'r':
            field="removeAttributeNS";
            fid=Method_removeAttributeNS;
            break;
        }
        break;
      case 15:
        field="removeAttribute";
        fid=Method_removeAttribute;
        break;
      case 22:
        field="getElementsByTagNameNS";
        fid=Method_getElementsByTagNameNS;
        break;
      case 19:
        field="removeAttributeNode";
        fid=Method_removeAttributeNode;
        break;
    }
    // An identity check comes first, and equals confirms the match otherwise; a candidate that
    // does not match, or no candidate at all, returns 0.
    return (field!=null && (field==name || field.equals(name))) ? fid : 0;
  }
}
