package ice.pilots.html4;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

/**
 * The style sheets every document shares: the HTML user-agent sheet (the resource html.css next
 * to this class) and the user sheet, which the embedding program fills through
 * ThePilot.getUserStyleSheet().insertRule.
 */
class CSSManager {
  private static DStyleSheet defaultStyle;
  private static DStyleSheet userStyle;

  private CSSManager() {
  }

  /**
   * Parsed once and shared by every document; synchronized so concurrent first callers get the
   * same sheet.
   */
  static synchronized DStyleSheet getDefaultStyle() {
    if (defaultStyle == null) {
      DStyleSheet s = new DStyleSheet(Names.NS_HTML, null, null, null);
      URL url = CSSManager.class.getResource("html.css");
      try {
        InputStream in = CSSManager.class.getResourceAsStream("html.css");
        if (in != null) {
          Reader r = new InputStreamReader(in, "UTF-8");
          try {
            new CSSBuilder(Names.instance).build(s, r, url);
          } finally {
            r.close();
          }
        }
      } catch (java.io.IOException e) {
        // without the resource, pages show with the initial values only
      }
      // Cached even when the resource is missing or unreadable, so the read is not retried until
      // unload() clears it.
      defaultStyle = s;
    }
    return defaultStyle;
  }

  /**
   * Created empty once; unload() never clears it, so rules inserted by the embedding program
   * survive it.
   */
  static synchronized DStyleSheet getUserStyle() {
    if (userStyle == null) userStyle = new DStyleSheet(Names.NS_HTML, null, null, null);
    return userStyle;
  }

  /** Frees the parsed user-agent sheet; it is read again when next needed. */
  static synchronized void unload() {
    defaultStyle = null;
  }
}
