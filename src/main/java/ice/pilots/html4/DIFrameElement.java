/*
 * Gives the iframe element typed DOM properties, each getter and setter pair reading or writing
 * one attribute by numeric id. It also hands out the embedded viewport's document when there is
 * one.
 */
package ice.pilots.html4;

import ice.storm.DynamicObject;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

/**
 * The iframe element, also made for embed; its content is shown in an embedded viewport.
 */
public class DIFrameElement extends DElement implements HTMLIFrameElement {

  protected DIFrameElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  /** The document of the embedded viewport, null while there is none. */
  public Document getContentDocument() {
    // An embedded object that is not a DOM Document also yields null rather than a cast error.
    DynamicObject d = getEmbeddedDocument();
    return d instanceof Document ? (Document) d : null;
  }

  public String getAlign() { return getAttribute(6); }
  public void setAlign(String v) { setAttribute(6, v); }
  public String getFrameBorder() { return getAttribute(43); }
  public void setFrameBorder(String v) { setAttribute(43, v); }
  /**
   * Sizes and margins come back as the attribute's text, unparsed, so a value such as "50%" stays
   * as written.
   */
  public String getHeight() { return getAttribute(45); }
  public void setHeight(String v) { setAttribute(45, v); }
  public String getLongDesc() { return getAttribute(56); }
  public void setLongDesc(String v) { setAttribute(56, v); }
  public String getMarginHeight() { return getAttribute(57); }
  public void setMarginHeight(String v) { setAttribute(57, v); }
  public String getMarginWidth() { return getAttribute(58); }
  public void setMarginWidth(String v) { setAttribute(58, v); }
  /**
   * setScrolling and setFrameBorder pass any string straight to setAttribute, with no check here
   * for allowed values.
   */
  public String getScrolling() { return getAttribute(97); }
  public void setScrolling(String v) { setAttribute(97, v); }
  public String getSrc() { return getAttribute(102); }
  public void setSrc(String v) { setAttribute(102, v); }
  public String getWidth() { return getAttribute(119); }
  public void setWidth(String v) { setAttribute(119, v); }
}
