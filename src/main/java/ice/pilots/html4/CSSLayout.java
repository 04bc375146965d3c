/*
 * Builds a tree of CSS boxes from the DOM document, lays it out, paints it, and routes mouse and
 * key events back to DOM nodes. generate walks the document through gen_r, asking the matcher for
 * one box per element and creating a TextBox per text node, while collecting anchors, focusable
 * elements, counters and the boxes that need embedded object painters. Layout validity is tracked
 * by comparing the private mutation stamp with doc.mutation, and do_layout regenerates when they
 * differ before laying out topBox and the float, fixed and positioned box lists. clear, generate,
 * do_layout, paint and the anchor lookups take layout_lock. The mouse handlers remember the last
 * hovered and pressed box and node so they can synthesize click, double-click, mouseover and
 * mouseout events and apply dynamic styles.
 */
package ice.pilots.html4;

import ice.util.Defs;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

public class CSSLayout {
    /**
     * Read once from a system property; when true, generate calls System.gc twice right after
     * creating the top box.
     */
    static final boolean forceGC = Defs.sysPropertyBoolean("ice.browser.forcegc");
    int breaks[] = new int[1000];

    /**
     * Each PSEUDO_ flag is a distinct bit, so several can be OR-ed into one byte.
     */
    static final byte PSEUDO_NONE = 0x00;
    static final byte PSEUDO_HOVER = 0x01;
    static final byte PSEUDO_ACTIVE = 0x02;
    static final byte PSEUDO_FOCUS = 0x04;
    static final byte PSEUDO_BEFORE = 0x08;
    static final byte PSEUDO_AFTER = 0x10;
    /**
     * Monitor returned by getLock; it guards the box tree, anchors and painters against concurrent
     * paint and layout.
     */
    private Object layout_lock = new Object();

    protected CSSBox topBox = null;
    protected DDocument doc;
    protected CSSMatcher matcher;
    protected ObjectPool objectPool;
    DocumentGui documentGui;
    protected boolean inPrintMode = false;

    OutlinePainter outlinePainter = new OutlinePainter();

    /**
     * Value of doc.mutation recorded at the end of the last generate; clear resets it to 0, so the
     * next layout regenerates whenever doc.mutation is not 0.
     */
    private int mutation = 0;
    /**
     * Kept within 64..4096 by setZoom and passed to CSSAttribs and CSSLookup.apply when the focus
     * outline is parsed.
     */
    int zoom = 256;
    boolean doImageAnimation = true;

    /**
     * Maps a DOM node to a CSSAttribs array indexed by dynamic-style type; read by getDynamicStyle
     * and emptied by generate and clear.
     */
    Hashtable dynamicStyles = new Hashtable();

    // manager for counters
    private CSSCounters counters = new CSSCounters();
    /**
     * Set by resetCounters during a visit; gen_r takes it after visiting a child and removes those
     * counters once the child's subtree is generated, so a reset is scoped to that subtree.
     */
    private Vector resetedCounters = null;

    private CSSBox curParentBox;
    /**
     * Filled while a child's box is created and consumed by gen_r right afterwards: the before-box
     * is added ahead of the children, the after-box after them, and each is set back to null once
     * used.
     */
    CSSBox pseudoBefore = null;
    CSSBox pseudoAfter = null;

    // substitute parent boxes, consumed while generating children
    Hashtable substBoxes = new Hashtable();

    private FloatPainter floatPainter = new FloatPainter();
    private FixedPainter fixedPainter = new FixedPainter();
    /**
     * Holds relatively and absolutely positioned boxes, added through addRelativeBox and
     * addAbsoluteBox and laid out from topBox in do_layout.
     */
    BoxList boxList = new BoxList();

    /**
     * Keys are lower-cased attribute values, so refExists and getRefPos match references without
     * regard to case.
     */
    private Hashtable anchors = new Hashtable();
    /**
     * Reference still to be scrolled to; postLayout retries it after each layout and drops it once
     * getRefPos finds a position.
     */
    private String waitForRef = null;
    CSSBox focusedBox = null;
    private FocusManager focusManager = null;
    private boolean fixedBackgrounds = false;

    DRange selection;
    boolean somethingSelected;

    /**
     * True after clear and false after generate, so do_layout skips a redundant clear(false) on a
     * tree that is already empty.
     */
    private boolean cleared = true;
    int maxOutlineWidth = 0;

    // memory usage checkup
    private int memoryCheckCounter = 0;
    private boolean printback = true;

    private Point eventPos = new Point();
    private CSSBox prevMoveBox;
    private CSSBox prevDownBox;
    private DNode prevMoveNode;
    private DNode prevDownNode;
    private long pressTimeStamp;
    private int clickCounter;
    /**
     * -1 means no pointer position is remembered; otherwise do_layout uses these values to replay
     * a mouseover after regeneration dropped the hovered box.
     */
    private int prevMoveX = -1;
    private int prevMoveY;
    private int prevMoveScrollX;
    private int prevMoveScrollY;
    /**
     * Scratch rectangle and document-space y band of the current selection drag, used by
     * sel_accept.
     */
    private Rectangle sel_tmp = new Rectangle();
    private int sel_y1;
    private int sel_y2;
    private Color documentFocusOutlineColor;
    private int documentFocusOutlineWidth;

