/*
 * Holds the applet element's DOM state: a loaded flag and the applet instance, both set from
 * outside through setLoaded and setApplet. It also provides string accessors for the element's
 * attributes.
 */
package ice.pilots.html4;

import java.applet.Applet;

import org.w3c.dom.html.HTMLAppletElement;

/**
 * The applet element. The applet is started only once the end tag was parsed (isLoaded), so
 * its param children are complete; the running applet is the script's reflection target.
 */
public class DAppletElement extends DElement implements HTMLAppletElement {

  /**
   * This class only ever switches the flag from false to true; nothing here resets it.
   */
  private boolean loaded;
  /**
   * Null until setApplet is called; until then javaReflectionTarget also returns null.
   */
  private Applet applet;

  protected DAppletElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  boolean isLoaded() {
    return loaded;
  }

  void setLoaded() {
    loaded = true;
  }

  public void setApplet(Applet applet) {
    this.applet = applet;
  }

  public Applet getApplet() {
    return applet;
  }

  /** Scripts call the applet's public methods. */
  public Object javaReflectionTarget() {
    return applet;
  }

  /**
   * Each accessor reads or writes the raw attribute string by its numeric id. Size and spacing
   * values such as height and hspace stay strings and are not parsed into numbers.
   */
  public String getAlign() { return getAttribute(6); }
  public void setAlign(String v) { setAttribute(6, v); }
  public String getAlt() { return getAttribute(8); }
  public void setAlt(String v) { setAttribute(8, v); }
  public String getArchive() { return getAttribute(9); }
  public void setArchive(String v) { setAttribute(9, v); }
  public String getCode() { return getAttribute(24); }
  public void setCode(String v) { setAttribute(24, v); }
  public String getCodeBase() { return getAttribute(25); }
  public void setCodeBase(String v) { setAttribute(25, v); }
  public String getHeight() { return getAttribute(45); }
  public void setHeight(String v) { setAttribute(45, v); }
  public String getHspace() { return getAttribute(48); }
  public void setHspace(String v) { setAttribute(48, v); }
  public String getObject() { return getAttribute(68); }
  public void setObject(String v) { setAttribute(68, v); }
  public String getVspace() { return getAttribute(118); }
  public void setVspace(String v) { setAttribute(118, v); }
  public String getWidth() { return getAttribute(119); }
  public void setWidth(String v) { setAttribute(119, v); }
}
