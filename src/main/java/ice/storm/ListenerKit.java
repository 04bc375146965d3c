/*
 * Copy-on-write helpers for listener arrays. Each change returns a new array, or null once it is
 * empty, and leaves the passed array untouched.
 */
package ice.storm;

public class ListenerKit {
	public static Object[] add(Object[] listenerList, Object listener) {
		Object[] newList;
		if (listenerList == null) {
			newList = new Object[1];
		}else {
			int oldLength = listenerList.length;
			newList = new Object[oldLength + 1];
			System.arraycopy(listenerList, 0, newList, 1, oldLength);
		}
		// The new listener goes first, at index 0. Duplicates are not checked.
		newList[0] = listener;
		return newList;
	}
	public static Object[] remove(Object[] listenerList, Object listener) {
		if (listenerList == null) {
			return listenerList;
		}
		int oldLength = listenerList.length;
		for (int i = 0; i != oldLength; ++i) {
			// Matching uses identity, and only the first occurrence is removed.
			if (listenerList[i] == listener) {
				if (oldLength == 1) {
					return null;
				}
				Object[] newList = new Object[oldLength - 1];
				System.arraycopy(listenerList, 0, newList, 0, i);
				System.arraycopy(listenerList, i + 1, newList, i,
								 oldLength - i - 1);
				return newList;

			}
		}
		return listenerList; // was not found in list
	}
}
