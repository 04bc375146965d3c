package ice.pilots.html4;

import org.w3c.dom.events.EventListener;

/**
 * Listener lists as copy-on-write arrays of (type, capture flag, listener) triples, so a list
 * can be walked while listeners add or remove themselves. A null type matches every event.
 */
final class DNodeListeners {

  private DNodeListeners() {
  }

  private static int indexOf(Object[] list, String type, boolean useCapture, EventListener l) {
    if (list != null) {
      Boolean capture = useCapture ? Boolean.TRUE : Boolean.FALSE;
      // Entries are triples, so i always points at a type slot.
      for (int i = 0; i < list.length; i += 3) {
        if (list[i + 2] == l && capture.equals(list[i + 1])
            && (type == null ? list[i] == null : type.equals(list[i]))) {
          return i;
        }
      }
    }
    return -1;
  }

  /** Returns the new list; adding a registered triple again changes nothing. */
  static Object[] addEventListener(Object[] list, String type, boolean useCapture, EventListener l) {
    // A null listener is never stored. A duplicate returns the same array object.
    if (l == null || indexOf(list, type, useCapture, l) >= 0) return list;
    int n = list != null ? list.length : 0;
    // Each change builds a fresh array, so a caller still walking the old array sees no change.
    Object[] res = new Object[n + 3];
    if (n != 0) System.arraycopy(list, 0, res, 0, n);
    res[n] = type;
    res[n + 1] = useCapture ? Boolean.TRUE : Boolean.FALSE;
    res[n + 2] = l;
    return res;
  }

  /** Returns the new list, null when it became empty. */
  static Object[] removeEventListener(Object[] list, String type, boolean useCapture, EventListener l) {
    int i = indexOf(list, type, useCapture, l);
    if (i < 0) return list;
    // Removing the last triple gives null, not an empty array. addEventListener also takes null as
    // an empty list.
    if (list.length == 3) return null;
    Object[] res = new Object[list.length - 3];
    System.arraycopy(list, 0, res, 0, i);
    System.arraycopy(list, i + 3, res, i, list.length - i - 3);
    return res;
  }

  /**
   * Calls the listeners registered for the event's type and phase; as DOM Level 2 has it, a
   * capturing listener is not called for events dispatched to its own node.
   */
  static void handleEvent(Object[] list, DOMEvent e, boolean capturePhase) {
    if (list == null) return;
    String type = e.getType();
    // The array passed in is walked, so listeners added or removed during the loop count only from
    // the next dispatch.
    for (int i = 0; i < list.length; i += 3) {
      Object t = list[i];
      // A triple registered with a null type matches any event type.
      if (t != null && !t.equals(type)) continue;
      if (((Boolean) list[i + 1]).booleanValue() == capturePhase) {
        ((EventListener) list[i + 2]).handleEvent(e);
      }
    }
  }
}
