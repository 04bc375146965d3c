package ice.storm;

import java.awt.Container;

/**
 * The older client callback, set with StormBase.setCallback; it is adapted to ViewportCallback and
 * ScripterCallback by CallbackAdapter.
 */
public interface StormCallback {
	void init(StormBase base);

	/** A new container for a top-level viewport, e.g. a new window. */
	Container createTopLevelContainer(Viewport vp);

	/**
	 * Counterpart of createTopLevelContainer for the same viewport.
	 */
	void disposeTopLevelContainer(Viewport vp);

	String prompt(Viewport vp, String message, String defaultValue);

	boolean confirm(Viewport vp, String message);

	void message(Viewport vp, String message);
}