    CSSLayout(DDocument doc, CSSMatcher matcher) {
	this.doc = doc;
	this.matcher = matcher;

	selection = doc.getSelection();
    }

    /**
     * Always regenerates the boxes, then lays them out at the top box's minimum width with a
     * height of 100 and returns the size of the resulting bounding box.
     */
    public Dimension getPreferredSize() {
	generate();
	topBox.calcMinMaxWidths();
	topBox.layout(topBox.minWidth, 100,
		FloatManager.newFloatManager(0, topBox.minWidth));

	Rectangle rectangle = new Rectangle();
	topBox.findBoundingBox(rectangle);

	return rectangle.getSize();
    }

    /**
     * Drops references without taking the lock and, unlike clear, does not call topBox.dispose.
     */
    void dispose() {
	topBox = null;
	matcher = null;
	objectPool = null;
	documentGui = null;
	dynamicStyles.clear();
	curParentBox = null;
	resetedCounters = null;
	pseudoBefore = null;
	pseudoAfter = null;
	floatPainter.clear();
	fixedPainter.clear();
	boxList.clear();
	selection.empty();
	anchors.clear();
	waitForRef = null;
	focusedBox = null;
	focusManager = null;
    }

    void setObjectPool(ObjectPool objectPool) {
	this.objectPool = objectPool;
    }

    Object getLock() {
	return layout_lock;
    }

    /**
     * ref must be non-null; it is lower-cased to match how visitElement stores anchors.
     */
    boolean refExists(String ref) {
	boolean exists = false;

	synchronized (getLock()) {
	    exists = anchors.get(ref.toLowerCase()) != null;
	}

	return exists;
    }

    /**
     * Returns the top y of the anchored node's bounding box from the default view, or -1 when no
     * anchor matches; postLayout treats any y of 0 or more as found.
     */
    int getRefPos(String ref) {
	synchronized (getLock()) {
	    DNode node = (DNode) anchors.get(ref.toLowerCase());

	    if (node != null) {
		Rectangle rectangle = new Rectangle();
		TheView view = (TheView) doc.getDefaultView();
		view.findBoundingBox(node, rectangle) ;
		return rectangle.y;
	    }
	}

	return -1;
    }

    void setWaitForRef(String ref) {
	waitForRef = ref;
    }

    /**
     * Values outside 64..4096 are ignored; setZoom(512) stores 512 and bumps doc.mutation so
     * validateLayout requests a reflow, while setZoom(32) changes nothing.
     */
    public void setZoom(int zoom) {
	if (zoom >= 64 && zoom <= 4096) {
	    this.zoom = zoom;
	    doc.mutation++;
	    validateLayout();
	}
    }

    public int getZoom() {
	return zoom;
    }

    void clear() {
	clear(true);
    }

    /**
     * A full clear also resets the cursor and asks the GUI to clear; do_layout passes false so the
     * GUI is left alone while the tree is rebuilt.
     */
    private void clear(boolean full) {
	mutation = 0;

	if (documentGui != null && full) {
	    documentGui.setCursor(Cursor.DEFAULT_CURSOR);
	    documentGui.reqClear();
	}

	synchronized (getLock()) {
	    prevDownBox = null;
	    prevMoveBox = null;
	    prevDownNode = null;
	    prevMoveNode = null;
	    clickCounter = 0;
	    pressTimeStamp = 0;

	    selection.empty();
	    dynamicStyles.clear();
	    anchors.clear();
	    counters.clear();

	    if (topBox != null) {
		topBox.dispose();
		topBox = null;
	    }

	    curParentBox = null;
	    focusedBox = null;
	    floatPainter.clear();
	    fixedPainter.clear();
	    boxList.clear();

	    if (focusManager != null) {
		focusManager.clearElements(full);
	    }

	    fixedBackgrounds = false;
	    outlinePainter.clear();
	    cleared = true;
	}
    }

    /**
     * Unlike isLayoutValid and validateLayout, this does not check documentGui for null, so a GUI
     * must be set before it is called.
     */
    public void checkAutoLayout() {
	if (doc.mutation != mutation) {
	    documentGui.reqReflow();
	}
    }

    /**
     * Without a GUI the layout always counts as valid.
     */
    boolean isLayoutValid() {
	if (documentGui == null) {
	    return true;
	}

	return doc.mutation == mutation;
    }

    void validateLayout() {
	if (documentGui == null) {
	    return;
	}

	if (doc.mutation != mutation) {
	    documentGui.reqReflow();
	} else {
	    documentGui.reqRepaint();
	}
    }

    public void setDocumentGui(DocumentGui documentGui) {
	this.documentGui = documentGui;
    }

    public int getWidth() {
	if (topBox != null) {
	    return topBox.width;
	} else {
	    return 0;
	}
    }

    public int getHeight() {
	if (topBox != null) {
	    return topBox.height;
	} else {
	    return 0;
	}
    }

    /**
     * True when fixedPainter holds boxes or visitElement saw a background image with bit 4 of
     * background_params set.
     */
    public boolean containsFixedBoxes() {
	if (fixedPainter != null) {
	    return !fixedPainter.isEmpty() || fixedBackgrounds;
	} else {
	    return false;
	}
    }

