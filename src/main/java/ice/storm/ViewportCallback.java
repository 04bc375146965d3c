package ice.storm;

import java.awt.Container;

/**
 * Client side of the viewport life: supplies containers for top-level viewports and hears every
 * viewport message before the listeners. Throwing from processViewportMessage vetoes the message.
 */
public interface ViewportCallback {
	void init(StormBase base);

	Container createTopLevelContainer(Viewport vp);

	/**
	 * Counterpart of createTopLevelContainer for the same viewport.
	 */
	void disposeTopLevelContainer(Viewport vp);

	void processViewportMessage(Viewport vp, String name, Object oldValue, Object newValue);
}
