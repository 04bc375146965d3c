/*
 * Keeps the media of a sheet or rule as an ordered list of trimmed, lower-cased names without
 * duplicates, joined with ", " for its text.
 */
package ice.pilots.html4;

import ice.util.alg.CharKit;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.stylesheets.MediaList;

/**
 * The media of a style sheet, @import or @media rule; empty means all media.
 */
class DMediaList implements MediaList {
  private final Vector media = new Vector();

  DMediaList() {
  }

  public String getMediaText() {
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < media.size(); i++) {
      if (i > 0) b.append(", ");
      b.append(media.elementAt(i));
    }
    return b.toString();
  }

  String getCssText() {
    return getMediaText();
  }

  public void setMediaText(String text) throws DOMException {
    // Clears first, so null leaves the list empty. " screen, print,,screen" keeps "screen" and
    // "print" and reads back as "screen, print".
    media.removeAllElements();
    if (text == null) return;
    String[] m = text.split(",");
    for (int i = 0; i < m.length; i++) appendMedium(m[i]);
  }

  public int getLength() {
    return media.size();
  }

  public String item(int index) {
    return index >= 0 && index < media.size() ? (String) media.elementAt(index) : null;
  }

  public void deleteMedium(String old) throws DOMException {
    // Normalizes the name as appendMedium does, so " print " removes "print". An absent medium
    // throws NOT_FOUND_ERR.
    if (!media.removeElement(CharKit.toLowerCase(old.trim())))
      throw new DOMException(DOMException.NOT_FOUND_ERR, old);
  }

  public void appendMedium(String m) throws DOMException {
    m = CharKit.toLowerCase(m.trim());
    if (m.length() > 0 && !media.contains(m)) media.addElement(m);
  }

  /** True if the list is empty or names "all" or the given medium. */
  boolean matches(String medium) {
    // The medium argument is lowered the same way. A null medium matches only an empty list or one
    // that names all.
    return media.isEmpty() || media.contains("all")
        || (medium != null && media.contains(CharKit.toLowerCase(medium)));
  }
}