    /**
     * Paint order sets the stacking: white canvas, root background, negative z-index floats,
     * normal flow, positive z-index floats, positioned boxes, then outlines on top of everything.
     */
    public void paint(Graphics g) {
	outlinePainter.clear();

	synchronized (getLock()) {
	    // the canvas covers the whole view (white where no background is set), not only the document
	    Rectangle clip = g.getClipBounds();
	    // The fill covers both the document and the clip; a 800x600 document with a clip of
	    // 0,0,1024,768 is filled to 1024x768.
	    int cw = getWidth(), ch = getHeight();
	    if (clip != null) {
		cw = Math.max(cw, clip.x + clip.width);
		ch = Math.max(ch, clip.y + clip.height);
	    }
	    g.setColor(Color.white);
	    g.fillRect(0, 0, cw, ch);
	    if (topBox != null) {
		topBox.paintBackground(g, clip, 0, 0, cw, ch, 0);
		floatPainter.paintNegativeZ_Indices(g);
		topBox.paint(g);
		floatPainter.paintPositiveZ_Indices(g);
		boxList.paint(g);
		outlinePainter.paint(g);
	    }
	}

	// Draws one rectangle per pixel of outline width, each inset by i; width 3 gives rectangles
	// inset by 0, 1 and 2. A focus manager must exist whenever an outline color is configured.
	if (documentFocusOutlineColor != null && getFocusManager().isFrameFocused()) {
	    g.setColor(documentFocusOutlineColor);

	    for (int i = 0; i < documentFocusOutlineWidth; i ++) {
		g.drawRect(i, i, getWidth() - 1 - i*2, getHeight() - 1 - i*2);
	    }
	}
    }

    /**
     * Fixed boxes are painted only here, separately from paint.
     */
    public void paintFixed(Graphics g) {
	if (fixedPainter != null) {
	    fixedPainter.paintNegativeZ_Indices(g);
	    fixedPainter.paintPositiveZ_Indices(g);
	}
    }

    public void layout(int width, int height) {
	do_layout(width, height);
    }

    /**
     * Re-reads the focus outline property on every layout, regenerates the boxes when the document
     * changed, then lays out the tree under the lock.
     */
    private void do_layout(int width, int height) {
	checkDocumentFocusOutline();

	if (documentGui != null) {
	    documentGui.setCursor(Cursor.DEFAULT_CURSOR);
	}

	doc.notifyLayoutBegin();

	// clear(false) empties the old tree but keeps the GUI state before generate builds a new one.
	if (mutation != doc.mutation) {
	    if (!cleared) {
		clear(false);
	    }

	    generate();
	}

	synchronized (getLock()) {
	    floatPainter.clear();

	    if (topBox == null) {
		doc.notifyLayoutEnd();

		return;
	    }

	    // Minimum and maximum widths must be known before layout, and the origin is reset so the
	    // top box starts at 0,0.
	    topBox.calcMinMaxWidths();
	    topBox.ox = 0;
	    topBox.oy = 0;

	    int w = width;
	    topBox.width = w;

	    FloatManager floatManager = FloatManager.newFloatManager(0, w);
	    topBox.layout(w, height, floatManager);
	    // The top box height is extended by the value floatManager.skipTill(w) returns, before the
	    // manager is disposed.
	    topBox.height += floatManager.skipTill(w);

	    // Only the first floater is handed over; find_inpainter later walks the chain from
	    // getFirst through next.
	    CSSBox floater = floatManager.getFirstFloater();

	    if (floater != null) {
		floatPainter.add(floater);
	    }

	    floatManager.dispose();
	    fixedPainter.layout(width, height);
	    boxList.layout(topBox);

	    // Keeps the width at least the minimum width; with w = 300 and minWidth = 450 the top box
	    // width becomes 450.
	    if (w < topBox.minWidth && topBox.width < topBox.minWidth) {
		topBox.width = topBox.minWidth;
	    }
	}

	if (focusManager != null) {
	    focusManager.layoutComplete();
	}

	doc.notifyLayoutEnd();

	// A pointer is still inside but its hovered box was dropped by regeneration, so the hover is
	// recomputed without dispatching an event.
	if (prevMoveX != -1 && prevMoveBox == null) {
	    doMouseOver(null, prevMoveX, prevMoveY, prevMoveScrollX,
		prevMoveScrollY, false);
	}
    }

    /**
     * Scrolls to a pending reference only once its anchor has a position; otherwise waitForRef
     * stays for the next layout.
     */
    public void postLayout() {
	if (waitForRef != null) {
	    int y = getRefPos(waitForRef) ;

	    if (y >= 0) {
		waitForRef = null;

		if (documentGui != null) {
		    documentGui.setScrollPosition(0, y);
		}
	    }
	}
    }

    void addFixedBox(CSSBox box) {
	fixedPainter.add(box);
    }

    void addRelativeBox(CSSBox parent, CSSBox child) {
	boxList.addChild(parent, child);
    }

    void addAbsoluteBox(CSSBox parent, CSSBox child) {
	boxList.addChild(parent, child);
    }

    public FocusManager getFocusManager() {
	return focusManager;
    }

    void setFocusManager(FocusManager focusManager) {
	this.focusManager = focusManager;
    }

