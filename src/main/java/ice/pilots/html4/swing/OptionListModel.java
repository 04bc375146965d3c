package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * List and combo box model over the options of a select element, taken when the model is made.
 * A selection made in the view is handed to the element unless ignoreItemChange is set.
 */
class OptionListModel extends AbstractListModel implements ComboBoxModel {

	public boolean ignoreItemChange = false;

	private DSelectElement sel;
	private Vector items = new Vector();
	private int selected = -1;
	private int lastCharIndex = -1;

	OptionListModel(DSelectElement sel) {
		this.sel = sel;
		for (DOptionElement opt = sel.firstDOption(); opt != null; opt = sel.nextDOption(opt))
			items.addElement(new String(opt.getTextOrEmptyString()));
		selected = sel.getSelectedIndex();
	}

	public int getSize() {
		return items.size();
	}

	public Object getElementAt(int index) {
		return index >= 0 && index < items.size() ? items.elementAt(index) : null;
	}

	public Object getSelectedItem() {
		return getElementAt(selected);
	}

	/**
	 * Items are matched by identity first, so options with the same text stay apart.
	 */
	public void setSelectedItem(Object item) {
		int i = -1;
		for (int k = 0; k < items.size() && i < 0; k++)
			if (items.elementAt(k) == item)
				i = k;
		if (i < 0)
			i = items.indexOf(item);
		if (i == selected)
			return;
		selected = i;
		if (!ignoreItemChange && i >= 0)
			sel.setSelectedIndexByUser(i);
		// The range -1, -1 is the combo box signal that the selection changed.
		fireContentsChanged(this, -1, -1);
	}

	/**
	 * The next option after the last match whose text starts with c, ignoring case; repeated
	 * presses of one key step through the options that start with it. -1 if none.
	 */
	int getIndexForChar(char c) {
		c = Character.toLowerCase(c);
		int n = items.size();
		for (int k = 1; k <= n; k++) {
			// Starting at lastCharIndex -1 makes the first search begin at item 0. The modulo
			// wraps the search around the list. With no items, nothing is found.
			int i = (lastCharIndex + k) % n;
			String s = ((String) items.elementAt(i)).trim();
			if (s.length() > 0 && Character.toLowerCase(s.charAt(0)) == c) {
				lastCharIndex = i;
				return i;
			}
		}
		return -1;
	}
}
