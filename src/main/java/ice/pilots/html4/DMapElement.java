package ice.pilots.html4;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

/**
 * A client-side image map; its areas are the area elements inside it.
 */
public class DMapElement extends DElement implements HTMLMapElement {

  private DNodeList areas;

  protected DMapElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  public HTMLCollection getAreas() {
    // Made on first use and reused afterwards.
    if (areas == null) areas = new DNodeList(this, "area");
    return areas;
  }
}