    /**
     * Resets all per-tree state under the lock, builds the box tree, then creates object painters
     * outside the lock.
     */
    private void generate() {
	int topBoxMutation = 0;
	Vector scrollBoxes = new Vector();

	synchronized (getLock()) {
	    prevDownBox = null;
	    prevMoveBox = null;
	    prevDownNode = null;
	    prevMoveNode = null;
	    // The stamp is taken before building, so if the document changes during generation,
	    // mutation stays behind doc.mutation and the next layout regenerates.
	    topBoxMutation = doc.mutation;
	    focusedBox = null;

	    dynamicStyles.clear();
	    anchors.clear();
	    counters.clear();
	    floatPainter.clear();
	    fixedPainter.clear();
	    boxList.clear();
	    maxOutlineWidth =  0;

	    // rebuild css cache
	    matcher.build();

	    DElement element = (DElement) doc.getDocumentElement();

	    // Returning here skips the object pass and the stamp update, so the layout stays invalid.
	    if (element == null) {
		return;
	    }

	    curParentBox = null;
	    // With curParentBox null, visitElement creates the root box.
	    topBox = visitElement(element);

	    if (forceGC) {
		System.gc();
		System.gc();
	    }

	    gen_r(element, topBox, scrollBoxes);

	    curParentBox = null;
	    substBoxes.clear();
	    cleared = false;
	}

	// Iframes get painters with no box; each collected scroll box gets an ObjectBox child bound to
	// its painter.
	if (objectPool != null) {
	    objectPool.beginCreating();
	    DNodeList nodeList = (DNodeList) doc.getIFrames();
	    int length = nodeList.getLength();

	    for (int i = 0; i < length; i++) {
		DElement elem = (DElement) nodeList.item(i);
		ObjectPainter painter =
		    objectPool.createEmbeddedObjectPainter(elem, null);

		if (painter != null) {
		    painter.setBox(null);
		}
	    }

	    // create object painters for the collected boxes and attach an
	    // ObjectBox to each of them
	    int size = scrollBoxes.size();

	    // Boxes without a DOM element or without a painter are skipped.
	    for (int i = 0; i != size; i++) {
		CSSBox box = (CSSBox) scrollBoxes.elementAt(i);
		DElement el = (DElement) box.getDomNode();

		if (el != null) {
		    ObjectPainter op = objectPool.createEmbeddedObjectPainter(
			el, box);

		    if (op != null) {
			ObjectBox objectBox = new ObjectBox(op, this);
			box.addChild(objectBox);
			initObjectBox(objectBox, op);
		    }
		}
	    }

	    objectPool.endCreating();
	}

	// The stamp is stored only after all boxes and painters exist.
	scrollBoxes.removeAllElements();
	mutation = topBoxMutation;
	doc.notifyLayoutBuilt();
    }

    /**
     * Depth-first walk over node's DOM children, attaching each child's box to parent and
     * recursing into that box; parent may be swapped by a substitute box or by the visit itself.
     */
    private void gen_r(DNode node, CSSBox parent, Vector scrollBoxes) {
	DNode child = node.getFirstDChild();
	Vector oldResCounters = null;
	CSSBox box = null;

	while (child != null) {
	    // When MemoryManager reports low memory, the pilot's content is cleared, an error is
	    // reported through the contentLoading property, and generation is aborted with a
	    // RuntimeException.
	    if (memoryCheckCounter > 0) {
		memoryCheckCounter = 200;
	    } else {
		if (MemoryManager.getInstance().isLowMemory()) {
		    doc.pilot.clear("text/html");

		    ICEException exception = new ICEException(1, 4, 2);

		    doc.pilot.firePropertyChange("contentLoading", exception,
			    "error");
		    throw new RuntimeException("low mem in layout");
		}
	    }

	    // Substitutes are looked up only for a parent with no parentBox and are removed once used,
	    // so each substitution applies once.
	    if (parent.parentBox == null && !substBoxes.isEmpty()) {
		CSSBox subsBox = (CSSBox) substBoxes.get(parent);

		if (subsBox != null) {
		    substBoxes.remove(parent);
		    parent = subsBox;
		}
	    }

	    // The visit methods may replace curParentBox, for example visitTextNode stores the result
	    // of addChild, so parent is re-read after each visit.
	    curParentBox = parent;
	    box = null;

	    if (child instanceof DElement) {
		DElement element = (DElement) child;

		if (element.isReplacedElement()) {
		    box = visitObjectElement(element, scrollBoxes);
		} else {
		    box = visitElement(element);
		}
	    } else if (child instanceof DTextNode) {
		box = visitTextNode((DTextNode) child);
	    }

	    parent = curParentBox;
	    // The reset vector belongs to this child's subtree and is removed after that subtree is
	    // done.
	    if (resetedCounters != null) {
		oldResCounters = resetedCounters;
		resetedCounters = null;
	    }

	    /* generate subboxes */
	    if (box != null) {
		if (box instanceof ScrollBox) {
		    scrollBoxes.addElement(box);
		}

		// addChild's result becomes the box that receives the generated children.
		if (pseudoBefore != null) {
		    CSSBox pseudoB = pseudoBefore;
		    pseudoBefore = null;
		    box = box.addChild(pseudoB);
		}

		// The after-box is added once the children exist, so it follows them.
		if (pseudoAfter != null) {
		    CSSBox oldbox = box;
		    CSSBox pseudoA = pseudoAfter;
		    pseudoAfter = null;
		    gen_r(child, box, scrollBoxes);
		    oldbox.addChild(pseudoA);
		} else {
		    gen_r(child, box, scrollBoxes);
		}

		box.notifyChildrenGenerated();
	    }

	    // Counters reset by this child stop applying to its following siblings.
	    if (oldResCounters != null) {
		counters.removeCounters(oldResCounters);
		oldResCounters = null;
	    }

	    child = child.next;
	}
    }

