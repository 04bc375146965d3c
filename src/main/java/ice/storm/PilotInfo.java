package ice.storm;

import java.net.URL;

/**
 * Registration record of one pilot: its description, class, the content types it handles and
 * where its code comes from. The class loader is made once and kept here.
 */
public class PilotInfo {
	public String name;
	public String version;
	public String author;
	public String description;
	public String className;
	public String[] supportedContentTypes;
	public URL[] codeBaseURLs;
	public ClassLoader cl;
	public boolean loaded;
	public boolean enabled = true;

	/**
	 * True if one of the supported patterns matches, by the rules of the Cache: a star matches all,
	 * a pattern "major/star" a whole major type, anything else must be equal.
	 */
	public boolean isSupportedContentType(String contentType) {
		if (contentType == null || supportedContentTypes == null) {
			return false;
		}
		for (int i = 0; i < supportedContentTypes.length; i++) {
			String pat = supportedContentTypes[i];
			// Without a star the pattern must equal the type exactly, case included.
			if (pat.indexOf('*') < 0) {
				if (pat.equals(contentType)) {
					return true;
				}
				continue;
			}
			int slashAt = pat.indexOf('/');
			// A pattern with a star but no slash matches only when it is the single star.
			if (slashAt < 0) {
				if (pat.length() == 1) {
					return true;
				}
				continue;
			}
			String majorPat = pat.substring(0, slashAt);
			String minorPat = pat.substring(slashAt + 1);
			if ((majorPat.equals("*") || contentType.startsWith(majorPat))
					&& (minorPat.equals("*") || contentType.endsWith(minorPat))) {
				return true;
			}
		}
		return false;
	}
}
