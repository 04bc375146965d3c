/*
 * A list whose events first pass through the factory, and which jumps to a matching option when a
 * character key is pressed.
 */
package ice.pilots.html4.swing;

import java.awt.AWTEvent;
import java.awt.event.KeyEvent;

import javax.swing.JList;
import javax.swing.ListModel;

class MyList extends JList
{
	private TheFactory factory;

	MyList(TheFactory factory)
	{
		this.factory = factory;
	}

	protected void processEvent(AWTEvent e)
	{
		// The event is handled normally only when the factory returns true; a false result
		// swallows it.
		if (factory.onComponentEvent(this, e))
			super.processEvent(e);
	}

	protected void processKeyEvent(KeyEvent ev)
	{
		if (ev.getID() == KeyEvent.KEY_PRESSED)
			processKeyPress(ev);
		super.processKeyEvent(ev);
	}

	private void processKeyPress(KeyEvent ev)
	{
		char keychar = ev.getKeyChar();
		int index ;
		ListModel model = getModel();
		// Keys that report a zero character skip the lookup.
		if (keychar == '\0')
			return;

		if (model instanceof OptionListModel) {
			index = ((OptionListModel)model).getIndexForChar(keychar);
			// A negative index means no option matched, so the selection stays as it was.
			if (index >= 0)
				setSelectedIndex(index);
		}
	}
}
