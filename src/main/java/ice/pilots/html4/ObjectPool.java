package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.ImageCache;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

// Manager of HTML Objects (Applets and Images)

class ObjectPool implements ImageObserver {
private DDocument doc; // provides URL's to resolve
private ComponentFactory componentFactory;
private ThePilot pilot;

private Hashtable imageHash = new Hashtable();	// elements are Images
private Hashtable urlHash = new Hashtable();	// elements are URLs
private Hashtable painterHash = new Hashtable();	// elements are ObjectPainters
private int imagesToLoad = 0;

// painters of the previous view tree while a new one is being created
private Hashtable oldPainterHash = null;

/**
 *  Constructor.
 */
ObjectPool(DDocument doc, ComponentFactory componentFactory, ThePilot pilot) {
	this.doc = doc;
	this.componentFactory = componentFactory;
	this.pilot = pilot;
	}

/**
 * Garbage collection cleanup.
 */
public void finalize() {
	clear();
	}

/**
 * Release all images to the image cache and dispose all painters.
 */
void clear() {
	for(Enumeration e = imageHash.elements(); e.hasMoreElements(); ) {
		Image img = (Image) e.nextElement();
		ImageCache.getInstance().release(img);
		}
	imageHash.clear();
	urlHash.clear();
	// dispose all painters
	for(Enumeration e = painterHash.elements(); e.hasMoreElements(); ) {
		ObjectPainter painter = (ObjectPainter) e.nextElement();
		// Painters are disposed before the table is cleared, because after that this pool holds no
		// reference to them.
		painter.dispose();
		}
	painterHash.clear();
	// Flushing happens after every image has been released, so that the images held by this pool
	// are no longer in use.
	ImageCache.getInstance().flushImages(false);
	}

/**
 * stop images loading, but do not release resources
 */
void stopImageLoading() {
	for(Enumeration e = imageHash.elements(); e.hasMoreElements(); ) {
		Image img = (Image) e.nextElement();
		ImageCache.getInstance().stopLoading(img);
		}
	}

/**
 * report the number of images that are waiting to be loaded.
 */
private void fireOutstandingImagesEvent(URL u) {
	pilot.firePropertyChange("outstandingImages", u, "" + imagesToLoad);
	}

/**
 * report the number of images that are waiting to be loaded.
 */
void fireOutstandingImagesEvent() {
	fireOutstandingImagesEvent(null);
	}

/**
 * Call if an entire new document layout tree is being created.
 */
void beginCreating() {
	// The current painters are kept aside so createEmbeddedObjectPainter can reuse them. Call this
	// before the first createEmbeddedObjectPainter or endCreating, because both read
	// oldPainterHash and it starts as null.
	oldPainterHash = painterHash;
	painterHash = new Hashtable();
	}

/**
 * Call if an entire new document layout tree is being created.
 */
void endCreating() {
	// dispose all objects that were not reused
	for(Enumeration e = oldPainterHash.elements(); e.hasMoreElements(); ) {
		ObjectPainter painter = (ObjectPainter) e.nextElement();
		painter.dispose();
		}
	// The table is cleared but kept, so later calls to createEmbeddedObjectPainter find it empty
	// rather than null.
	oldPainterHash.clear();
	}

/**
 * Get the object painter associated with this DOM tree node, or null.
 */
ObjectPainter getNodePainter(DNode node) {
	return (ObjectPainter) painterHash.get(node);
	}

/**
 * Create and return a new object painter associated with this DOM tree node
 * or null if none applies.
 */
ObjectPainter createEmbeddedObjectPainter(DElement e, CSSBox nbox) {
	// Reuse painters from the previous view tree if there are any.
	ObjectPainter a = (ObjectPainter) oldPainterHash.get(e);
	if(a != null) {
		// Take the painter out of the old table so that endCreating does not dispose a painter
		// that the new view tree is still using.
		oldPainterHash.remove(e);
		painterHash.put(e, a);
		return a;
		}

	// A painter already created for this element in the current tree is returned, so the element
	// never gets a second one.
	a = (ObjectPainter) painterHash.get(e);
	if(a != null) return a;
	if(e.isFormControl()) {
		// image input
		if(e.tagId == 47 && "image".equalsIgnoreCase(e.getAttribute("type"))) {
			Image img = loadImage(e.getAttribute(102));
			if(img != null) {
				a = new ImageObjectPainter(img);
				painterHash.put(e, a);
				}
			}
		else {
			a = componentFactory.createFormControl(e);
			if(a != null) painterHash.put(e, a);   
			}
		}
	else if(e.tagId == 93) {
		// This painter is not stored in painterHash, so every call creates a new one.
		a = new MarqueeObjectPainter();
		}
	else if(e.tagId == 46) {
		String u = e.getAttribute(102);
		if(u != null) {
			Image img = loadImage(u);
			if(img != null) {
				a = new ImageObjectPainter(img);
				painterHash.put(e, a);
				}
			}
		}
	else if(e.tagId == 45) {
		String name = e.getName();
		if(name == null) name = makeEmbeddedViewportName();
		EmbeddedObject eo = new EmbeddedObject(e, pilot, name, componentFactory);
		String width = e.getAttribute(119);
		String height = e.getAttribute(45);
		if(width != null && height != null) {
			try {
				int h = Integer.parseInt(height);
				int w = Integer.parseInt(width);
				eo.setDefaultSize(w,h);
				}
			catch (NumberFormatException ee) { }
			}
		a = eo;
		painterHash.put(e, a);
		loadIFrame((DIFrameElement)e, eo);
		}
	else if(e.tagId == 60 || e.tagId == 5) {
		if (e instanceof DAppletElement) {
			// wait until the applet element is loaded
			DAppletElement applet = (DAppletElement)e;
			// Null is returned before anything is stored, so a later call after the element has
			// loaded will create the painter.
			if(!applet.isLoaded()) return null;
			}
		// collect the attributes and the name/value pairs of the param children
		Hashtable hash = e.getAttributesAsHashtable();
		// Param children override attributes with the same lower-cased name, because they are put
		// into the table last.
		for(DNode item = e.getFirstDChild(); item != null; item = item.next) {
			if(item.getNameId() == 65) {
				DElement pe = (DElement) item;
				String pname = pe.getAttribute(63);
				String pvalue = pe.getAttribute(114);
				if(pname != null && pvalue != null) {
					hash.put(pname.toLowerCase(), pvalue);
					}
				}
			}
		URL docbase = e.doc.getBaseURL();
		// "docbase" is always overwritten by the document base URL when there is one.
		if (docbase != null) hash.put("docbase", docbase.toExternalForm());
		String codetype = null; // content-type of the loaded data

		String code = null;
		if (e.tagId == 5) {
			code = (String)hash.get("code");
			if (code != null) {
				code = code.replace('/', '.');
				int len = code.length();
				// A code shorter than the suffix gives a negative offset, and regionMatches then
				// returns false without throwing. For example, "applets/Foo.class" becomes
				// "applets.Foo".
				if (".class".regionMatches(true, 0, code, len - 6, 6)) {
					code = code.substring(0, len - 6);
					}
				else if (".java".regionMatches(true, 0, code, len - 5, 5)) {
					code = code.substring(0, len - 5);
					}
				}
			codetype = "application/java";
			}
		else {
			code= (String)hash.get("data");
			codetype = (String)hash.get("type");
			String classid = (String)hash.get("classid");
			String classtype = (String)hash.get("codetype");
			if (classid != null) {
				// Only the exact lower-case "clsid:" prefix is removed before the identifiers are
				// compared.
				if (classid.startsWith("clsid:")) { // strip the clsid: prefix
					classid = classid.substring(6);
					}
				// handle Flash and Java CLSID's
				if (classid.equals("D27CDB6E-AE6D-11cf-96B8-444553540000")) {
					codetype = "application/x-shockwave-flash";
					code = (String)hash.get("movie");
					}
				else if(classid.equals("8AD9C840-044E-11D1-B3E9-00805F499D93")
				|| (classid.startsWith("CAFEEFAC") && classid.endsWith("ABCDEFFEDCBA"))) {
					codetype = "application/java";
					code = (String)hash.get("code");
					}
				else if(classid.startsWith("java:")) {
					code = classid.substring(5);
					codetype = "application/java";
					}
				else if(classtype != null && classtype.equals("application/java")) {
					code = classid;
					codetype = classtype;
					}
				}
			}
		// The whole object is skipped when its content type is disabled, even if the resolved URL
		// is valid.
		if(codetype != null && pilot.isMimeTypeEnabled(codetype) == false) {
			return null;
			}

		// A code that cannot be resolved gives null, and the object is not created.
		URL u = e.doc.resolveURL(code);
		if(u == null) {
			return null;
			}

		// For an image type, the image is loaded from the unresolved code string, which loadImage
		// resolves again against the document.
		if (codetype != null && codetype.startsWith("image/")) {
			Image img = loadImage(code);
			if(img != null) {
				a = new ImageObjectPainter(img);
				painterHash.put(e, a);
				}
			return a;
			}

		try {
			ContentLoader loader = new ContentLoader(u, codetype);
			loader.setParams(hash);
			String name = makeEmbeddedViewportName();
			EmbeddedObject eo = new EmbeddedObject(e, pilot, name, componentFactory);
			a = eo;

String pval = (String)hash.get("scrolling");
if(pval != null)
	eo.setProperty("scrolling", pval);
pval = (String)hash.get("marginwidth");
if(pval != null)
	eo.setProperty("marginwidth", pval);
pval = (String)hash.get("marginheight");
if(pval != null)
	eo.setProperty("marginheight", pval);
pval = pilot.getEncoding();
if(pval != null)
	eo.setProperty("encoding", pval);
pval = (String)hash.get("name");
if(pval != null)
	eo.setProperty("name", pval);


			pval = (String)hash.get("height");
			if(pval != null)
				eo.setProperty("height", pval);
			pval = (String)hash.get("width");
			if(pval != null)
				eo.setProperty("width", pval);

			// Non-numeric width or height is ignored, and the object keeps its own default size.
			if(hash.get("height") != null && hash.get("width") != null) try {
				int h = Integer.parseInt((String)hash.get("height"));
				int w = Integer.parseInt((String)hash.get("width"));
				eo.setDefaultSize(w,h);
				}
			catch (NumberFormatException ee) { }

			// tell the element "e" that we exist
			e.setAsEmbeddedViewHolder(eo);

			painterHash.put(e, a);
			pilot.renderContent(loader, name);
			}
		catch(Exception ee) {
			ee.printStackTrace();
			return null;
			}
		}
	else if(nbox != null && nbox instanceof ScrollBox) {
		a = componentFactory.createScroller();
		if(a != null) painterHash.put(e, a);   
		}
	return a;
	}

void loadIFrame(DIFrameElement e, EmbeddedObject eo) {
	URL src = null;
	String s = e.getAttribute(102);
	// An empty src counts as no source, so the view is cleared rather than loaded.
	if(s != null && s.length() > 0) {
		src = e.doc.resolveURL(s);
		}

	s = e.getAttribute(97);
	if(s != null)
		eo.setProperty("scrolling", s);
	s = e.getAttribute(58);
	if(s != null)
		eo.setProperty("marginwidth", s);
	s = e.getAttribute(57);
	if(s != null)
		eo.setProperty("marginheight", s);
	s = pilot.getEncoding();
	if(s != null)
		eo.setProperty("encoding", s);

	e.setAsEmbeddedViewHolder(eo);
	String viewId = eo.getId();
	String type = e.getAttribute(111);

	if(src != null) {
		Hashtable hash = e.getAttributesAsHashtable();
		for(DNode item = e.getFirstDChild(); item != null; item = item.next) {
			if(item.getNameId() == 65) {
				DElement pe = (DElement) item;
				String pname = pe.getAttribute(63);
				String pvalue = pe.getAttribute(114);
				if(pname != null && pvalue != null) {
					hash.put(pname.toLowerCase(), pvalue);
					}
				}
			}
		ContentLoader loader = new ContentLoader(src, type);
		loader.setParams(hash);
		loader.setIframe(true);
		pilot.renderContent(loader, viewId);
		}
	else { // src == null
		// Without a usable src, the view is cleared with the type, or with "text/html"
		// when there is none.
		pilot.clearContent(type != null ? type : "text/html", viewId);
		}
	}


/**
 * Called by CSSBox#layout to ensure background image has been loaded.
 */
void loadBackgroundImage(CSSBox box) {
	String s = (String) box.css.background_image;
	Image bkg_image = loadImage(s);
	box.css.background_image = bkg_image;
	if(bkg_image != null) {
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// prepareImage returns true when the image is already complete. No update will arrive in
		// that case, so the box is notified here instead.
		if(toolkit.prepareImage(bkg_image, -1, -1, box)) {
			/**
			 * Image is already complete, notify the box directly.
			 */
			box.imageUpdate(bkg_image, ImageObserver.ALLBITS, 0, 0, -1, -1);
			}
		}
	}

/*
 * Get the image for the given location from the image cache and start
 * loading it, or null if images of its type may not be loaded.
 */
Image loadImage(String s) {
	URL u = doc.resolveURL(s);
	if(u == null) return null;
	String mimetype = "image/jpeg";
	// The type is only guessed from the suffix. Anything not ending in "gif" is checked as JPEG,
	// whatever its real format.
	if(s.toLowerCase().endsWith("gif")) mimetype = "image/gif";

	if(pilot.isMimeTypeEnabled(mimetype) && pilot.canLoadImages()) {
		Image image = (Image) imageHash.get(u);
		if(image == null) {
			image = ImageCache.getInstance().getImage(u);
			if(image != null) {
				imageHash.put(u, image);
				urlHash.put(image, u);
				Toolkit toolkit = Toolkit.getDefaultToolkit();
				// Images that are already finished, failed or aborted are returned without being
				// counted. That way imagesToLoad only counts images that will get an imageUpdate
				// callback.
				int status = toolkit.checkImage(image, -1, -1, this);
				if((status & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0) {
					return image;
					}
				// Each increment here is matched by exactly one decrement in imageUpdate, which
				// returns false to stop further callbacks.
				synchronized(this) { imagesToLoad++; }
				fireOutstandingImagesEvent();
				toolkit.prepareImage(image, -1, -1, this);
				}
			}
		else { // already in hashtable, keep tickling ImageCache loading progress
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			// A null observer keeps loading going without registering this pool again, so the
			// image is not counted twice.
			toolkit.prepareImage(image, -1, -1, null);
			}
		return image;
		}
	else return null;
	}

private static int embed_counter = 0;
/**
 * Names are unique across all pools, because the counter is static and only ever increases,
 * starting at "embed0".
 */
private static String makeEmbeddedViewportName() {
	String s = "embed" + embed_counter;
	embed_counter++;
	return s;
	}

/**
 * ImageObserver tracking the number of images that are still loading.
 */   
public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
	boolean done = (flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
	if(!done) {
		// When image loading is turned off, or no pilot is set, a partly loaded image counts as
		// done so the outstanding count can still reach zero.
		done = pilot != null ? !pilot.canLoadImages() : true;
		}
	if(done) {
		if((flags & ImageObserver.FRAMEBITS) != 0) {
			// FRAMEBITS means one frame of a multi-frame image is complete, so it counts as done
			// here.
			ImageCache.getInstance().checkForAnimatedImagesBug();
			}
		synchronized(this) { imagesToLoad--; }
		// urlHash maps the image back to its URL for the event. The value is null if the image was
		// dropped by clear.
		fireOutstandingImagesEvent((URL)urlHash.get(img));
		return false;
		}
	else return true;
	}

} // ObjectPool
