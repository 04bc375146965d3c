package ice.storm;

import ice.debug.Debug;
import ice.util.alg.HashArray;

import java.awt.Component;
import java.awt.Container;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Node in a tree of views: each keeps parent, first/last child and next/prev sibling links, and
 * zoom and container are pushed down to children.
 */
public class Viewport {

    /**
     * getName2 compares names by reference, so only the shared NONAME constant or this exact
     * string object counts as an unnamed viewport.
     */
    static               String initialViewportName;

	static final         String NONAME = "view";
    private static       int    viewportCounter = 0;

	private				 final Object dataLock = new Object();

	private              String id;
	private              String name;
	
	protected            Viewport parent = null;
	private              Viewport first;
	private              Viewport last;
	private              Viewport next;
	private              Viewport prev;
	
	DefaultPilotContext pilotContext;

	protected Container container = null;
	protected Pilot pilot = null;
	protected Component pilotComponent = null;

	/**
	 *  If this view is the top level framesert, this field holds the
	 *  top level framset 
	 */
	protected FramesetInfo frameset = null;
	protected FramesetInfo curFrameset = null;
	protected final HashArray params = new HashArray();

	private ViewportGuiParams guiParams;
	private Object[] propertyListeners;

    /**
     *  Zoom factor for this view context.
     */
	protected           int zoom         = 256;
	private             DynamicObject dynamicWrapper;

	/**
	 * Not synchronized; creating viewports on several threads at once may give two viewports the
	 * same id. For example, the second viewport named "view" gets "__view2".
	 */
	private static String makeDefaultId(String name) {
		viewportCounter++;
		return "__"+name+viewportCounter;
	}

	/**
	 *  Creates a new Viewport instance
	 */
	public Viewport() {
		this(null);
	}

	/**
	 *  Creates a new Viewport instance 
	 *
	 *@param  viewportName  viewport name
	 */
	public Viewport(String viewportName) {
		if (viewportName != null) {
			name = viewportName;
		} else {
			name = NONAME;
		}
		id = makeDefaultId(name);
	}

	public String toString() {
		return "{Viewport id=" + id + " name=" + name + "}";
	}


	/**
	 * Gets the id attribute of the Viewport object
	 *
	 * @return    The id value
	 */
	public String getId() {
		return id;
	}

	
	/**
	 * Gets the name attribute of the Viewport object
	 *
	 * @return    The name value
	 */
	public String getName() {
		return name;
	}


	/**
	 * Gets the name attribute of the Viewport object. Apart from
	 * <code>getName()</code> it returns an empty string when the viewport name
	 * is not explicitly specified, that is when the name is an automatically
	 * generated name used for internal service puposes.
	 * 
	 * @return The name value
	 * @see Viewport#getName()
	 */
	public String getName2() {
		return (name == initialViewportName || name == NONAME) ? "" : name;
	}
	
	/**
	 * Sets the name attribute of the Viewport object
	 *
	 * @param  viewportName  The new name value
	 */
	public void setName(String viewportName) {
		if (viewportName == null || viewportName.length() == 0) {
			return;
		}
		// Listeners get the old and new name before the change; pilotContext must already be set
		// or this throws.
		pilotContext.base.sendViewportMessage(this, "nameChange", name, viewportName);
		name = viewportName;
	}


	/**
	 *  Sets the zoom attribute of the Viewport object
	 *
	 *@param  z  The new zoom value
	 */
	public void setZoom(int z) {
		// The pilot may clamp the requested zoom, so children get the value the pilot accepted
		// rather than z.
		Pilot pilot = getPilot();
		if (pilot != null) {
			pilot.setZoom(z);
			zoom = pilot.getZoom();
		} else {
			zoom = z;
		}
        for (Viewport child = first; child != null; child = child.getNextSibling()) {
			child.setZoom(zoom);
        }
	}

