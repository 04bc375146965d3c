package ice.pilots.html4;

import ice.storm.DynEnv;

import java.text.BreakIterator;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Text node of an HTML document; text holds its characters and breakOffset the positions where a
 * line may wrap, recomputed whenever the data changes.
 */
public class DTextNode extends DNode implements Text, CharacterData {
  private boolean isPre=false;
  char[] text;
  /**
   * A positive entry is the offset where the next word starts after skipped spaces; a negative
   * entry -k marks a forced line break, with k the offset just past the newline.
   */
  int[] breakOffset;
  int numBreaks=0;

  /**
   * Copies the given range, so later changes to srcChars do not reach this node.
   */
  DTextNode(DDocument doc, char[] srcChars, int srcOffset,int srcCount,boolean pre) {
    super(doc,92);
    isPre=pre;
    text=new char[srcCount];
    System.arraycopy(srcChars,srcOffset,text,0,srcCount);
    init();
  }
  DTextNode(DDocument doc, String string, boolean pre) {
    super(doc,92);
    isPre=pre;
    text=string.toCharArray();
    init();
  }
  private void init() {
    if(isPre)
      initPre();
    else
      initNonPre();
  }
  /**
   * Preformatted text breaks only at newlines; "a\nb" yields one entry, -2.
   */
  private void initPre() {
    numBreaks=0;
    for(int i=0;i<text.length;i++) {
      if(text[i]=='\n')
        numBreaks++;
    }
    breakOffset=new int[numBreaks];
    int breakCount=0;
    for(int i=0;i<text.length;i++) {
      if(text[i]=='\n')
        breakOffset[breakCount++]=-i-1;
    }
  }
  /**
   * Normal text may wrap after spaces, or at word boundaries when the document supplies a word
   * iterator.
   */
  private void initNonPre() {
    numBreaks=0;
    BreakIterator words=null;
    words=doc.getWordIterator();
    if(words!=null) {
      words.setText(new String(text));
      words.first();
      int start=0;
      // Counts every boundary after the first; one is dropped below because the last boundary is
      // the end of the text, which never gets an entry.
      while((start=words.next())!=BreakIterator.DONE) {
        numBreaks++;
      }
      if(numBreaks>0)
        numBreaks--;
    } else {
      // Without an iterator each space or newline gets at most one entry, so the array is big
      // enough; runs of spaces collapse into one entry and leave trailing slots unused, so
      // numBreaks is an upper bound, not the count filled.
      for(int i=0;i<text.length;i++) {
        if(text[i]==' ' || text[i]=='\n')
          numBreaks++;
      }
    }
    breakOffset=new int[numBreaks];
    int breakCount=0;
    int start,end;
    // The counting pass used up the iterator, so it is reset before the filling pass.
    if(words!=null)
      words.setText(new String(text));
    end=start=0;
    while(end<text.length) {
      if(words!=null) {
        if((end=words.next())==BreakIterator.DONE)
          break;
      } else {
        for(;end<text.length;end++) {
          if(text[end]==' ' || text[end]=='\n')
            break;
        }
      }
      // A break at the very end of the text is not recorded.
      if(end>=text.length)
        break;
      if(text[end]=='\n') {
        end++;
        breakOffset[breakCount++]=-end;
        continue;
      }
      // skip the white spaces
      for(;end<text.length && text[end]==' ';end++);
      breakOffset[breakCount++]=end;
    }
  }
  boolean isEmpty() {
    // True only for a node whose data is exactly one space.
    return text.length==1 && text[0]==' ';
  }
  /**
   * Merges following adjacent text siblings with the same isPre into this node; a sibling with the
   * other mode stops the merge.
   */
  public void normalize() {
    if(next!=null && next.tagId==92) {
      DTextNode next=(DTextNode) this.next;
      if(isPre==next.isPre) {
        StringBuffer sb=new StringBuffer();
        synchronized(sb) {
          sb.append(text);
         for(;;) {
            sb.append(next.text);
            // Removing the sibling moves this.next forward, which is what the loop then reads.
            parent.removeDChild(next);
            if(this.next==null || this.next.tagId!=92)
              break;
            next=(DTextNode) this.next;
            if(isPre!=next.isPre)
              break;
          }
          // setData rebuilds the break table for the merged text and bumps the document mutation
          // count.
          setData(sb.toString());
        }
      }
    }
  }
  /**
   * Returns the type of the node.
   * @return 3, the text node type
   * @jc:bean description="Returns the type of the node."
   */
  public short getNodeType() {
    return Node.TEXT_NODE;
  }
  /**
   * Returns the name of the node.
   * @return '#text'
   * @jc:bean description="Returns the name of the node."
   */
  public String getNodeName() {
    return "#text";
  }
  /**
   * Returns the value of the node.
   * @return the data
   * @jc:bean description="Returns the value of the node."
   */
  public String getNodeValue() {
    return getData();
  }
  /**
   * Sets the value of the node.
   * @param nodeValue the data
   * @jc:bean description="Sets the value of the node."
   */
  public void setNodeValue(String nodeValue) {
     setData(nodeValue);
  }
  /**
   * Not used for DTextNode
   */
  protected DNode appendDChild(DNode newChild) {
    return null;
  }
  /**
   * Not used for DTextNode
   */
  protected DNode removeDChild(DNode refChild) {
    return null;
  }
  /**
   * Not used
   */
  protected DNode getFirstDChild() { return null; }
  /**
   * Not used
   */
  protected DNode getLastDChild() { return null; }

