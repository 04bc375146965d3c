/*
 * Gives the img element typed DOM properties, each getter and setter pair reading or writing one
 * attribute, most of them picked by numeric id. isMap goes through the boolean helpers, so it is
 * true while the attribute exists.
 */
package ice.pilots.html4;

import org.w3c.dom.html.HTMLImageElement;

/**
 * The img element.
 */
public class DImageElement extends DElement implements HTMLImageElement {

  protected DImageElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  /** A server-side map: clicks send the position to the link. */
  public boolean getIsMap() { return getBoolAttr(51); }
  /**
   * True adds the attribute with its own name as the value, and false removes it.
   */
  public void setIsMap(boolean v) { setBoolAttr(51, v); }

  /**
   * lowsrc is looked up by its name string rather than by an id.
   */
  public String getLowSrc() { return getAttribute("lowsrc"); }
  public void setLowSrc(String v) { setAttribute("lowsrc", v); }
  public String getAlign() { return getAttribute(6); }
  public void setAlign(String v) { setAttribute(6, v); }
  public String getAlt() { return getAttribute(8); }
  public void setAlt(String v) { setAttribute(8, v); }
  /**
   * Border, spacing and sizes stay strings as written, with no number parsing here.
   */
  public String getBorder() { return getAttribute(13); }
  public void setBorder(String v) { setAttribute(13, v); }
  public String getHeight() { return getAttribute(45); }
  public void setHeight(String v) { setAttribute(45, v); }
  public String getHspace() { return getAttribute(48); }
  public void setHspace(String v) { setAttribute(48, v); }
  public String getLongDesc() { return getAttribute(56); }
  public void setLongDesc(String v) { setAttribute(56, v); }
  public String getSrc() { return getAttribute(102); }
  public void setSrc(String v) { setAttribute(102, v); }
  public String getUseMap() { return getAttribute(112); }
  public void setUseMap(String v) { setAttribute(112, v); }
  public String getVspace() { return getAttribute(118); }
  public void setVspace(String v) { setAttribute(118, v); }
  public String getWidth() { return getAttribute(119); }
  public void setWidth(String v) { setAttribute(119, v); }
}