	/**
	 *  Gets the zoom attribute of the Viewport object
	 *
	 *@return    The zoom value
	 */
	public int getZoom() {
		return zoom;
	}

	
	/**
	 * Listener arrays are replaced rather than edited under dataLock, so readers of
	 * getPropertyListeners see a consistent snapshot without locking.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		synchronized (dataLock) {
			propertyListeners = ListenerKit.add(propertyListeners, listener);
		}
	}


	public void removePropertyChangeListener(PropertyChangeListener listener) {
		synchronized (dataLock) {
			propertyListeners = ListenerKit.remove(propertyListeners, listener);
		}
	}


	/** 
	 *  Returns the listener array itself without copying it, so callers
	 *  must not modify its elements.
	*/
	final Object[] getPropertyListeners() { return propertyListeners; }


	public void removeAllPropertyChangeListeners() {
		synchronized(dataLock) {
			propertyListeners = null;
		}
	}

	/**
	 *  Gets the container attribute of the Viewport object
	 *
	 *@return    The container value
	 */
	public Container getContainer() {
		return container;
	}

	/**
	 * Returns the top level container of this window. By top level container
	 * it is meant the first ascendning (among other containers) container
	 * for which {@link Container#getParent()} returns <code>null</code>
	 * 
	 * @return top level window for the window (stored in
	 * {@link #container}) and null if {@link #container} is null.
	 */
	public Container getTopLevelContainer() {
		Container cont = container;
		if (cont == null) {
			return cont;
		}
		for (;;) {
			Container p = cont.getParent();
			if (p == null) {
				return cont;
			} else {
				cont = p;
			}
		}
	}
	
	
	/**
	 *  Sets the container attribute of the Viewport object
	 *
	 *@param  cont  The new container value
	 */
	public void setContainer(Container cont) {
		if (Debug.trace && container != null)
			Debug.trace("Replacing AWT container in " + this);
		container = cont;
        for (Viewport child = first; child != null; child = child.getNextSibling()) {
			child.setContainer(cont);
        }
	}

	/**
	 *  Sets the property attribute of the Viewport object
	 *
	 *@param  key    The new property key
	 *@param  value  The new property value
	 */
	public void setProperty(Object key, Object value) {
		params.put(key, value);
	}



	/**
	 *  Removes the property with the given key
	 *
	 *@param  key  The property key
	 */
	public void removeProperty(Object key) {
		params.remove(key);
	}



	/**
	 *  Gets the property attribute of the Viewport object
	 *
	 *@param  key  The property key
	 *@return      The property value
	 */
	public Object getProperty(Object key) {
		return params.get(key);
	}


	/**
	 *  Gets the parameters for the viewport specific graphic tools
	 *
	 *@return    The guiParams value
	 */
	public ViewportGuiParams getGuiParams() {
		return guiParams;
	}


	/**
	 *  Sets the parameters for the viewport specific graphic tools
	 *
	 *@param  guiParams  The new guiParams value
	 */
	public void setGuiParams(ViewportGuiParams guiParams) {
		this.guiParams = guiParams;
	}



	void setPilotContext(DefaultPilotContext pilotContext) {
		this.pilotContext = pilotContext;
	}


	/**
	 *  Returns true if current batch of pilot's commands should be terminated.
	 *
	 *@return    The stopRequested value
	 */
	public boolean isStopRequested() {
		return pilotContext.isStopRequested();
	}



	public void beginFrameset(int[] colValues, int[] colTypes, int[] rowValues, int[] rowTypes) {
		FramesetInfo newFrameset = new FramesetInfo(colValues, colTypes, rowValues, rowTypes);
		// The first call sets the root frameset. Later calls nest under the current one, or are
		// ignored when it has no free slot, which leaves a matching endFrameset moving one level
		// too high.
		if (frameset == null) {
			frameset = newFrameset;
			curFrameset = newFrameset;
		} else if (curFrameset.canAddChild()) {
			curFrameset.addChild(newFrameset);
			curFrameset = newFrameset;
		} else {
			// no space for this child
		}
	}

	public void endFrameset() {
		if (curFrameset != null) {
			curFrameset = curFrameset.getParent();
		}
	}

	
	public boolean addFramesetChild(Viewport viewport) {
		FramesetInfo cf = curFrameset;
		if (cf == null) {
			return false; // frameset not started
		}

		if (cf.canAddChild()) {
			cf.addChild(viewport);
			addChild(viewport);
			return true;
		} else {
			// no space for this frame
			return false;
		}
	}

