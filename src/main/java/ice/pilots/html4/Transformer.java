package ice.pilots.html4;

import ice.util.ICEException;

import java.io.Writer;

import org.w3c.dom.Node;

/**
 * Transforms a DOM tree.
 */
public
interface Transformer
{
  /**
   * Transforms a DOM tree, writing the result to a text sink.
   *
   * @return  true if transform succeeded
   */
  public boolean transform (Node source, Node stylesheet, Writer out)
          throws ICEException;

  /**
   * Same as the Writer form, but the result goes under a DOM node rather than to text.
   */
  public boolean transform (Node source, Node stylesheet, Node target)
          throws ICEException;

}
