package ice.storm;

import java.net.URL;

/**
 * Registration record of one scripter, found by any of its aliases (the code location prefix or
 * script language name).
 */
public class ScripterInfo {
	public String name;
	public String version;
	public String author;
	public String description;
	public String className;
	public String[] aliases;
	public URL[] codeBaseURLs;
	public ClassLoader cl;
	public boolean loaded;
	public boolean enabled = true;

	/**
	 * A disabled record stays registered, but the factory's getScripterInfo returns only enabled
	 * ones.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
