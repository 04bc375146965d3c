package ice.storm;

import java.net.URL;

/**
 * Makes the class loaders for pilot and scripter code bases.
 */
public interface URLClassLoaderFactory {
	/**
	 * Gives one loader for the whole array of code base URLs.
	 */
	ClassLoader createURLClassLoader(URL[] urls);
}