    /**
     * Binds a painter to its box; subclasses may override to do more.
     */
    protected void initObjectBox(ObjectBox objectBox, ObjectPainter painter) {
	painter.setBox(objectBox);
    }

    /**
     * Counter management
     */
    String getCounterValue(String name, boolean format, String sep, int style) {
	return counters.getCounterValue(name, format, sep, style);
    }

    void incCounters(Vector vector) {
	counters.incCounters(vector);
    }

    void updateCounters(Vector vector) {
	counters.updateCounters(vector);
    }

    /**
     * The vector is remembered so gen_r can remove these counters after the current subtree.
     */
    void resetCounters(Vector vector) {
	resetedCounters = vector;
	counters.resetCounters(vector);
    }

    /**
     * visit element -> create html/css box and return it; registers the
     * element for focus, anchors and background images.
     */
    private final CSSBox visitElement(DElement elem) {
	// Returns null when the matcher creates no box; otherwise registers the element for the box
	// cache, focus, anchors and background images.
	CSSBox box = matcher.createCSSBox(elem, curParentBox, this);

	if (box == null) {
	    return null;
	}

	// In print mode hack_box is not set, so findCSSBox falls back to searching the tree.
	if (!inPrintMode) {
	    elem.hack_box = box;
	}

	if (elem.isFocusable() && focusManager != null) {
	    focusManager.registerNewElement(box, elem);
	}

	// Elements with tagId 1 and a non-null attribute 63 are recorded in anchors under the
	// lower-cased value.
	if (elem.tagId == 1) {
	    String attr = elem.getAttribute(63);

	    if (attr != null) {
		anchors.put(attr.toLowerCase(), elem);
	    }
	}

	// Bit 4 of background_params marks a fixed background; the image is loaded only while
	// printback is true.
	if (box.css.background_image != null && objectPool != null) {
	    if ((box.css.background_params & 4)
		    != 0) {
		fixedBackgrounds = true;
	    }

	   if (printback) {
	        objectPool.loadBackgroundImage(box);
		}
	}

	return box;
    }

    /**
     * Controls whether visitElement loads background images.
     */
    public void setPrintBack(boolean printBack) {
        printback = printBack;
    }

    public boolean getPrintBack() {
        return printback;
    }

    /**
     * process replaced element - create its box and register the areas
     * of its image map with the focus manager
     */
    final CSSBox visitObjectElement(DElement elem, Vector scrollBoxes) {
	/* creates html/css box*/
	CSSBox box = visitElement(elem);

	// The box is queued in scrollBoxes so generate creates its object painter.
	if (box != null) {
	    /* add to box to preparing objects list*/
	    scrollBoxes.addElement(box);

	    // The first character of the value is dropped and the rest names a map; "#m1" looks up
	    // "m1", and values of length 0 or 1 are skipped.
	    String href = elem.getAttribute(112);

	    if (href != null && focusManager != null && href.length() > 1) {
		Node map = doc.getMaps().namedItem(href.substring(1));

		if (map instanceof DMapElement) {
		    DMapElement mape = (DMapElement) map;
		    // Every area of the map is registered with the same box, so each area can take focus
		    // on its own.
		    for (int i = 0; i < mape.getAreas().getLength(); i++) {
			focusManager.registerNewElement(box,
				(DElement) mape.getAreas().item(i));
		    }
		    return null;
		}
	    }
	}

	return null;
    }

    /**
     * visit text node -> create text node box and add it
     */
    private final CSSBox visitTextNode(DTextNode txt) {
	// Following siblings are attached to the box addChild returns; returning null keeps gen_r from
	// recursing into the text node.
	TextBox box = new TextBox(txt, this);
	curParentBox = curParentBox.addChild(box);

	return null;
    }

    /* return the most top CSSBox at the given (x,y) position */
    public CSSBox getBoxAt(int x, int y, int scrollX, int scrollY, Point pos) {
	// Hit tests fixed boxes with view coordinates, then positioned boxes, floats and the normal
	// flow with scroll added; with x=10, y=20 and scroll 0,500 the later tests use 10,520. pos
	// receives the point relative to the found box.
	CSSBox box = fixedPainter.getBoxAt(x, y, pos);

	/* relatively positioned boxes: outside of flow shapes */
	if (box == null) {
	    box = boxList.getBoxAt(x + scrollX, y + scrollY, pos);
	}

	/* floating */
	if (box == null) {
	    box = floatPainter.getBoxAt(x + scrollX, y + scrollY, pos);
	}

	if (box == null && topBox != null) {
	    box = topBox.getBoxAt(x + scrollX, y + scrollY, pos);
	}

	return box;
    }

    public void handleEvent(DOMUIEvent eventi) {
	do_handleEvent(eventi);
    }

