package ice.storm;

import ice.debug.Debug;

import java.io.InputStream;
import java.net.URL;

/**
 * The factory with the built-in registration of the pilots that come with the browser. It is
 * loaded first, so its last pilot, the not-supported one for any type, stays the fallback.
 */
public class SimpleFactory extends DefaultFactory {
	static final String DEFAULT_REGISTRATION = "default.storm";

	public SimpleFactory() {
		URL url = SimpleFactory.class.getResource(DEFAULT_REGISTRATION);
		// Without the bundled registration file there are no built-in pilots, and the factory
		// stays empty.
		if (url == null) {
			return;
		}
		try {
			InputStream in = url.openStream();
			try {
				cache.loadInfos(in, url);
			} finally {
				// The stream is closed even when loading fails part way.
				in.close();
			}
		} catch (Exception e) {
			// A broken registration is only logged, so construction never fails.
			if (Debug.ex) {
				Debug.ex(e);
			}
		}
	}
}
