/*
 * Gives an image-map area typed DOM properties. Each getter and setter pair reads or writes one
 * attribute of the element, picked by numeric id, and the href part comes from DHrefElement.
 */
package ice.pilots.html4;

import org.w3c.dom.html.HTMLAreaElement;

/**
 * An area of a client-side image map (the layout's ObjectBox hit-tests its shape and coords).
 */
public class DAreaElement extends DHrefElement implements HTMLAreaElement {

  protected DAreaElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  public String getAccessKey() { return getAttribute(4); }
  public void setAccessKey(String v) { setAttribute(4, v); }
  public String getAlt() { return getAttribute(8); }
  public void setAlt(String v) { setAttribute(8, v); }
  public String getCoords() { return getAttribute(32); }
  public void setCoords(String v) { setAttribute(32, v); }
  /**
   * Presence is the value, and setting false removes the attribute.
   */
  public boolean getNoHref() { return getBoolAttr(64); }
  public void setNoHref(boolean v) { setBoolAttr(64, v); }
  public String getShape() { return getAttribute(99); }
  public void setShape(String v) { setAttribute(99, v); }
  /**
   * The value is parsed after trimming, so " 3 " gives 3, while a missing value or "x" gives 0.
   */
  public int getTabIndex() { return getIntAttr(107, 0); }
  public void setTabIndex(int v) { setIntAttr(107, v); }
  public String getTarget() { return getAttribute(108); }
  public void setTarget(String v) { setAttribute(108, v); }
}