    /**
     * Mouse events are resolved against the hover state from the last move; key events go to the
     * focused node.
     */
    private void do_handleEvent(DOMUIEvent eventi) {
	if (topBox == null) {
	    return;
	}

	int x = eventi.getPosX();
	int y = eventi.getPosY();
	int scrollX = eventi.getScrollX();
	int scrollY = eventi.getScrollY();

	switch (eventi.typeId) {
	case DOMEvent.MOUSEDOWN:
	    // Presses less than 400 ms apart count up; presses at 0, 250 and 600 ms give counts 1, 2
	    // and 3, and event.detail carries the count.
	    long currentStamp = System.currentTimeMillis();
	    long delta = currentStamp - pressTimeStamp;

	    if (delta < 400) {
		clickCounter ++;
	    } else {
		clickCounter = 1;
	    }

	    pressTimeStamp = currentStamp;
	    eventi.detail = clickCounter;
	    // The press goes to whatever the last move hovered, at that box-relative point.
	    prevDownBox = prevMoveBox;
	    prevDownNode = prevMoveNode;

	    if (prevDownNode != null) {
		eventi.setPosX(eventPos.x) ;
		eventi.setPosY(eventPos.y) ;
		prevDownNode.dispatchEvent(eventi);
	    }

	    if (prevDownBox != null) {
		prevDownBox.applyDynamicStyle(eventi.typeId);
	    }

	    break;

	case DOMEvent.MOUSEUP:
	    if (prevMoveNode != null) {
		eventi.detail = clickCounter;
		eventi.setPosX(eventPos.x);
		eventi.setPosY(eventPos.y);
		prevMoveNode.dispatchEvent(eventi);

		if (prevDownBox != null) {
		    prevDownBox.applyDynamicStyle(eventi.typeId);
		}

		// A click is synthesized only when released over the node that was pressed; count 2 yields
		// DBLCLICK and count 3 yields CLICK.
		if (prevMoveNode == prevDownNode) {
		    // odd click counts give type 1, even ones type 2
		    int dblTypeId = (clickCounter & 1) == 1 ? DOMEvent.CLICK : DOMEvent.DBLCLICK;
		    DOMUIEvent mue = (DOMUIEvent) doc.createDOMEvent(dblTypeId);
		    mue.copyUIDataFrom(eventi);
		    mue.detail = clickCounter;
		    prevMoveNode.dispatchEvent(mue);
		}
	    }

	    prevDownBox = null;
	    prevDownNode = null;
	    break;

	case DOMEvent.MOUSEOVER:
	    doMouseOver(eventi, x, y, scrollX, scrollY, true);
	    break;

	case DOMEvent.MOUSEMOVE:
	    doMouseMove(eventi, x, y, scrollX, scrollY);
	    break;

	case DOMEvent.MOUSEOUT:
	    clickCounter = 0;
	    doMouseOut(eventi);
	    break;

	// Falls back to the body when no box is focused or the focused box has no DOM node.
	case DOMEvent.KEYPRESS:
	case DOMEvent.KEYDOWN:
	case DOMEvent.KEYUP:
	case DOMEvent.HELP:
	    DNode node = null;
	    if (focusedBox != null) {
		node = focusedBox.getDomNode();
	    }
	    if (node == null) {
		node = (DNode) doc.getBody();
	    }
	    if (node != null) {
		node.dispatchEvent(eventi);
	    }
	    break;
	}
    }

    /**
     * Recomputes the hovered box and node; eventi may be null only when dispatch is false, as in
     * the replay from do_layout. For an ObjectBox the node is resolved at the point, and
     * nodeAfterMap records the box's own node when they differ.
     */
    private final void doMouseOver(DOMUIEvent eventi, int x, int y,
	    int scrollX, int scrollY, boolean dispatch) {
	CSSBox box = getBoxAt(x, y, scrollX, scrollY, eventPos);
	DNode node = null;

	if (box != null) {
	    if (box instanceof ObjectBox) {
		node = ((ObjectBox) box).getDomNode(eventPos.x, eventPos.y);
		if (node != box.getDomNode() && eventi != null) {
				eventi.nodeAfterMap = box.getDomNode();
		}
	    } else {
		node = box.getDomNode();
	    }
	}

	prevMoveBox = box;
	prevMoveNode = node;
	prevMoveX = x;
	prevMoveY = y;
	prevMoveScrollX = scrollX;
	prevMoveScrollY = scrollY;

	if (node != null && dispatch) {
	    eventi.setPosX(eventPos.x);
	    eventi.setPosY(eventPos.y);
	    node.dispatchEvent(eventi);
	}

	doApplyDynamicStyle(box, DOMEvent.MOUSEOVER);

	if (box != null && box.css.cursor >= 0) {
	    documentGui.setCursor(box.css.cursor);
	}
    }

    /**
     * Forgets the hover state, so prevMoveX of -1 disables the replay in do_layout, then sends the
     * event and the mouseout style to the old node and box.
     */
    private final void doMouseOut(DOMUIEvent eventi) {
	CSSBox box = prevMoveBox;
	DNode node = prevMoveNode;
	prevMoveBox = null;
	prevMoveNode = null;
	prevMoveX = -1;

	if (node != null) {
	    node.dispatchEvent(eventi);
	}

	if (box != null && box.css.cursor >= 0) {
	    documentGui.setCursor(Cursor.DEFAULT_CURSOR);
	}

	doApplyDynamicStyle(box, eventi.typeId);
    }