  //character data interface

  /**
   * Returns the character data of the node that implements this interface.
   * @return the character data
   * @jc:bean description="Returns the character data of the node that implements this interface."
   */
  public String getData() {
    return new String(text);
  }
  /**
   * Sets the character data of the node that implements this interface.
   * @param data the character data
   * @jc:bean description="Sets the character data of the node that implements this interface."
   */
  public void setData(String data) {
    // Any change to the data must rebuild breakOffset and bump doc.mutation, so every editing path
    // here goes through this method.
    text=data.toCharArray();
    init();
    doc.mutation++;
  }
  /**
   * Returns the number of characters available through data.
   * @return the lenght of the node data.
   * @jc:bean description="Returns the number of characters available through data."
   */
  public int getLength() {
    return text.length;
  }
  /**
   * Extracts a range of data from the node.
   * @param offset Start offset of substring to extract.
   * @param count The number of characters to extract.
   * @return String corresponding to the substring.
   *
   * @jc:bean description="Extracts a range of data from the node"
   */
  public String substringData(int offset, int count) {
    return new String(text,offset,count);
  }
  /**
   * Appends the string to the end of the character data of the node specified.
   * @param arg  String to append at the end of the character data for the node.
   *
   * @jc:bean description="Appends the string to the end of the character data of the node specified."
   */
  public void appendData(String arg) {
    setData(getData()+arg);
  }
  /**
   * Inserts a string at the specified character offset.
   * @param offset The character offset at which to insert.
   * @param arg The String to insert.
   *
   * @jc:bean description="Inserts a string at the specified character offset."
   */
  public void insertData(int offset, String arg) {
    String oldData=getData();
    String newData=oldData.substring(0,offset)+arg+oldData.substring(offset);
    setData(newData);
  }
  /**
   * Not supported; does nothing.
   * @param offset Offset from which to remove characters
   * @param count The number of characters to delete.
   *
   * @jc:bean description="Removes a range of characters from the node"
   */
  public void deleteData(int offset, int count) {
  }
  /**
   * Not supported; does nothing.
   * @param offset The offset from which to start replacing.
   * @param count The number of characters to replace.
   * @param arg The String with which the range must be replaced.
   *
   * @jc:bean description="Replaces the characters starting at the specified character offset with the specified string."
   */
  public void replaceData(int offset, int count, String arg) {
  }

