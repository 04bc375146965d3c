/*
 * Registry of pilot and scripter descriptions loaded from properties streams, plus a
 * file-extension to content-type map that the same loader fills. loadInfos parses each URL once
 * and inserts new pilots before the last registered entry, which stays at the end as the fallback.
 * Lookups take a content type, or derive one from a ContentLoader by trimming its parameters or
 * using the location's extension. That type is matched against the supported patterns, which may
 * use '*', of each enabled pilot.
 */
package ice.storm;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class Cache {
  /**
   * Maps each loaded properties URL to a marker so that loadInfos skips that URL next time.
   */
  Hashtable hashPropURLs = new Hashtable();
  private Vector pilotInfos = new Vector();
  private Vector scripterInfos = new Vector();
  private Hashtable hashByScripterAlias = new Hashtable();
  /**
   * Looked up with the extension including its leading dot, for example ".txt".
   */
  Hashtable fileExtToContentType = new Hashtable();

  void addPilotInfo(PilotInfo pi) {
    pilotInfos.addElement(pi);
  }
  void removePilotInfo(PilotInfo pi) {
    pilotInfos.removeElement(pi);
  }
  void addScripterInfo(ScripterInfo si) {
    // Scripters without aliases are not registered at all; aliases are stored lowercase, and an
    // alias shared with an earlier scripter now points to this one.
    if (si.aliases == null || si.aliases.length <= 0) return;
    scripterInfos.addElement(si);
    for (int i = 0; i < si.aliases.length; ++i) {
      hashByScripterAlias.put(si.aliases[i].toLowerCase(), si);
    }
  }
  void removeScripterInfo(ScripterInfo si) {
    // Unknown scripters are ignored; alias entries are removed even if another scripter has since
    // claimed the same alias.
    if (!scripterInfos.removeElement(si)) return;
    for (int i = 0; i < si.aliases.length; ++i) {
      hashByScripterAlias.remove(si.aliases[i].toLowerCase());
    }
  }
  Enumeration getAllPilotInfos() {
    return pilotInfos.elements();
  }
  Enumeration getAllScripterInfos() {
    return scripterInfos.elements();
  }
  ScripterInfo getScripterInfo(String alias) {
    ScripterInfo scripterInfo
      = (ScripterInfo) hashByScripterAlias.get(alias.toLowerCase());
    // A disabled scripter is reported as absent, the same as an unknown alias.
    if (scripterInfo != null && !scripterInfo.enabled)
      scripterInfo = null;
    return scripterInfo;
  }
  PilotInfo [] getPilotInfos(String contentType) {
    Vector v = new Vector();
    addInfosByContentType(v, contentType);
    PilotInfo [] infos = new PilotInfo[v.size()];
    v.copyInto(infos);
    return infos;
  }
  PilotInfo [] getPilotInfos(ContentLoader cl) {
    Vector v = new Vector();
    // This can also rewrite the loader's content type, as described in extractContentType.
    String contentType = extractContentType(cl);
    addInfosByContentType(v, contentType);
    PilotInfo [] infos = new PilotInfo[v.size()];
    v.copyInto(infos);
    return infos;
  }

  private String extractContentType(ContentLoader cl) {
    String rv = cl.getContentType();
    String extBasedContentType = null;
    // A missing header, or one with no ';' that contains "unknown", is replaced by the
    // extension-based type; "Text/HTML; charset=x" becomes "text/html"; anything else is only
    // lowercased.
    if (rv == null) {
             extBasedContentType = getExtensionBasedType(cl.getLocation());
    } else {
      rv = rv.toLowerCase();
      int semicolonAt = rv.indexOf(';');
      if (semicolonAt >= 0) {
        rv = rv.substring(0, semicolonAt).trim();
      } else if (rv.indexOf("unknown") >= 0) {
                   extBasedContentType = getExtensionBasedType(cl.getLocation());
      } else if (rv.equalsIgnoreCase("text/html")) {
        // kept as delivered
      } else if (rv.equalsIgnoreCase("text/plain")) {
        // kept as delivered
      }
    }
    if (extBasedContentType != null) {
      rv = extBasedContentType;
      // getExtensionBasedType never returns null, so once it is consulted the loader's type is
      // overwritten, with "content/unknown" when no extension matches.
      cl.setContentType(extBasedContentType);
    }
    return rv;
  }

  private String getExtensionBasedType(String location) {
    String rv = "content/unknown";
    String extension = extractFileExtension(location);
    if (extension != null) {
      String ct = (String) fileExtToContentType.get(extension);
      if (ct != null) rv = ct;
    }
    return rv;
  }

  private String extractFileExtension(String location) {
    if (location != null) {
      int lastSlash = location.lastIndexOf('/');
      if (lastSlash >= 0) {
        // Only the part after the last slash is searched, and the path ends at whichever of '?' or
        // '#' comes first: "/a/file.txt?x=1#f" ends at '?' and gives ".txt".
        int fragmentStartsAt = location.indexOf('#',lastSlash+1); 
        int paramsStartAt = location.indexOf('?',lastSlash+1);
        int urlEndsAt = location.length();
        if (fragmentStartsAt >= 0 || paramsStartAt >= 0) {
          urlEndsAt = (  fragmentStartsAt < 0
                       || (paramsStartAt >= 0
                           && fragmentStartsAt > paramsStartAt)) ? paramsStartAt
                       : fragmentStartsAt;
        }
        int lastDot = location.lastIndexOf('.',urlEndsAt-1);
        // The dot must lie in the last path segment and must not be its final character, so
        // "file." and "/dir.v/file" yield null.
        if (lastDot > lastSlash && lastDot != urlEndsAt-1) {
          return location.substring(lastDot, urlEndsAt);
        }
      }
    }
    return null;
  }

  private void addInfosByContentType(Vector v, String contentType) {
    int semicolonAt = contentType.indexOf(';');
    // A semicolon at index 0 is left in place.
    if (semicolonAt >  0) {
      contentType = contentType.substring(0, semicolonAt);
    }
    for (int i = 0; i < pilotInfos.size(); ++i) {
      PilotInfo pilotInfo = (PilotInfo) pilotInfos.elementAt(i);
      if (!pilotInfo.enabled) continue;
      for (int j = 0; j < pilotInfo.supportedContentTypes.length; ++j) {
        // A pilot is added once per matching pattern, so one pilot can appear several times; the
        // order follows pilotInfos, which keeps the fallback last.
        if (matchContentType(pilotInfo.supportedContentTypes[j], contentType)) {
          v.addElement(pilotInfo);
        }
      }
    }
  }

  private boolean matchContentType(String pat, String ct) {
    // The comparison is case-sensitive; only extractContentType lowercases.
    if (pat.indexOf('*') < 0) {
      return pat.equals(ct);
    }
    int slashAt = pat.indexOf('/');
    if (slashAt < 0) { // just pure "*" pattern
      return pat.length() == 1;
    }
    String majorPat = pat.substring(0,slashAt);
    String minorPat = pat.substring(slashAt+1);
    return (    (majorPat.equals("*") || ct.startsWith(majorPat))
             && (minorPat.equals("*") || ct.endsWith(minorPat)));
  }

  boolean isContentTypeSupported(Pilot pilot, ContentLoader contentLoader,
                                 String contentType)
  {
    String pilotClassName = pilot.getClass().getName();
    if (contentType == null) {
              // Deriving the type here may also rewrite the loader's content type.
              contentType = extractContentType(contentLoader);
    }
    // the last entry is left out of the search
    int stop = pilotInfos.size()-1;
    for (int i = 0; i != stop; ++i) {
      PilotInfo pilotInfo = (PilotInfo) pilotInfos.elementAt(i);
      if (pilotInfo.enabled && pilotClassName.equals(pilotInfo.className)) {
        String [] ctArray = pilotInfo.supportedContentTypes;
        for (int k = 0, m = ctArray.length; k != m; ++k) {
          if (matchContentType(ctArray[k], contentType)) return true;
        }
      }
    }
    return false;
  }

  void loadInfos(InputStream is, URL url) {
    try {
      if (url != null) {
        // The URL is marked before parsing, so a load that throws is not retried for it; a null
        // URL is never deduplicated.
        if (hashPropURLs.get(url) != null) return; // no double loading
        hashPropURLs.put(url, "loaded");
      }
      StormPropertiesLoader loader = new StormPropertiesLoader();
      loader.loadProperties(is, url, fileExtToContentType);
      recordPilotInfos(loader.infos);
      recordScripterInfos(loader.scripters);

    } catch (Exception e) {
    }
  }

  private void recordScripterInfos(Vector v) {
    for (int i = 0; i < v.size(); ++i) {
      addScripterInfo((ScripterInfo) (v.elementAt(i)));
    }
  }

  private void recordPilotInfos(Vector v) {
    // Example: with [A, F] registered and [B, C] loaded, the list becomes [A, B, C, F]; on the
    // first load, the last new entry becomes the fallback.
    PilotInfo fallbackPilotInfo = null;
    int size = pilotInfos.size();
    if (size > 0) {
      fallbackPilotInfo = (PilotInfo) (pilotInfos.elementAt(size-1));
      pilotInfos.removeElementAt(size-1);
    }
    for (int i = 0; i < v.size(); ++i) {
      pilotInfos.addElement(v.elementAt(i));
    }
    if (fallbackPilotInfo != null) {
      pilotInfos.addElement(fallbackPilotInfo);
    }
  }
}
