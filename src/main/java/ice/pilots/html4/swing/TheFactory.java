/*
 * Provides the Swing side of the component factory. It builds the document view, form controls,
 * scrollers and embedded-object containers, adds them to the document panel, and turns component
 * mouse events into DOM UI events. Radio buttons that share a name share a cached ButtonGroup,
 * which also holds an extra unshown button. checkAwtTree moves a component whose box lies inside a
 * scroll box into that Scroller's view. DOM focus, blur and select calls are mapped onto the Swing
 * components. createDocView must run before anything is added, because addComponent goes through
 * docView.
 */
package ice.pilots.html4.swing;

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

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

public class TheFactory extends ComponentFactory 
{
    public DocView docView;

	/**
	 * groups maps a radio name to its ButtonGroup, and hiddenButtons maps the same name to an
	 * extra button that was added to that group.
	 */
	private Hashtable groups;
	private Hashtable hiddenButtons;
	
	protected Component createDocView(ThePilot pilot, int scrolling)
	{
	    docView = new DocView(this, pilot,
						cssLayout(), scrolling);
		return docView;
	}

	public ObjectPainter createFormControl(DElement el)
	{	
		Component c = null;
		String tag = el.getTagName();
		if (tag.equalsIgnoreCase("input")) {
			// A missing type or "text" gives a text field. A type that matches none of the checks
			// below leaves c null, so null is returned.
			String type = el.getAttribute("type");

			// text by default
			if (type == null || type.equalsIgnoreCase("text"))
				c = new FormInputText(this, el);
			else if (type.equalsIgnoreCase("password"))
				c = new FormInputPasswordText(this, el);
			else if (type.equalsIgnoreCase("button"))
				c = new FormInputButton(this, el, "button");
			else if (type.equalsIgnoreCase("submit"))
				c = new FormInputButton(this, el, "submit");
			else if (type.equalsIgnoreCase("reset"))
				c = new FormInputButton(this, el, "reset");
			else if (type.equalsIgnoreCase("checkbox"))
				c = new FormInputCheckbox(this, el);
			else if (type.equalsIgnoreCase("file"))
				c = new FormInputUpload(this, el);
			else if (type.equalsIgnoreCase("radio")) {
				JRadioButton none = null;
				ButtonGroup bg = null;
				String name = el.getAttribute("name");
				// A radio without a name gets a null group and a null hidden button, so it is
				// grouped with no other radio.
				if (name != null) {	
					none = (JRadioButton)hiddenButtons.get(name);
					bg = (ButtonGroup)groups.get(name);
					// The first radio with a given name creates the group and its hidden button,
					// and later radios with that name reuse both.
					if (bg == null) {
						bg = new ButtonGroup();
						none = new JRadioButton();
						bg.add(none);
						groups.put(name, bg);
						hiddenButtons.put(name, none);
					}
				}
				c = new FormInputRadio(this, el, none, bg);
			}
		}
		else if (tag.equalsIgnoreCase("textarea")) {
			c = new FormTextArea(this, el);
		}
		else if (tag.equalsIgnoreCase("select")) {
			int size = el.getAttributeAsInt("size");
			// A size of 1 or less gives a combo box; a larger size builds a list control with that
			// size.
			if (size <= 1) {
				c = new FormSelectChoice(this, el);
				// When the document view has a heavy panel, the combo uses heavyweight popups,
				// since a lightweight popup can be drawn beneath heavyweight components.
				if (docView.heavyPanel != null) {
					((JComboBox)c).setLightWeightPopupEnabled(false);
				}
			}
			else
				c = new FormSelectList(this, el, size);
		}
		if (c != null) {
			// Each control starts hidden.
			c.setVisible(false);
			if (docView != null)
				addComponent(c);
		}
		return (ObjectPainter)c;
	}

	/**
	 * The scroller goes onto the document panel first; setBox may later move it into an enclosing
	 * scroller's view.
	 */
	public ObjectPainter createScroller()
	{
		Scroller c = new Scroller(this);
		addComponent(c);
		return c;
	}

	public Container createEmbeddedContainer(EmbeddedObject eo, Component embedded)
	{
		Container c = new EmbeddedObjectContainer(eo);
		c.setLayout(new ViewportLayoutManager(eo));
		// The container starts at the embedded object's preferred size.
		c.setSize(eo.getPrefWidth(), eo.getPrefHeight());
		c.add(embedded);
		addComponent(c);

		// some Component (Embedded Object Container) has been added
		JComponent docPanel = (JComponent)c.getParent();
		docPanel.revalidate();

		return c;
	}

	private final void addComponent(Component c)
	{
		// This needs createDocView to have run already, because it goes through docView.
		docView.docPanel.add(c);
	}

	protected void checkAwtTree(ObjectPainter op, Component c)
	{
		ObjectBox obox = op.getBox();
		if (obox == null)
			return;
	
		ScrollBox sbox = obox.getAncestorScrollBox();
		// With no enclosing scroll box, the component belongs on the document panel and is added
		// only if it is not already there. Adding it to a container removes it from any previous
		// parent.
		if (sbox == null) {
			if (docView.docPanel != c.getParent())
				addComponent(c);
		}
		else {
			ObjectPainter scroller = sbox.getObjectBox().getObjectPainter();
			// If the scroll box's painter is not a Scroller, the component stays where it is.
			if (scroller instanceof Scroller)
				(((Scroller)scroller).getView()).add(c);
		}
	}