	public Viewport getNextSibling() {
		return next;
	}

	public Viewport getFirstChild() {
		return first;
	}


	/**
	 * Appends at the end of the sibling list. setParent ignores a viewport that already has a
	 * parent, so re-adding one keeps its old parent link while the sibling links change.
	 */
	public  void addChild(Viewport child) {
		child.setParent(this);
		child.prev = last;
		child.next = null;
		if (last != null) {
			last.next = child;
		} else {
			first = child;
		}
		last = child;
		child.setZoom(zoom);
	}

	/**
	 * Returns null rather than an empty enumeration when there are no children.
	 */
	public Enumeration getChildren() {
		if (first == null) {
			return null;
		} else {
			return new ChildrenEnumerator(first);
		}
	}
	
	private static final class ChildrenEnumerator implements Enumeration {

		private Viewport cursor;

		ChildrenEnumerator(Viewport firstChild) {
			cursor = firstChild;
		}
		
		public boolean hasMoreElements() {
			return cursor != null;
		}

		public Object nextElement() {
			Viewport returnValue = cursor;
			cursor = cursor.getNextSibling();
			return returnValue;
		}
	}

	/**
	 *  Returns the number of child viewports
	 *
	 *@return    The childrenCount value
	 */
	public int getChildrenCount() {
		int count = 0;
		for (Viewport child = first; child != null; child = child.getNextSibling()) {
			count++;
		}
		return count;
	}



	/**
	 *  Gets the n-th child viewport
	 *
	 *@param  n  n is counted starting with 0
	 *@return    The n-th child viewport
	 */
	public Viewport getChildByIndex(int n) {
		Viewport child = first;
		while (n > 0 && child != null) {
			child = child.getNextSibling();
			n--;
		}
		return child;
	}

	
	private String historyId = null;

	/**
	 * Gets the history identifier for the context view. It is built from
	 * the indices of this view in its ancestors and the current location of
	 * the parent's pilot, and is cached after the first computation.
	 * 
	 * @return
	 * The history identifier for the viewport, or the {@link #id} of the
	 * viewport if it has no parent.
	 */
	String getHistoryId() {
		// The result is cached and never recomputed, even if the tree or the parent's location
		// changes later. Each ancestor appends the index of the view on the path below it, from
		// the direct parent up, e.g. "_2_0" followed by "_" and the location. The parent must have
		// a pilot or this throws.
		final String old_id = historyId;
		if (old_id == null) {
            Viewport parent = getParent();
			if (parent == null) { return id; }
            historyId = "";
            Viewport below = this;
            for (Viewport ancestor = parent; ancestor != null; below = ancestor, ancestor = ancestor.getParent()) {
                historyId = historyId + "_" + ancestor.getChildIndex(below);
            }
            historyId = historyId + "_" + parent.getPilot().getCurrentLocation();
		}
		return historyId;
	}

	/**
	 * Returns index of the specified viewport (all viewports are counted,
	 * not only only those that has pilot). -1 is returned when there is no such
	 * child
	 *
	 * @param viewport a child viewport
	 * @return the index of the child, or -1
	 */
	private int getChildIndex(Viewport viewport) {
		int idx = 0;
        for (Viewport child = first; child != null; child = child.getNextSibling(), ++idx) {
            if (child == viewport) return idx;
        }
        return -1;
	}


	/**
	 * returns the parent of this viewport, or null if this is the root
	 * */
	public Viewport getParent() {
		return parent;
	}

	/**
	 * Returns the top parent of the viewport.
	 * @return top parent of the viewport (root). If the viewport has no parent,
	 * returns this (that is the same as <code>isTopLevel()</code> returns true)
	 */
	public Viewport getTopParent() {
		Viewport p, c;
		p = this;
		while ((c = p.getParent()) != null) {
			p = c;
		}
		return p;
	}
	
	void setParent(Viewport parent) {
		if (this.parent != null) {
			// already attached to a parent
			return;
		}
		this.parent = parent;
	}

	public boolean isTopLevel() {
		return parent == null;
	}



