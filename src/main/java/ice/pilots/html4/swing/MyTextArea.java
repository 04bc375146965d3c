/*
 * A text area that routes its events through the factory and fires the element's change event when
 * focus leaves with text that differs from the text present when focus arrived.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DTextAreaElement;

import java.awt.AWTEvent;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;

class MyTextArea extends JTextArea
{
	private TheFactory factory;
	private DTextAreaElement element;
	private String startValue;
	
	MyTextArea(int rows, int cols, TheFactory factory, DTextAreaElement element)
	{
		super(rows, cols);
		this.factory = factory;
		this.element = element;
	}

	protected void processEvent(AWTEvent e)
	{
		if (factory.onComponentEvent(this, e))
			super.processEvent(e);
	}


	protected void processFocusEvent(FocusEvent ev)
	{
		switch (ev.getID()) {
			case FocusEvent.FOCUS_GAINED: processFocusGained(ev); break;
			case FocusEvent.FOCUS_LOST: processFocusLost(ev); break;
		}
		super.processFocusEvent(ev);
	}

	private void processFocusGained(FocusEvent ev)
	{
		// Only the first gain after a permanent loss records the text, so a temporary loss and
		// regain keeps the original starting value.
		if (startValue == null)
			startValue = getText();
	}

	private void processFocusLost(FocusEvent ev)
	{
		// A temporary loss, such as switching windows, does not count as leaving the field, and
		// the recorded start value is kept.
		if (ev.isTemporary()) {
			return;
		}

		if (!getText().equals(startValue)) {
			element.dispatchChange();
		}
		// The value is cleared so the next focus gain records a fresh starting text.
		startValue = null;
	}
}
