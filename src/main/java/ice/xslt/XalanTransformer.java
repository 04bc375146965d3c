/*
 * Applies an XSLT stylesheet, given as a DOM node, to a source DOM node through the JAXP
 * TransformerFactory. One overload puts the output under a caller-given target node. The other
 * builds the output in a fresh DDocument and then serializes it as XML to a Writer with Xalan's
 * serializer. Both return true on success and throw ICEException(1, 4, 17) after any exception.
 */
package ice.xslt;

import ice.debug.Debug;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DOM;
import ice.pilots.html4.Transformer;
import ice.util.ICEException;

import java.io.Writer;
import java.util.Properties;

import javax.xml.transform.dom.DOMResult;

import org.apache.xalan.serialize.DOMSerializer;
import org.apache.xalan.serialize.Serializer;
import org.apache.xalan.serialize.SerializerFactory;
import org.apache.xalan.templates.OutputProperties;
import org.w3c.dom.Node;

public class XalanTransformer implements Transformer {

  /**
   * Being protected, it can only be called from this package or a subclass.
   */
  protected XalanTransformer()  {}

  public boolean transform(Node source, Node stylesheet, Node target) throws ICEException {
    try {
      // A new factory and compiled stylesheet are made on every call; nothing is cached between
      // transforms.
      javax.xml.transform.TransformerFactory tf =
	  javax.xml.transform.TransformerFactory.newInstance();

      javax.xml.transform.Transformer p =
	  tf.newTransformer(new javax.xml.transform.dom.DOMSource(stylesheet));

      // JAXP adds the output nodes as children of target.
      p.transform(new javax.xml.transform.dom.DOMSource(source),
                  new javax.xml.transform.dom.DOMResult(target));

      return true;
    }catch(Exception ex){
      if (Debug.ex) Debug.ex(ex);
    }
      // Reached only when the try block threw; the caught exception is not attached to the
      // ICEException.
      throw new ICEException(1, 4, 17);
  }//end of transform()

  public boolean transform(Node source, Node stylesheet, Writer out) throws ICEException {
    try{
      javax.xml.transform.TransformerFactory tf =
	  javax.xml.transform.TransformerFactory.newInstance();

      javax.xml.transform.Transformer p =
	  tf.newTransformer(new javax.xml.transform.dom.DOMSource(stylesheet));

      javax.xml.transform.Source s = new javax.xml.transform.dom.DOMSource(source);

      DDocument d = DOM.getInstance().createDDocument(false);
      javax.xml.transform.Result r = new javax.xml.transform.dom.DOMResult(d);

      p.transform(s, r);

      // Use the Serializer factory to get the proper serializer
      Properties oprops = OutputProperties.getDefaultMethodProperties("xml");

      Serializer ser = SerializerFactory.getSerializer(oprops);
      ser.setWriter(out);
      DOMSerializer domser = ser.asDOMSerializer();

      // r is the DOMResult built above, so getNode returns d with the transformed tree.
      domser.serialize(((DOMResult) r).getNode());

      return true;
    } catch (Exception ex) {}
    // Here the caught exception is discarded without being traced before the same ICEException is
    // thrown.
    throw new ICEException(1, 4, 17);
  }//end of transform()

}
