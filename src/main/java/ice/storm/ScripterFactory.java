package ice.storm;

import java.util.Enumeration;

/**
 * Finds and creates scripters by alias.
 */
public interface ScripterFactory {
	/** The enabled info registered under the alias, or null. */
	ScripterInfo getScripterInfo(String alias);

	/** A new scripter registered under the alias, or null. */
	Scripter createScripter(String alias);

	/** All registered ScripterInfo records. */
	Enumeration getAllScripterInfos();
}
