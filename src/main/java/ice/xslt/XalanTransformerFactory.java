package ice.xslt;

import ice.pilots.html4.Transformer;
import ice.pilots.html4.TransformerFactory;

/**
 * Gives the HTML pilot Xalan transformers; install it with
 * DOM.setTransformerFactory.
 */
public class XalanTransformerFactory implements TransformerFactory {

    public Transformer createTransformer() {
        // A new transformer on every call, none shared.
        return new XalanTransformer();
    }
}
