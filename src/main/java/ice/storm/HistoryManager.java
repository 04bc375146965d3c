/*
 * Declares navigation history operations for each viewport, keyed by viewport ID: limits on back
 * and forward history size, reading those lists and the current location, moving back, forward or
 * reloading, and clearing. Because it extends PropertyChangeListener, an implementation also
 * receives property change events.
 */
package ice.storm;

import java.beans.PropertyChangeListener;

/**
 * The history manager handles navigation history for viewports.
 */
public interface HistoryManager extends PropertyChangeListener {
  void setBackHistorySize(int max);
  void setForwardHistorySize(int max);
  int getBackHistorySize();
  int getForwardHistorySize();
  String[] getBackHistory(String viewportId);
  String[] getForwardHistory(String viewportId);
  String getCurrentLocation(String viewportId);
  void reload(String viewportId);
  void goBack(String viewportId);
  void goBack(String viewportId, int steps);
  void goForward(String viewportId);
  void goForward(String viewportId, int steps);
  void goingSomewhere(ContentLoader cl,String viewportId);
  boolean canGoBack(String viewportId);
  boolean canGoForward(String viewportId);
  void clearAllHistories();
  void clearHistoryForViewport(Viewport v);
}
