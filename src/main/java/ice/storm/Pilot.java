package ice.storm;

import ice.debug.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;

/**
 * Top class for all pilots. The Pilot is created with a default constructor,
 * and is fully initialized when the init method has been called.
 */
public abstract class Pilot {
  StormBase base;
  DefaultPilotContext context;
  /**
   * Zoom is a fixed-point factor where 256 stands for 100 percent.
   */
  protected int zoom = 256;

  /**
   * Initialize the pilot. This method is called when the pilot is
   * ready to be used.
   */
  public void init(String toolkitName) {
    if (Debug.trace) {
      // Needs context to be set already, since getViewportId reads context.view.
      Debug.trace(getClass().getName() + " (" + toolkitName + ") in " + getViewportId());
    }
  }

  /**
   * Dispose the pilot. This method is called when the pilot is not used
   * anymore.
   */
  public void dispose() {
  }

  /**
   * Get the current location for this pilot, i.e. the base location
   * as a string, or null if there is none.
   */
  public String getCurrentLocation() {
    URL url = getBaseLocation();
    if (url != null) {
      return url.toString();
    }
    else {
      return null;
    }
  }

  /**
   * Get the current base location. This method is called when pilots
   * resolve references relative to the current document.
   */
  public URL getBaseLocation() {
    return null;
  }

  /**
   * Set the zoom. The pilot can choose how to handle the zoom.
   *
   * @param zoom the zoom level
   */
  public void setZoom(int zoom) {
    this.zoom = zoom;
  }

  public int getZoom() {
    return zoom;
  }

  /**
   * True if this pilot is detached. A pilot is typically detached if content
   * from another location has been loaded into this pilot without changing
   * the viewport's location.
   */
  public boolean isDetached() {
    return false;
  }

  /**
   * Clear this pilot. This method is typically called when another content
   * is about to be loaded into this pilot.
   *
   * @param contentType the content type of the next content
   */
  public void clear(String contentType) {
  }

  /**
   * Parse the given content. This method is called when a new content
   * is ready to be loaded into the pilot. The ContentLoader is
   * the link to the content.
   *
   * @param contentLoader the content loader
   */
  public void parse(ContentLoader contentLoader) throws IOException {
  }

  /**
   * Resolve the given reference. This method is typically called when a frame
   * or an anchor loads a new location that is a reference.
   *
   * @param ref e.g. "#med" is a reference in a HTML page
   */
  public void gotoRef(String ref) {
  }

  /**
   * True if the given reference can be resolved.
   */
  public boolean refExists(String ref) {
    return false;
  }

  public void stopLoading() {
  }

  /**
   * This method is called by the scripting system to signal that a script
   * has been executed that might have modified the content of this pilot.
   */
  public void modifiedByScript() {
  }

  public void suspend() {
  }

  public void resume() {
  }

  /**
   * Called when memory is scarce.
   */
  public void onLowMemory() {
  }

  /**
   * This method is called when the pilot's GUI component is needed.
   *
   * @return the GUI component or null if the Viewport's default should be used
   */
  public Component createComponent() {
    return null;
  }

  /**
   * This method is called when this pilot's Viewport is being sent to a printer.
   */
  public StormPrinter createPrinter() {
    return null;
  }

  /**
   * Get a property from the window. The default implementation finds nothing.
   *
   * @return the property value or DynamicObject.NOT_FOUND
   */
  public Object getDynamicValueOnWindow(DynamicObject parent, String name, DynEnv dynEnv) {
    return DynamicObject.NOT_FOUND;
  }

  /**
   * Set a property on the window. The default implementation sets nothing
   * and returns 0.
   */
  public int setDynamicValueOnWindow(DynamicObject parent, String name, Object value, DynEnv dynEnv) {
    return DynamicObject.SETD_NOT_FOUND;
  }

  /**
   * Execute a method on the window.
   *
   * @return the value returned from the method or
   *   <code>DynamicObject.NOT_FOUND</code> if there was
   *   no function with that name.
   */
  public Object execDynamicMethodOnWindow(DynamicObject parent, String name, Object[] values, DynEnv dynEnv) {
    return DynamicObject.NOT_FOUND;
  }

  public DynamicObject getDocumentObject() {
    return null;
  }

  /**
   * Return a snapshot of this pilot. The snapshot will be given to the
   * new pilot for future use. The snapshot object returned should
   * not change.
   */
  public Object getSnapshot() {
    return null;
  }

  /**
   * Apply the given snapshot to this pilot.
   */
  public void applySnapshot(Object snapshot) {
  }

  /**
   * Get the scroll position of this pilot.
   *
   * @param rv Point object to fill with values (can be null).
   */
  public Point getScrollPosition(Point rv) {
    return null;
  }

  /**
   * Set the scrolling position in the X
   * and Y axis.
   */
  public void setScrollPosition(int x, int y) {
  }

  /**
   * This method is called as soon as the parsing of this pilot is done.
   */
  public void parsingDone() {
  }

  /**
   * Get the viewport's ID.
   */
  public final String getViewportId() {
    return context.view.getId();
  }

