/*
 * Builds the AWT components for an HTML page: the document view, form controls, scrollers and
 * embedded-object containers, each first added to the document panel. checkAwtTree later moves a
 * component into a Scroller's view when its box lies inside a scroll box. AWT mouse events are
 * turned into DOM UI events with coordinates relative to the document panel, and DOM select, focus
 * and blur calls are mapped onto AWT focus and text selection. Radio buttons sharing a name share
 * a CheckboxGroup kept for the factory's lifetime.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.EmbeddedObject;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.pilots.html4.ScrollBox;
import ice.pilots.html4.ThePilot;
import ice.storm.ViewportLayoutManager;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

public class TheFactory extends ComponentFactory
{
	/**
	 * Set by createDocView. createFormControl returns null while it is unset; the other creation
	 * methods, checkAwtTree and the mouse translation use it without a check.
	 */
	DocView docView;
	/**
	 * Both tables are keyed by a radio button's name attribute; this class only adds entries,
	 * never removes them.
	 */
	private Hashtable groups = new Hashtable();
	private Hashtable checkboxes = new Hashtable();

	protected Component createDocView(ThePilot pilot, int scrolling)
	{
		docView = new DocView(this, pilot, cssLayout(), scrolling);
		return docView;
	}

	public ObjectPainter createFormControl(DElement e)
	{
		if (docView == null) return null;

		Component control = null;
		String name = e.getLocalName();
		String att;
		if (name.equalsIgnoreCase("input"))
		{
			att = e.getAttribute("type");
			// A missing type or "text" gives a text field. Any type not matched below leaves
			// control null, so null is returned.
			if (att == null || att.equalsIgnoreCase("text"))
			{
				control = new FormInputText(this, e);
			}
			else if (att.equalsIgnoreCase("password"))
			{
				// Password fields reuse the text control and mask input with '*'; the cast relies
				// on FormInputText being a TextField.
				control = new FormInputText(this, e);
				((TextField)control).setEchoChar('*');
			}
			else if (att.equalsIgnoreCase("button"))
			{
				control = new FormInputButton(this, e, "button");
			}
			else if (att.equalsIgnoreCase("submit"))
			{
				control = new FormInputButton(this, e, "submit");
			}
			else if (att.equalsIgnoreCase("reset"))
			{
				control = new FormInputButton(this, e, "reset");
			}
			else if (att.equalsIgnoreCase("file"))
			{
				control = new FormInputUpload(this, e);
			}
			else if (att.equalsIgnoreCase("checkbox"))
			{
				control = new FormInputCheckbox(this, e, null);
			}
			else if (att.equalsIgnoreCase("radio"))
			{
				// The first radio with a given name creates a CheckboxGroup and an extra Checkbox
				// placed in it, stored as the master. Later radios with the same name reuse both.
				// A radio without a name gets neither a group nor a master.
				Checkbox master = null;
				CheckboxGroup group = null;

				name = e.getAttribute("name");
				if (name != null)
				{
					master = (Checkbox)checkboxes.get(name);
					group = (CheckboxGroup)groups.get(name);
					if (group == null)
					{
						group = new CheckboxGroup();
						master = new Checkbox();
						master.setCheckboxGroup(group);
						groups.put(name, group);
						checkboxes.put(name, master);
					}
				}

				Checkbox cb = new FormInputCheckbox(this, e, master);
				control = cb;
				if (group != null)
				{
					cb.setCheckboxGroup(group);
				}
			}
		}
		else if (name.equalsIgnoreCase("textarea"))
		{
			control = new FormTextArea(this, e);
		}
		else if (name.equalsIgnoreCase("select"))
		{
			// A size above 1 gives a list showing that many rows, for example size="4"; any other
			// value, such as 1, gives a drop-down choice.
			int n = e.getAttributeAsInt("size");
			if (n > 1)
			{
				control = new FormSelectList(this, e, n);
			}
			else
			{
				control = new FormSelectChoice(this, e);
			}
		}

		if (control != null && docView != null)
		{
			// Every new control starts on the document panel; checkAwtTree may later move it into
			// a scroller's view.
			docView.docPanel.add(control);
		}
		return (ObjectPainter)control;
	}

	public ObjectPainter createScroller()
	{
		Scroller s = new Scroller(this);
		docView.docPanel.add(s);
		return s;
	}

	public java.awt.Container createEmbeddedContainer(EmbeddedObject eo, Component c)
	{
		// The container is laid out by a ViewportLayoutManager and sized to the object's preferred
		// size. Its parent, the document panel, is validated so the new child is laid out at once.
		EmbeddedObjectContainer container = new EmbeddedObjectContainer(eo);
		container.setLayout(new ViewportLayoutManager(eo));
		container.setSize(eo.getPrefWidth(), eo.getPrefHeight());
		container.add(c);
		docView.docPanel.add(container);
		container.getParent().validate();
		return container;
	}

	/**
	 * Returns without action while the painter has no box. Outside any scroll box the component
	 * belongs on the document panel and is added only if it is not already there. Inside one, it
	 * is added to that box's Scroller view so it scrolls with the content; if that painter is not
	 * a Scroller, nothing is moved.
	 */
	protected void checkAwtTree(ObjectPainter painter, Component component)
	{
		ObjectBox box = painter.getBox();
		if (box == null) return;

		ScrollBox scroll = box.getAncestorScrollBox();
		if (scroll == null)
		{
			if (docView.docPanel != component.getParent())
			{
				docView.docPanel.add(component);
			}
		}
		else
		{
			ObjectBox scrollBox = scroll.getObjectBox();
			ObjectPainter scroller = scrollBox.getObjectPainter();
			if (scroller instanceof Scroller)
			{
				((Scroller)scroller).getView().add(component);
			}
		}
	}

	public String getMedia()
	{
		return "screen";
	}

	public void dispose()
	{
		if (docView != null) docView.dispose();
	}

	/**
	 * Returns null for clicks and any unlisted event ID, and callers treat null as untranslated.
	 * Drags are reported as mouse moves.
	 */
	private DOMUIEvent toDomEvent(MouseEvent ev)
	{
		DOMUIEvent o = null;
		int x = absoluteX(ev);
		int y = absoluteY(ev);
		int type;
		switch(ev.getID())
		{
			case MouseEvent.MOUSE_DRAGGED:
			case MouseEvent.MOUSE_MOVED:
				type = DOMEvent.MOUSEMOVE; break; // mouse move
			case MouseEvent.MOUSE_PRESSED:
				type = DOMEvent.MOUSEDOWN; break; // mouse down
			case MouseEvent.MOUSE_RELEASED:
				type = DOMEvent.MOUSEUP; break; // mouse up
			case MouseEvent.MOUSE_ENTERED:
				type = DOMEvent.MOUSEOVER; break; // mouse over
			case MouseEvent.MOUSE_EXITED:
				type = DOMEvent.MOUSEOUT; break; // mouse out
			case MouseEvent.MOUSE_CLICKED:
				type = -1;
				if (ev.getSource() == docView.docPanel)
				{
					// a click on the document view gives it the focus
					docView.docPanel.requestFocus();
				}
				break;
			default:
				type = -1;
		}

		if (type >= 0)
		{
			o = createDomUIEvent(type);
			// Client coordinates carry the document panel's own scroll offsets sx and sy as well
			// as the panel-relative position.
			o.setClientCoords(x, y, docView.docPanel.sx, docView.docPanel.sy);
			try
			{
				Component comp = ev.getComponent();
				// Screen coordinates are set only for a showing component, because
				// getLocationOnScreen throws when the component is not on screen.
				if (comp.isShowing())
				{
					Point pt = comp.getLocationOnScreen();
					o.setScreenCoords(pt.x + ev.getX(), pt.y + ev.getY());
				}
			}
			catch(Exception e)
			{
				// screen coordinates are optional; ignore failures
			}
		}
		return o;
	}

	/**
	 * Adds the x location of each component from the event source upward, stopping before the
	 * document panel. For a click at x=5 in a control at x=40 inside a scroller at x=100 whose
	 * view sits at x=0, the result is 5 + 40 + 0 + 100 = 145.
	 */
	private int absoluteX(MouseEvent ev)
	{
		int xOffset = 0;
		for(Component comp = ev.getComponent(); comp != null; comp = comp.getParent())
		{
			if (comp == docView.docPanel) break;
			xOffset += comp.getLocation().x;
		}
		return ev.getX() + xOffset;
	}

	private int absoluteY(MouseEvent ev)
	{
		int yOffset = 0;
		for(Component comp = ev.getComponent(); comp != null; comp = comp.getParent())
		{
			if (comp == docView.docPanel) break;
			yOffset += comp.getLocation().y;
		}
		return ev.getY() + yOffset;
	}

	/**
	 * True lets AWT process the event normally, including events that have no DOM equivalent. When
	 * a DOM handler cancels the default action, the AWT event is consumed and false is returned.
	 */
	protected boolean onComponentMouseEvent(Component control, MouseEvent ev)
	{
		DOMUIEvent e = toDomEvent(ev);
		if (e == null) return true;
		uiEvent(e, ev);

		if (e.isDefaultCancelled())
		{
			ev.consume();
			return false;
		}
		else
		{
			return true;
		}
	}

	/**
	 * Selecting a node only has an effect when its painter is a text component, where all of its
	 * text gets selected.
	 */
	protected void onNodeSelectCall(DNode node)
	{
		ObjectPainter painter = getNodePainter(node);
		if (painter instanceof Component)
		{
			Component comp = (Component)painter;
			if (comp instanceof TextComponent)
			{
				((TextComponent)comp).selectAll();
			}
		}
	}

	/**
	 * Blur is done by giving focus to the component's parent container instead.
	 */
	protected void onNodeBlurEvent(DOMUIEvent ev, DNode node)
	{
		ObjectPainter painter = getNodePainter(node);
		if (painter instanceof Component)
		{
			Component comp = (Component)painter;
			// hand the focus to the parent container
			comp.getParent().requestFocus();
		}
	}

	protected void onNodeFocusEvent(DOMUIEvent ev, DNode node)
	{
		ObjectPainter painter = getNodePainter(node);
		if (painter instanceof Component)
		{
			Component comp = (Component)painter;
			comp.requestFocus();
		}
	}
}
