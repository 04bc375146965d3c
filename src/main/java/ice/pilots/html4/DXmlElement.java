package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.util.ICEException;

import org.w3c.dom.Document;

/**
 * Element that holds an XML document built from its content and exposes XSL transforms of it to
 * scripts.
 */
public class DXmlElement extends DElement {
  private DDocument genDoc;

  protected DXmlElement(DDocument doc, int tagId) {
    super(doc,tagId);
  }
  void setGeneratedDocument(DDocument domDoc) {
    genDoc=domDoc;
  }
  public org.w3c.dom.Document getGeneratedDocument() {
    return genDoc;
  }
  /**
   * Processes this node's children using the supplied stylesheet.
   *
   * @param stylesheet a org.w3c.dom.Document that contains a stylesheet.
   * @return the result of the transformation
   *
   * @jc:bean description="Processes this node's children using the supplied stylesheet. "
   */
  protected String transformNode(Document stylesheet) throws ICEException {
    return genDoc.transformNode(stylesheet);
  };

  /**
   * Transforms this node and its children using the supplied stylesheet.
   *
   * @param stylesheet a org.w3c.dom.Document that contains a stylesheet.
   * @param output a org.w3c.dom.Document that receives the transformed children.
   *
   * @jc:bean description="Transforms this node and its children using the supplied stylesheet."
   */
  protected void transformNodeToObject(Document stylesheet, Document output) throws ICEException {
    genDoc.transformNodeToObject(stylesheet,output);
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
    // Checked ICEException from a transform is rethrown in the script environment's exception
    // form.
    if(id<0) {
      try {
        return execDynamicMethod(id,args,env);
      } catch(ICEException ex) {
        throw env.wrapException(ex);
      }
    }
    return super.execDynamicMethod(name,args,env);
  }

  private static final int Field_XMLDocument=1;

  private static final int Method_transformNode=-1;
  private static final int Method_transformNodeToObject=-2;

  protected Object getDynamicValue(int id,DynEnv env) {
    switch(id) {
    case Field_XMLDocument: return getGeneratedDocument();
    }
    return null;
  }
  private int setDynamicValue(int id, Object val, DynEnv env) {
    // The assigned value must convert to a DDocument, otherwise the cast throws.
    if(id==Field_XMLDocument) {setGeneratedDocument((DDocument)env.toNative(val)); return SETD_OK;}
    return SETD_IGNORE;
  }

  protected Object execDynamicMethod(int id, Object[] args, DynEnv env) throws ICEException {
    switch(id) {
    case Method_transformNode: return transformNode((Document)env.toNative(args,0));
    case Method_transformNodeToObject: transformNodeToObject((Document) env.toNative(args,0),(Document)env.toNative(args,1)); break;
    }
    return env.wrapVoid();
  }
  /**
   * Names are matched by length first, then by full compare; anything else returns 0 and falls to
   * the superclass.
   */
  private static int toDynamicId(String name) {
    String id=null;
    int idnum=0;
    switch(name.length()) {
    case 11: id="XMLDocument"; idnum=Field_XMLDocument; break;
    case 13: id="transformNode"; idnum=Method_transformNode; break;
    case 21: id="transformNodeToObject"; idnum=Method_transformNodeToObject; break;
    }
    return (id==null || (id!=name && !id.equals(name)))?0:idnum;
  }

}