	/**
	 *  iterate on each viewport in depth-first order with a {@link  ViewportVisitor}
	 *
	 *@param  v  {@link  ViewportVisitor} to apply to each viewport
	 *@see #findViewportByName(java.lang.String)
	 */
	public void iterate(ViewportVisitor v) {
		if (v == null) {
			return;
		}
		v.visit(this);
        for (Viewport child = first; child != null; child = child.getNextSibling()) {
			child.iterate(v);
        }
	}

	public void getViewAndAllChildren(Vector returnValue) {
		returnValue.addElement(this);
		for (Viewport child = first; child != null; child = child.getNextSibling()) {
			child.getViewAndAllChildren(returnValue);
		}
	}

	/**
	 * searches for a viewport with the indicated name or id
	 * @param name name or viewport id
	 * @return this view or a descendant with the specified name, null if none
	 */
	public Viewport findViewportByName(String name) {
		// A name matches either the generated id or the given name; name must not be null.
		if (name.equals(id) || name.equals(this.name)) { return this; }
		// depth first
		for (Viewport child = first; child != null; child = child.getNextSibling()) {
			Viewport res = child.findViewportByName(name);
			if (res != null) { return res; }
		}
		return null;
	}


	Viewport findViewportByHistoryId(String history_id) {
		if (history_id.equals(getHistoryId())) { return this; }
        for (Viewport child = first; child != null; child = child.getNextSibling()) {
			Viewport tmp = child.findViewportByHistoryId(history_id);
			if (tmp != null) {
				return tmp;
			}
        }
		return null;
	}


	/**
	 * searches a child view with the indicated name or id
	 * @param name name or viewport id
	 * @return child view with the specified name, null if none
	 */
	public Viewport findImmediateChild(String name) {
		for (Viewport child = first; child != null; child = child.getNextSibling()) {
			if (name.equals(child.id) || name.equals(child.name)) { return child; }
		}
		return null;
	}


	public Viewport getImmediateChildWithProperty(Object key, Object value) {
        for (Viewport child = first; child != null; child = child.getNextSibling()) {
            if (child.getProperty(key) == value) { return child; }
        }
		return null;
	}



	/**
	 * searches from this viewport up in its hierarchy to find a viewport
	 * with the indicated name or id
	 * @param name name of viewport id
	 * @return viewport with the specified name, null if none
	 */
	public Viewport findViewportInTreeByName(String name) {
        // Switching on length first skips the string comparisons for most names. "_parent" on a
        // root returns the root itself.
        switch(name.length()) {
        case 4: if ("_top".equals(name)) { return getTopParent(); } break;
        case 5: if ("_self".equals(name)) { return this; } break;
        case 7:
				if ("_parent".equals(name)) {
					Viewport parent = getParent();
					if (parent == null) { parent = this; }
					return parent;
				}
				break;
		}
		// search hierarchically
		Viewport obj = this;
		do {
			Viewport res = obj.findViewportByName(name);
			if (res != null) { return res; }
			obj = obj.getParent();
		} while (obj != null);
		return null;
	}
	

	/**
	 * returns the viewport component
	 *
	 * @see #getPilot()
	 */
	public Component getPilotComponent() {
		return pilotComponent;
	}

	/**
	 * returns the pilot beeing used to show contents of this viewport
	 *
	 * @see #getPilotComponent()
	 */
	public Pilot getPilot() {
		return pilot;
	}

	/**
	 * search for a pilot in this view or its parents
	 * @return the nearest pilot or null if none
	 */
	public Pilot getParentChainPilot() {
		Pilot pilot;
		Viewport view = this;
		do {
			pilot = view.getPilot();
			if (pilot != null) { return pilot; }
			view = view.getParent();
		}
		while (view != null);
		return null;
	}


