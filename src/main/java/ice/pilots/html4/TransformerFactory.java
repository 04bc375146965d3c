package ice.pilots.html4;

/**
 * Source of XSLT transformers, installed with DOM.setTransformerFactory; while none is
 * installed, documents are shown untransformed.
 */
public interface TransformerFactory {
  /**
   * Returns a transformer for a document that is to be shown transformed.
   */
  Transformer createTransformer();
}