  /**
   * Get this pilot's viewport. Null is returned
   * if the Viewport is not known to the base.
   */
  public final Viewport getPilotViewport() {
    // A viewport no longer known to the base is treated as gone and null is returned.
    Viewport view = context.view;
    if (base.isKnownViewport(view)) {
      return view;
    }
    return null;
  }

  /**
   * Find the viewport with the given name.
   *
   * @return the viewport or null
   */
  public final Viewport findViewportByName(String name) {
    return base.findViewportByName(name);
  }

  /**
   * Get the viewport's property with the given key.
   */
  public final Object getViewportProperty(String key) {
    return context.view.getProperty(key);
  }

  /**
   * Notify interested parties that the state of this pilot has
   * changed. Notice that the state
   * of the pilot at the time of the notification might be different
   * from what is sent in the notification.
   *
   * @param prop the property that was changed.
   * @param oldVal the old value or null if unknown
   * @param newVal the new value (current)
   */
  public final void firePropertyChange(String prop, Object oldVal, Object newVal) {
    base.sendViewportMessage(context.view, prop, oldVal, newVal);
  }

  /**
   * Configure the Viewport as a child of this pilot's viewport.
   */
  public final boolean configureViewport(Viewport view) {
    return base.configureViewport(view, context.view.getId());
  }

  /**
   * Add a child to the Viewport. This method is typically called by pilots
   * that use Viewport to display extra content.
   */
  public final void addViewportChild(Viewport child) {
    // The child is attached to the tree before its context is set, so the context sees it as part
    // of this viewport.
    context.view.addChild(child);
    child.setPilotContext(new DefaultPilotContext(base, child));
  }

  /**
   * Load the given content location into the given Viewport.
   * If there is a scripter for the given location, the code location
   * is evaluated in the destination viewport (or in this pilot's viewport
   * if the destination is not found) instead.
   */
  public final void renderContent(String location, String mimeType, String destViewport) {
    // Names found in this viewport's tree are replaced by that viewport's id; other names pass
    // through unchanged for the base to resolve.
    destViewport = mapViewportName(destViewport);

    Scripter scripter = base.getScripterForCodeLocation(location);
    // A location that a scripter handles as code is run in the target viewport instead of being
    // loaded.
    if (scripter != null) {
      Viewport dest = base.findViewportByName(destViewport);
      if (dest == null) {
        // Falls back to this pilot's own viewport when the target name is not found.
        dest = context.view;
      }
      scripter.evalCodeLocation(dest, location);
    }
    else {
      base.renderContent(location, mimeType, destViewport);
    }
  }

  /**
   * Load the given content into the given Viewport.
   */
  public final void renderContent(ContentLoader cl, String destViewport) {
    destViewport = mapViewportName(destViewport);
    base.renderContent(cl, destViewport);
  }

  public final void renderContentFully(ContentLoader cl, String destViewport) {
    destViewport = mapViewportName(destViewport);
    base.renderContentFully(cl, destViewport);
  }

  private String mapViewportName(String name) {
    Viewport v = context.view.findViewportInTreeByName(name);
    if (v != null) {
      name = v.getId();
    }
    return name;
  }

  /**
   * Clear the content from the given Viewport, readying a pilot for the given content type.
   */
  public final void clearContent(String contentType, String destViewport) {
    destViewport = mapViewportName(destViewport);
    base.clearContent(contentType, destViewport);
  }

  /**
   * Get the stop load request state. Loading should stop soon
   * when this method returns true.
   */
  public final boolean isStopRequested() {
    // Pilots should poll this during long parsing and stop promptly when it turns true.
    return context.isStopRequested();
  }

  /**
   * Repaint the container of this viewport.
   */
  public final void refreshViewport() {
    Component p = context.view.getContainer();
    // No container means nothing is shown yet, so there is nothing to repaint.
    if (p != null) {
      p.repaint();
    }
  }

  /**
   * Tell the base that the viewport is now
   * to be considered as active.
   */
  public final void viewportBecameActive() {
    base.setActiveViewport(context.view);
  }

  public Container getViewportContainer() {
    return context.view.getContainer();
  }

  /**
   * Create a ClassLoader using the base's URL class loader factory.
   *
   * @param urls the URLs to add to the URL class loader
   */
  public final ClassLoader createURLClassLoader(URL[] urls) {
    return base.getURLClassLoaderFactory().createURLClassLoader(urls);
  }

  /**
   * Execute the given Runnable later in the event thread.
   */
  public final void runOnEventThreadLater(Runnable run, long delayMillis) {
    base.runOnEventThreadLater(run, delayMillis);
  }

  /**
   * True if the current thread runs the event thread.
   */
  public boolean isEventThread() {
    return base.isEventThread();
  }

  public final boolean isMimeTypeEnabled(String mimeType) {
    return base.isMimeTypeEnabled(mimeType);
  }

  public final Scripter getScripter(String mimeType) {
    return base.getScripter(mimeType);
  }

  public final Scripter getScripterForCodeLocation(String codeLocation) {
    return base.getScripterForCodeLocation(codeLocation);
  }
}