	protected void setPilot(Pilot pilot) {
		// Any previous pilot is disposed first. Only a leaf view gets a component; views with
		// children are shown through their frameset.
		removePilot();
		this.pilot = pilot;
		this.pilot.setZoom(zoom);
		zoom = this.pilot.getZoom();
		if (first != null) {
			return;		// not the leaf of the hierachy
		}
		pilotComponent = this.pilot.createComponent();
		if (pilotComponent != null && container != null) {
			container.add(pilotComponent);
			// Validation is deferred to the event thread, and the container is re-read there
			// because it may have been nulled by dispose in the meantime.
			pilotContext.base.runOnEventThreadLater(new Runnable() {
				public void run() {
					Container c = container;
					if (c != null) {
						c.validate();
					}
				}
			}, 0);
		}
	}


	protected void removePilot() {
		if (pilot == null) { return; }
		pilot.dispose();
		if (pilotComponent != null) {
			if (container != null) { container.remove(pilotComponent); }
			pilotComponent = null;
		}
		pilot = null;
	}


	/**
	 * disposes resources used by this viewport
	 */
	protected void dispose() {
		removePilot();
		disposeChildren();
		if (pilotContext != null) {
			pilotContext.dispose();
		}
		container = null;
		parent = null;
		pilotContext = null;
	}
	

	/**
	 * Once the children are gone this view becomes a leaf again, so a component released by
	 * copyFramesetAndChildrenFrom or setPilot is recreated.
	 */
	protected void disposeChildren() {
        for (Viewport child = first; child != null; child = child.getNextSibling()) {
			child.dispose();
        }
		last = null;
		first = null;
		// recreate the pilot component if it has been released
		if (pilot != null && pilotComponent == null) {
			pilotComponent = pilot.createComponent();
			if (pilotComponent != null) {
				if (container != null) {
					container.add(pilotComponent);
					container.validate();
				}
			}
		}
		if (frameset != null) {
			frameset.dispose();
		}
		frameset = null;
		curFrameset = null;
	}


	/**
	 * Moves children and frameset rather than sharing them: source loses them, and this view's own
	 * component is removed so that the frameset fills the area.
	 */
	void copyFramesetAndChildrenFrom(Viewport source) {
		if (pilotComponent != null) {
			if (container != null) { container.remove(pilotComponent); }
			pilotComponent = null;
		}
		frameset = source.frameset;
		first = source.first;
		last = source.last;
		source.frameset = null;
		source.last = null;
		source.first = null;
        for (Viewport child = first; child != null; child = child.getNextSibling()) {
			child.parent = this;
			child.setContainer(container);
			child.setZoom(zoom);
        }
	}


	/**
	 * A leaf sizes its pilot component; otherwise the frameset lays out the children.
	 */
	public void viewportLayout(int x, int y, int width, int height) {
		if (pilotComponent != null) {
			pilotComponent.setBounds(x, y, width, height);
		} else if (frameset != null) {
			frameset.layout(x, y, width, height);
		}
	}

	/**
	 * Returns the location of the nearest pilot in the parent chain, or null
	 * if there is no pilot
	 * @return the location of the pilot
	 */
	public String getLocation() {
		Pilot pilot = getParentChainPilot();
		if (pilot != null) {
			return pilot.getCurrentLocation();
		} else {
			return null;
		}
	}

	/**
	 * @return URL to use to resolve relative locations
	 */
	public URL getBaseURL() {
		Pilot p = getParentChainPilot();
		if (p == null) {
			return null;
		}
		return p.getBaseLocation();
	}

	
	/**
	 * @return object wrapper for this viewport
	 */
	public DynamicObject getDynamicWrapper() {
		return dynamicWrapper;
	}

	
	public void setDynamicWrapper(DynamicObject viewportObject) {
		dynamicWrapper = viewportObject;
	}


	public static URL getContextViewBaseURL() {
		URL url = null;
		Viewport v = Scripter.contextViewport();
		if (v != null) {
			url = v.getBaseURL();
		}
		return url;
	}


	/**
	 * Returns DynamicObject that is used as default document for this viewport
	 * @return DynamicObject
	 */
	public DynamicObject getDocumentObject() {
		DynamicObject result = null;
		Pilot pilot = getPilot();
		if (pilot != null) {
			result = pilot.getDocumentObject();
		}
		// Falls back to a proxy when there is no pilot or the pilot has no document, so the result
		// is never null.
		if (result == null) {
			result = new DocumentProxy(this);
		}
		return result;
	}
}
