/*
 * Creates pilots and scripters from the info records held in a Cache. Each class is loaded by
 * name, through a class loader built from the info's code-base URLs or through Class.forName when
 * it has none. The loader is stored back in the info so later creations reuse it, and loaded is
 * set once an instance exists. Failures are logged through Debug when enabled and yield null
 * instead of an exception; a pilot info whose class fails is also removed from the cache.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.JVMCapabilities;

import java.net.URL;
import java.util.Enumeration;

public class DefaultFactory implements PilotFactory, ScripterFactory, URLClassLoaderFactory {

	/**
	 * Holds every registered pilot and scripter info; the registration, lookup and support-query
	 * methods all delegate to it.
	 */
	protected Cache cache = new Cache();

	public void addPilotInfo(PilotInfo pi) {
		cache.addPilotInfo(pi);
	}

	public void removePilotInfo(PilotInfo pi) {
		cache.removePilotInfo(pi);
	}

	public void addScripterInfo(ScripterInfo si) {
		cache.addScripterInfo(si);
	}

	public void removeScripterInfo(ScripterInfo si) {
		cache.removeScripterInfo(si);
	}

	public Enumeration getAllPilotInfos() {
		return cache.getAllPilotInfos();
	}

	public Enumeration getAllScripterInfos() {
		return cache.getAllScripterInfos();
	}
	
	/**
	 * Returns null when the name is unregistered, the class is not found or instantiation fails;
	 * the outer Throwable catch also covers errors raised while loading the class.
	 */
	public Scripter createScripter(String scriptName) {
		ScripterInfo scripterInfo = cache.getScripterInfo(scriptName);
		if (scripterInfo == null) {
			return null;
		}

		Scripter scripter = null;

		try {
			Class scripterClass = getScripterClass(scripterInfo);
			if (scripterClass != null) {
				try {
					scripter = (Scripter) scripterClass.newInstance();
					scripterInfo.loaded = true;
				} catch (InstantiationException e) {
					if (Debug.ex) {
						Debug.ex(e);
					}
					// Skip this scripter
				} catch (IllegalAccessException e) {
					if (Debug.ex) {
						Debug.ex(e);
					}
					// Skip this scripter
				}
			}
		} catch (Throwable e) {
			if (Debug.ex) {
				Debug.ex(e);
			}
			// Skip this scripter
		}
		return scripter;
	}

	/**
	 * The loader is built at most once per info; null or empty codeBaseURLs leave cl null, so
	 * Class.forName is used instead.
	 */
	private Class getScripterClass(ScripterInfo scripterInfo) {
		if (scripterInfo.cl == null) {
			URL[] urls = scripterInfo.codeBaseURLs;
			if (urls != null && urls.length != 0) {
				scripterInfo.cl = createURLClassLoader(urls);
			}
		}
		Class scripterClass = null;
		try {
			if (scripterInfo.cl != null) {
				scripterClass = scripterInfo.cl.loadClass(scripterInfo.className);
			} else {
				scripterClass = Class.forName(scripterInfo.className);
			}
		} catch (ClassNotFoundException e) {
			if (Debug.ex) {
				Debug.ex(e);
			}
			// Skip this scripter
		}
		return scripterClass;
	}

	public ScripterInfo getScripterInfo(String scriptName) {
		return cache.getScripterInfo(scriptName);
	}

	/**
	 * Returns null when no info matches the type; otherwise it returns the first candidate that
	 * can be instantiated.
	 */
	public Pilot createPilot(String contentType) {
		PilotInfo[] pilotInfos = cache.getPilotInfos(contentType);
		if (pilotInfos.length == 0) {
			return null;
		}
		return createPilot(pilotInfos);
	}

	public Pilot createPilot(ContentLoader cl) {
		PilotInfo[] pilotInfos = cache.getPilotInfos(cl);
		if (pilotInfos.length == 0) {
			return null;
		}
		return createPilot(pilotInfos);
	}

	/**
	 * Tries the infos in order until one instantiates; e.g. with [A, B] where A fails, A is
	 * dropped from the cache and B's pilot is returned, and null is returned if all fail.
	 */
	private Pilot createPilot(PilotInfo[] pilotInfos) {
		Pilot pilot = null;
		int pi = 0;
		while (pilot == null && pi < pilotInfos.length) {
			PilotInfo info = pilotInfos[pi++];
			try {
				if (info.cl == null && info.codeBaseURLs != null && info.codeBaseURLs.length > 0) {
					info.cl = createURLClassLoader(info.codeBaseURLs);
				}
				if (info.cl != null) {
					pilot = (Pilot) info.cl.loadClass(info.className).newInstance();
				} else {
					pilot = (Pilot) Class.forName(info.className).newInstance();
				}
				info.loaded = true;
			} catch (Throwable e) {
				if (Debug.trace) {
					Debug.trace("Failed to load pilot: " + info.className);
				}
				if (Debug.ex) {
					Debug.ex(e);
				}
				// Removing the info means later requests for the same type skip this class instead
				// of failing on it again.
				cache.removePilotInfo(info); // Do not recreate pilot anymore ...
			}
		}
		return pilot;
	}

	public boolean isContentTypeSupported(Pilot pilot, ContentLoader cl, String contentType) {
		return cache.isContentTypeSupported(pilot, cl, contentType);
	}
	
	/**
	 * Used for both pilot and scripter infos that carry code-base URLs.
	 */
	public ClassLoader createURLClassLoader(URL[] urls) {
		return JVMCapabilities.newURLClassLoader(urls);
	}
}
