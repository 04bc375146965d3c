package ice.pilots.html4;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLIsIndexElement;

/**
 * The isindex element (a one-line search prompt); not a form control of its own.
 */
public class DIsIndexElement extends DElement implements HTMLIsIndexElement {

  protected DIsIndexElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  public HTMLFormElement getForm() {
    // Looked up on each call; nothing is cached here.
    return DFormElement.parentForm(this);
  }

  public String getPrompt() { return getAttribute(88); }
  public void setPrompt(String v) { setAttribute(88, v); }
}