  //text interface
  /**
   * Not supported; always returns null.
   * @param offset The offset at which to split, starting from 0.
   * @return null
   *
   * @jc:bean description="Breaks this node into two nodes at the specified offset, keeping both in the tree as siblings."
   */
  public Text splitText(int offset) {
    return null;
  }
  // DOM Level 3: the whole-text members are refused with NOT_SUPPORTED_ERR, as DDocument does.
  public String getWholeText() {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "getWholeText");
  }
  public Text replaceWholeText(String content) {
    throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "replaceWholeText");
  }
  /**
   * No DTD or schema is read, so no text counts as element content whitespace.
   */
  public boolean isElementContentWhitespace() {
    return false;
  }
  /**
   * Returns a duplicate of this node with the same data and no parent.
   * @param deep ignored, a text node has no children.
   * @return The duplicate node.
   *
   * @jc:bean description="Returns a duplicate of this node"
   */
  public Node cloneNode(boolean deep) {
    return new DTextNode(doc,text,0,text.length,isPre);
  }
  /**
   * The string representation of the node
   * @return the data
   */
  public String toString() {
    return getData();
  }
  /*-----------------------------------------------*
   * Privates DynamicObject Implementation         *
   *-----------------------------------------------*/

  /**
   * Returns a dynamic property or a wrapped method by name.
   * @param name String
   * @param env DynEnv
   * @return Object
   */
  public Object getDynamicValue(String name, DynEnv env) {
    // Ids are positive for fields, negative for methods and 0 when the name is not handled here,
    // in which case the superclass gets it.
    int id=toDynamicId(name);
    if(id<0) return env.wrapMethod(this,name);
    else if(id>0)return getDynamicValue(id,env);

    return super.getDynamicValue(name,env);
  }
  /**
   * Sets a dynamic property by name.
   * @param name String
   * @param val Object
   * @param env DynEnv
   * @return int
   */
  public int setDynamicValue(String name, Object val, DynEnv env) {
    int id=toDynamicId(name);
    // Assigning to a method name is refused with 2.
    if(id<0) return SETD_IGNORE;
    else if(id>0)return setDynamicValue(id,val,env);

    return super.setDynamicValue(name,val,env);
  }

  /**
   * Executes a dynamic method by name.
   * @param name String
   * @param args Object[]
   * @param env DynEnv
   * @return Object
   */
  public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
    int id=toDynamicId(name);
    if(id<0) return execDynamicMethod(id,args,env);
    return super.execDynamicMethod(name,args,env);
  }

  private static final int Field_data=1;
  private static final int Field_length=2;

  private static final int Method_appendData=-1;
  private static final int Method_deleteData=-2;
  private static final int Method_insertData=-3;
  private static final int Method_replaceData=-4;
  private static final int Method_splitText=-5;
  private static final int Method_substringData=-6;

  private Object getDynamicValue(int id,DynEnv env) {
    switch(id) {
    case Field_data: return getData();
    case Field_length: return env.wrapInt(getLength());
    }
    return null;
  }
  private int setDynamicValue(int id, Object val, DynEnv env) {
    if(id==Field_data) {setData(env.toStr(val)); return SETD_OK;}
    // length is read-only; the write is accepted but ignored.
    if(id==Field_length) {return SETD_OK;}
    return SETD_IGNORE;
  }

  private Object execDynamicMethod(int id, Object[] args, DynEnv env) {
    switch(id) {
    case Method_appendData: appendData(env.toStr(args,0)); break;
    case Method_deleteData: deleteData(env.toInt(args,0),env.toInt(args,1)); break;
    case Method_insertData: insertData(env.toInt(args,0),env.toStr(args,1)); break;
    case Method_replaceData: replaceData(env.toInt(args,0),env.toInt(args,1),env.toStr(args,2)); break;
    case Method_splitText: return splitText(env.toInt(args,0));
    case Method_substringData: return substringData(env.toInt(args,0),env.toInt(args,1));
    }
    return env.wrapVoid();
  }
  private static int toDynamicId(String name) {
    String id=null;
    int idnum=0;
    // Picks a candidate by length, and for length 10 by first letter, then confirms with a full
    // compare, so a name of the right length but other spelling yields 0.
    switch(name.length()) {
    case 4: id="data"; idnum=Field_data; break;
    case 6: id="length";idnum=Field_length; break;
    case 9: id="splitText"; idnum=Method_splitText; break;
    case 10:
      switch(name.charAt(0)) {
      case 'a': id="appendData"; idnum=Method_appendData; break;
      case 'd': id="deleteData"; idnum=Method_deleteData; break;
      case 'i': id="insertData"; idnum=Method_insertData; break;
      }
      break;
    case 11: id="replaceData"; idnum=Method_replaceData; break;
    case 13: id="substringData"; idnum=Method_substringData; break;
    }
    return (id==null || (id!=name && !id.equals(name)))?0:idnum;
  }
}
