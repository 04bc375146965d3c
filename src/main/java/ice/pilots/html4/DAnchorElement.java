package ice.pilots.html4;

import java.util.Hashtable;

import org.w3c.dom.html.HTMLAnchorElement;

/**
 * The a element. Visited links are those whose address was shown as a document in this run:
 * every document with links records its own address when its links are styled.
 */
public class DAnchorElement extends DHrefElement implements HTMLAnchorElement {

  /**
   * Shared by all documents and never cleared. Keys are addresses without their fragment.
   */
  private static final Hashtable visited = new Hashtable();

  protected DAnchorElement(DDocument doc, int tagId) {
    super(doc, tagId);
  }

  private static String strip(String url) {
    int hash = url.indexOf('#');
    // "page.html#top" becomes "page.html".
    return hash >= 0 ? url.substring(0, hash) : url;
  }

  /** True when the link leads to a document already shown (the fragment is ignored). */
  public boolean getVisited() {
    String here = doc.getURL();
    // Reading this records the current document's address as a side effect, so a link to the page
    // being shown counts as visited.
    if (here != null) visited.put(strip(here), Boolean.TRUE);
    String href = getAttribute(46);
    // Without an href attribute the link is never visited.
    if (href == null) return false;
    String url = getHref();
    return url != null && visited.containsKey(strip(url));
  }

  public String getAccessKey() { return getAttribute(4); }
  public void setAccessKey(String v) { setAttribute(4, v); }
  public String getCharset() { return getAttribute(18); }
  public void setCharset(String v) { setAttribute(18, v); }
  public String getCoords() { return getAttribute(32); }
  public void setCoords(String v) { setAttribute(32, v); }
  public String getHreflang() { return getAttribute(47); }
  public void setHreflang(String v) { setAttribute(47, v); }
  public String getRel() { return getAttribute(90); }
  public void setRel(String v) { setAttribute(90, v); }
  public String getRev() { return getAttribute(91); }
  public void setRev(String v) { setAttribute(91, v); }
  public String getShape() { return getAttribute(99); }
  public void setShape(String v) { setAttribute(99, v); }
  /**
   * 0 when the attribute is absent.
   */
  public int getTabIndex() { return getIntAttr(107, 0); }
  public void setTabIndex(int v) { setIntAttr(107, v); }
  public String getTarget() { return getAttribute(108); }
  public void setTarget(String v) { setAttribute(108, v); }
  public String getType() { return getAttribute(111); }
  public void setType(String v) { setAttribute(111, v); }

  public void blur() { viewCall(CALL_BLUR); }
  public void focus() { viewCall(CALL_FOCUS); }
}