    /**
     * Dispatches a plain move when box and node are unchanged; otherwise sends mouseout to the old
     * node and mouseover to the new one, each naming the other as relatedNode, and swaps the hover
     * styles and cursor.
     */
    private final void doMouseMove(DOMUIEvent eventi, int x, int y,
	    int scrollX, int scrollY) {
	CSSBox box = getBoxAt(x, y, scrollX, scrollY, eventPos);
	DNode node = null;

	if (box != null) {
	    if (box instanceof ObjectBox) {
		node = ((ObjectBox) box).getDomNode(eventPos.x, eventPos.y);
		if (node != box.getDomNode()) {
		    eventi.nodeAfterMap = box.getDomNode();
		}
	    } else {
		node = box.getDomNode();
	    }
	}

	CSSBox oldBox = prevMoveBox;
	DNode oldNode = prevMoveNode;

	prevMoveBox = box;
	prevMoveNode = node;
	prevMoveX = x;
	prevMoveY = y;
	prevMoveScrollX = scrollX;
	prevMoveScrollY = scrollY;

	if (box == oldBox && node == oldNode) {
	    if (node != null) {
		eventi.setPosX(eventPos.x);
		eventi.setPosY(eventPos.y);
		node.dispatchEvent(eventi);
	    }

	    return;
	}

	// Moving onto another box or node restarts click counting.
	clickCounter = 0;

	if (oldNode != null) {
	    DOMUIEvent eventout = (DOMUIEvent) doc.createDOMEvent(DOMEvent.MOUSEOUT);
	    eventout.copyUIDataFrom(eventi);

	    if (oldNode instanceof DAreaElement && oldBox != null) {
		eventout.nodeAfterMap = oldBox.getDomNode();
		documentGui.setCursor(Cursor.DEFAULT_CURSOR);
	    }

	    eventout.relatedNode = node;
	    oldNode.dispatchEvent(eventout);
	}

	if (oldBox != null && oldBox.css.cursor >= 0) {
	    documentGui.setCursor(Cursor.DEFAULT_CURSOR);
	}

	doApplyDynamicStyle(oldBox, DOMEvent.MOUSEOUT);

	if (node != null) {
	    DOMUIEvent eventov = (DOMUIEvent) doc.createDOMEvent(DOMEvent.MOUSEOVER);
	    eventov.copyUIDataFrom(eventi);

	    if (node instanceof DAreaElement && box != null) {
	        eventov.nodeAfterMap = box.getDomNode();
	        documentGui.setCursor(Cursor.HAND_CURSOR);
	    }

	    eventov.setPosX(eventPos.x);
	    eventov.setPosY(eventPos.y);
	    eventov.relatedNode = oldNode;
	    node.dispatchEvent(eventov);
	}

	doApplyDynamicStyle(box, DOMEvent.MOUSEOVER);

	if (box != null && box.css.cursor >= 0) {
	    documentGui.setCursor(box.css.cursor);
	}
    }

    /**
     * A ButtonBox is styled through its block; null boxes are ignored.
     */
    private void doApplyDynamicStyle(CSSBox box, int type) {
	if (box == null) {
	    return;
	}

	if (box instanceof ButtonBox) {
	    box = ((ButtonBox) box).getBlock();
	}

	box.applyDynamicStyle(type);

	// Leaving a box restores the focus style on the focused box.
	if (type == DOMEvent.MOUSEOUT && focusedBox != null) {
	    focusedBox.applyDynamicStyle(DOMEvent.FOCUS);
	}

	// On blur, if the focused box has a type 1 dynamic style that differs from its current css,
	// the hovered box gets its mouseover style again.
	if (type == DOMEvent.BLUR && focusedBox != null) {
	    CSSAttribs focused = getDynamicStyle(focusedBox, 1);

	    if (focused != null && focusedBox.css != focused) {
		if (prevMoveBox != null) {
		    prevMoveBox.applyDynamicStyle(DOMEvent.MOUSEOVER);
		}
	    }
	}
    }

    /**
     * Blur is applied to the old box before the new box gets focus.
     */
    void setFocusedBox(CSSBox box) {
	doApplyDynamicStyle(focusedBox, DOMEvent.BLUR);
	focusedBox = box;
	doApplyDynamicStyle(focusedBox, DOMEvent.FOCUS);
    }

    /**
     * Type 4 is read from slot 3; types outside the stored array, or boxes without a DOM node,
     * give null.
     */
    CSSAttribs getDynamicStyle(CSSBox box, int type) {
	DNode node = box.getDomNode();

	if (node == null) {
	    return null;
	}

	CSSAttribs[] dynamicAttribs = (CSSAttribs[]) dynamicStyles.get(node);

	if (type == 4) {
	    type = 3;
	}

	if (dynamicAttribs != null && type >= 0 && type < dynamicAttribs.length) {
	    return dynamicAttribs[type];
	}

	return null;
    }

    /**
     * Find  CSSBox for document node
     */
    CSSBox findCSSBox(DNode node) {
	// Uses the box cached in the element first, then searches the flow, the fixed boxes, the
	// floats and the positioned boxes in that order.
	CSSBox box = null;

	if (node instanceof DElement) {
	    box = ((DElement) node).hack_box;
	}

	if (box == null) {
	    box = find_r(topBox, node);

	    if (box == null) {
		box = find_inpainter(fixedPainter, node);
	    }

	    if (box == null) {
		box = find_inpainter(floatPainter, node);
	    }

	    if (box == null) {
		box = boxList.findCSSBox(node);
	    }
	}

	return box;
    }