	public String getMedia()
	{
	    return "screen";
	}

	public void dispose() 
	{
	}

// mouse events:
	private final DOMUIEvent _translateMouseEvent(MouseEvent ev)
	{
		DOMUIEvent ui = null;
		int x = _translateX(ev), y = _translateY(ev);

		int id = -1;
		switch (ev.getID()) {
		case MouseEvent.MOUSE_CLICKED:
			// A click on the document panel itself only takes focus there; clicks on other
			// components do nothing here.
			if (ev.getSource() == docView.docPanel)
			    docView.docPanel.requestFocus();	
			break;
		// These are the DOM event type ids passed to createDomUIEvent; a click leaves id
		// at -1, so no DOM event is made for it.
		case MouseEvent.MOUSE_PRESSED:  id = DOMEvent.MOUSEDOWN;
						break;
		case MouseEvent.MOUSE_RELEASED: id = DOMEvent.MOUSEUP;
						break;	
		case MouseEvent.MOUSE_MOVED:  
		case MouseEvent.MOUSE_DRAGGED:  id = DOMEvent.MOUSEMOVE; 
						break;
		case MouseEvent.MOUSE_ENTERED:  id = DOMEvent.MOUSEOVER;
						break;
		case MouseEvent.MOUSE_EXITED:   id = DOMEvent.MOUSEOUT;
						break;
		}
		if (id >= 0) {
			ui = createDomUIEvent(id);
			// Client coordinates are relative to the document panel, and the panel's sx and sy are
			// passed along with them.
			ui.setClientCoords(x, y, docView.docPanel.sx, docView.docPanel.sy);
			try {
				Component c = ev.getComponent();
				// getLocationOnScreen works only while the component is showing. Any exception is
				// ignored, which leaves the screen coordinates unset.
				if (c.isShowing()) {
					Point pt = c.getLocationOnScreen();
					ui.setScreenCoords(pt.x + ev.getX(), pt.y + ev.getY());
				}
			}
			catch (Exception ex) {}
		}
		return ui;
	}

	private final int _translateX(MouseEvent ev)
	{
		// The loop adds up the location of each component from the event's source up to the
		// document panel, giving panel coordinates. For example, x 5 in a control at 40, inside a
		// view at 0, inside a scroller at 100, gives 145.
		int x = 0;
		Component c;
		for (c = ev.getComponent();
			c != null && c != docView.docPanel; 
			c = c.getParent()) 
		{
			x += c.getLocation().x;
		}
		return x + ev.getX();
	}
	
	private final int _translateY(MouseEvent ev)
	{
		int y= 0;

		Component c;
		for (c = ev.getComponent();
			c != null && c != docView.docPanel; 
			c = c.getParent()) 
		{
			y += c.getLocation().y;
		}
		return y + ev.getY();
	}
	
	protected boolean onComponentMouseEvent(Component c, MouseEvent ev)
	{
		DOMUIEvent ui = _translateMouseEvent(ev);

		if ( ui != null ) {
			uiEvent(ui, ev);
		}		
		// Always returns true, so the component still handles the mouse event after the DOM
		// dispatch.
		return true;
	}
		
// nodes:
	protected void onNodeSelectCall(DNode node)
	{
		ObjectPainter op = getNodePainter(node);

		if (op instanceof Component) {
			Component c = (Component)op;
			// A scroll pane is unwrapped to its view, such as the text area of a FormTextArea, so
			// that its text can be selected.
			if (c instanceof JScrollPane)
				c = ((JScrollPane)c).getViewport().getView();
			if (c instanceof JTextComponent)
				((JTextComponent)c).selectAll();
		}
	}

	protected void onNodeBlurEvent(DOMUIEvent ev, DNode node)
	{
		ObjectPainter op = getNodePainter(node);

		if (op instanceof Component) {
			// need to send keyboard focus to the containing panel
			if (op instanceof FormInputRadio || op instanceof FormInputCheckbox) {
				// Only for radios and checkboxes, and only when focus is not moving to another
				// element, keyboard focus goes to the containing panel.
				if (ev.getRelatedTarget() == null) {
					Component c = (Component)op;
					c.getParent().requestFocus();
				}
			}
		}
	}
	
	protected void onNodeFocusEvent(DOMUIEvent ev, DNode node)
	{
		ObjectPainter op = getNodePainter(node);

		if (op instanceof Component) {
			Component c = (Component)op;
			if (c instanceof JScrollPane)
				c = ((JScrollPane)c).getViewport().getView();
			// Focus goes to the inner view when the component is a scroll pane, so the text area
			// itself receives the keyboard.
			c.requestFocus();
		}
	}

	/**
	 * Each factory gets its own radio group caches, so groups are never shared between factories.
	 */
	private final void initCaches() {
		groups = new Hashtable();
		hiddenButtons = new Hashtable();
	}

	public TheFactory() {
		initCaches();
	}
}