    /**
     * fixedPainter is passed here too, so FixedPainter is a FloatPainter subtype; each root in the
     * chain is searched until one matches.
     */
    private CSSBox find_inpainter(FloatPainter painter, DNode node) {
	CSSBox box = painter.getFirst();
	CSSBox result = null;

	while (box != null && result == null) {
	    result = find_r(box, node);
	    box = box.next;
	}

	return result;
    }

    /**
     * Pre-order depth-first search returning the first box whose DOM node is node.
     */
    private CSSBox find_r(CSSBox parent, DNode node) {
	if (parent == null) {
	    return null;
	}

	if (parent.getDomNode() == node) {
	    return parent;
	}

	CSSBox child = parent.getFirstChild();
	CSSBox result = null;

	while (child != null && result == null) {
	    result = find_r(child, node);
	    child = child.next;
	}

	return result;
    }

    public void clearSelection() {
	if (somethingSelected) {
	    selection.empty();
	    somethingSelected = false;
	    documentGui.reqRepaint();
	}
    }

    /**
     * Each drag end must hit a TextBox; the character index rounds by drag direction, and the
     * selection is set only when both ends land on text.
     */
    public void setSelection(int x1, int y1, int x2, int y2,
	    int scrollX, int scrollY) {
	TheView view = (TheView) doc.getDefaultView();
	sel_y1 = y1 + scrollY;
	sel_y2 = y2 + scrollY;

	DNode start = null;
	DNode end = null;
	int startOfs = 0;
	int endOfs = 0;
	Point p = new Point();
	CSSBox box = getBoxAt(x1, y1, scrollX, scrollY, p);

	if (box != null && box instanceof TextBox) {
	    start = box.getDomNode();
	    startOfs = ((TextBox) box).getCharacterIndex(p.x, x2 - x1 > 0);
	}

	p.y = 0;
	p.x = 0;
	box = getBoxAt(x2, y2, scrollX, scrollY, p);

	if (box != null && box instanceof TextBox) {
	    end = box.getDomNode();
	    endOfs = ((TextBox) box).getCharacterIndex(p.x, x2 - x1 < 0);
	}

	if (start != null && end != null) {
	    selection.setRange(start, startOfs, end, endOfs);
	    somethingSelected = true;
	    documentGui.reqRepaint();
	}
    }

    /**
     * Returns the first (forward) or last text node under node whose box passes sel_accept; a text
     * node itself is returned unchecked.
     */
    private final DNode findTextNode_r(DNode node, boolean forward) {
	if (node == null || node instanceof DTextNode) {
	    return node;
	}

	if (forward) {
	    for (DNode n = node.first; n != null; n = n.next) {
		DNode found = findTextNode_r(n, forward);

		if (found != null && sel_accept(found, forward)) {
		    return found;
		}
	    }
	} else {
	    for (DNode n = node.last; n != null; n = n.prev) {
		DNode found = findTextNode_r(n, forward);

		if (found != null && sel_accept(found, forward)) {
		    return found;
		}
	    }
	}

	return null;
    }

    /**
     * Accepts a node when its box overlaps the y band; a box at y=100 with height 20 against the
     * band 110..300 passes since 120 > 110 and 100 < 300.
     */
    private final boolean sel_accept(DNode node, boolean forward) {
	TheView view = (TheView) node.doc.getDefaultView();
	CSSBox box = view.getCSSBox(node);

	if (box == null) {
	    return false;
	}

	sel_tmp.x = 0;
	sel_tmp.y = 0;
	sel_tmp.width = 0;
	sel_tmp.height = 0;
	box.findBoundingBox(sel_tmp);

	if (sel_tmp.y + sel_tmp.height > sel_y1 && sel_tmp.y < sel_y2) {
	    return true;
	}

	return false;
    }

    public void paintCallback(Graphics g, ObjectPainter objectPainter) {
	objectPainter.draw(g);
    }

    /**
     * Maps a text box to its parent box; other boxes are returned as they are.
     */
    private CSSBox postProcessBox(CSSBox box) {
	if (box instanceof TextBox) {
	    return box.parentBox;
	}

	return box;
    }

    /**
     * Reads the outline property on each call; when it is unset, color stays null and paint draws
     * no document outline.
     */
    final void checkDocumentFocusOutline() {
	Color c = null;
	int w = 0;
	String def = Defs.sysProperty("ice.pilots.html4.documentFocusOutline");
	if (def != null) {
	    String s = "outline: " + def;
	    // The value starts 9 characters into "outline: <value>" and the name spans 7 characters,
	    // so the property is parsed as an ordinary outline declaration.
	    CSSDecl ld = CSSLookup.parseDeclaration(s.toCharArray(), 0, 7, 9, s.length() - 9);
	    CSSAttribs attr = new CSSAttribs(getZoom());
	    while (ld != null) {
		CSSLookup.apply(attr, ld, getZoom(), null);
		ld = ld.next;
	    }
	    c = attr.outline_color;
	    w = attr.outline_width;
	    // Defaults fill in what the declaration left unset: black and width 1.
	    if (c == null) {
		c = Color.black;
	    }
	    if (w <= 0) {
		w = 1;
	    }
	}
	documentFocusOutlineColor = c;
	documentFocusOutlineWidth = w;
    }
}
