/*
 * Renders HTML content for the storm Pilot framework. init wires up a DDocument, a component
 * factory loaded by MIME type, an ObjectPool, a CSSLayout and a TheView. parse streams a
 * ContentLoader's response through Lex2 and DOMBuilder, and finalize_parsing then sets up frames,
 * body margins, the body load event and meta refresh. Scripts reach the page through
 * do_document_write/do_document_close, inline handler attributes evaluated by a Scripter, and
 * window properties resolved by toDynamicId. clear, stopLoading and dispose bump the pageId
 * counter; each deferred Runnable captures it and does nothing once it has changed.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JVMCapabilities;
import ice.util.alg.HashArray;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

public class ThePilot extends Pilot {

    /**
     * Thread-local key holding the DOMEvent whose inline handler is running, so the window "event"
     * field returns it during evaluation; evalScriptHandlerListeners pushes it before each handler
     * call and restores it afterwards.
     */
    private static final Object GLOBAL_SCRIPT_EVENT_KEY =
        JVMCapabilities.createThreadLocalKey();

    private DDocument doc;
    private TheView theView;
    private CSSLayout cssLayout;
    /**
     * Package-visible so other classes of this package can reach the pool and factory created in
     * init.
     */
    ObjectPool objectPool;
    ComponentFactory componentFactory;

    /**
     * defaultEncoding comes from the system property, from setEncoding or from the viewport
     * "encoding" property. encoding is the per-page value that clear derives from it and the MIME
     * type's charset parameter, and that parse hands to the document and lexer.
     */
    private String defaultEncoding = null;
    private String encoding = null;

    /**
     * Listener array kept across pages; it is replaced as a whole by the DNodeListeners helpers
     * while holding the pilot's lock.
     */
    private Object[] persistentDomListeners;
    private EventListener defaultEventHandler;
    /**
     * Page generation counter; RefreshItem, DomEventItem and the body load dispatch compare a
     * captured copy against it.
     */
    int pageId;
    /**
     * True once a body load event has been queued for the current page. It is reset when parse
     * starts or document.write starts a fresh lexer, and sendBodyLoadEvent reads and sets it under
     * the pilot's lock.
     */
    private boolean bodyOnloadSent = false;

    /**
     * Lexer of the parse in progress, or null. While non-null it blocks sendBodyLoadEvent and
     * makes do_document_write append to the running parse instead of replacing the page.
     */
    private Lex2 currentLexer;
    /**
     * True only for a lexer created by do_document_write, which do_document_close must finish; a
     * lexer started by parse is finished by parse itself.
     */
    private boolean lexerShouldFinishOnScriptEnd;
    /**
     * Cleared by stopLoading and restored by clear; canLoadImages exposes it to image loading.
     */
    private boolean allowedToLoadImages = true;
    /**
     * Set from the loader's URL at the start of parse and cleared by clear; setupRefresh reloads
     * this location for a refresh value that is only a delay.
     */
    private String currentLocation;

    /**
     * Window-level body handlers (onload, onblur, onfocus, onunload) assigned by script before a
     * body element exists, keyed by attribute id until moveToBodyTmpBodyEventHandlers copies them
     * onto the body.
     */
    HashArray tmpBodyEventHandlers;
    private Component docView;

    public void init(String mimeType) {
        super.init(mimeType);

        // Builds a class name from the MIME type and instantiates it reflectively; a failure is
        // only logged and leaves componentFactory null.
        String componentFactoryClassName
            = "ice.pilots.html4." + mimeType + ".TheFactory";
        try {
            componentFactory =
                (ComponentFactory) Class.forName(componentFactoryClassName).newInstance();
        } catch (Exception ex) {
            if (Debug.ex) {
                Debug.ex(ex);
            }
        }

        defaultEncoding = Defs.sysProperty("ice.pilots.html4.defaultEncoding");

        // Order matters: the document exists before the pool and layout that take it, the layout's
        // media comes from the factory, and the view needs both the document and the layout.
        doc = DOM.getInstance().createDDocument(true);
        doc.setPilot(this);

        objectPool = new ObjectPool(doc, componentFactory, this);

        cssLayout = createCSSLayout(componentFactory.getMedia(), doc);
        cssLayout.setObjectPool(objectPool);

        theView = new TheView(doc, cssLayout);
        defaultEventHandler = new DefaultActionHandler(this);
    }

    public void dispose() {
        // Bumping pageId first turns any queued RefreshItem, DomEventItem or body load dispatch
        // for this page into a no-op.
        pageId++;

        persistentDomListeners = null;
        defaultEventHandler = null;

        // Components are released before the layout and pool, and the layout is cleared before it
        // is disposed. The fields are then nulled, so a later processEvent finds no document and
        // does nothing.
        componentFactory.dispose();
        theView.dispose();
        cssLayout.clear();
        objectPool.clear();
        cssLayout.dispose();
        doc.dispose();

        componentFactory = null;
        theView = null;
        cssLayout = null;
        objectPool = null;
        doc = null;
        tmpBodyEventHandlers = null;

        super.dispose();
    }

    /**
     * Static: clears the font, float and CSS caches shared by all pilots, whatever the state of
     * any instance.
     */
    public static void unload() {
        FontCache.clear();
        FloatManager.clearPool();
        CSSManager.unload();
    }

    /**
     * Chooses a layout by media name. "screen" gives CSSLayout and "print" gives ThePrinter, or
     * null for a frameset. Any other name is looked up reflectively, e.g. "tv" becomes class
     * ice.pilots.html4.tvLayout.
     */
    protected CSSLayout createCSSLayout(String media, DDocument doc) {
        CSSMatcher matcher = new CSSMatcher(media, doc);
        CSSLayout layout = null;
        if (media.equals("screen")) {
            layout = new CSSLayout(doc, matcher);
        } else if (media.equals("print")) {
            if (doc.isFrameset) {
                // disable printing for frame sets!
                return null;
            }
            layout = new ThePrinter(doc, matcher);
        } else {
            try {
                String layoutClass = "ice.pilots.html4." + media + "Layout";
                // The constructor is looked up by the exact runtime classes of doc and matcher, so
                // a constructor declared with supertype parameters would not match. Any failure
                // here falls back to a plain CSSLayout.
                layout =
                    (CSSLayout) Class.forName(layoutClass)
                        .getDeclaredConstructor(new Class[] {doc.getClass(), matcher.getClass()})
                        .newInstance(new Object[] {doc, matcher});
            } catch (Exception ex) {
                layout = new CSSLayout(doc, matcher);
            }
        }
        return layout;
    }

    /**
     * Without a document GUI, the Point passed in is returned unchanged.
     */
    public Point getScrollPosition(Point scrollPos) {
        if (cssLayout.documentGui != null) {
            return cssLayout.documentGui.getScrollPosition(scrollPos);
        }
        return scrollPos;
    }

    public void setScrollPosition(int x, int y) {
        if (cssLayout.documentGui != null) {
            cssLayout.documentGui.setScrollPosition(x, y);
        }
    }

    /**
     * Fills the caller's Dimension in place with the laid-out size and returns that same object.
     */
    public Dimension getDocumentDimension(Dimension docDim) {
        docDim.width = cssLayout.getWidth();
        docDim.height = cssLayout.getHeight();
        return docDim;
    }

    public Dimension getViewDimension(Dimension viewDim) {
        if (cssLayout.documentGui != null) {
            return cssLayout.documentGui.getViewDimension(viewDim);
        }
        return viewDim;
    }

    /**
     * Changes only the default used by the next clear; the current page's encoding field is
     * untouched.
     */
    public void setEncoding(String encoding) {
        defaultEncoding = encoding;
    }

    public String getEncoding() {
        return defaultEncoding;
    }

    /**
     * parse stores header values under "_http_" plus the lowercased header name, so property must
     * be lowercase: "content-type" reads "_http_content-type".
     */
    public String getPageInfo(String property) {
        return doc.getHttpProperty("_http_" + property);
    }

    public Component createComponent() {
        // scrolling mode handed to the doc view: 0 default, 1 "yes", 2 "no"
        int scrolling = 0;
        String attr = (String) getViewportProperty("scrolling");
        if (attr != null) {
            if (attr.equalsIgnoreCase("yes")) {
                scrolling = 1;
            } else if (attr.equalsIgnoreCase("no")) {
                scrolling = 2;
            }
        }

        // A viewport "encoding" property overrides the default encoding for pages cleared after
        // this component is created.
        String encodingAttr = (String) getViewportProperty("encoding");
        if (encodingAttr != null) {
            defaultEncoding = encodingAttr;
        }

        // prepareFactory must run before createDocView so the factory holds this document and
        // layout.
        componentFactory.prepareFactory(doc, cssLayout);
        docView = componentFactory.createDocView(this, scrolling);
        return docView;
    }

    public StormPrinter createPrinter() {
        CSSLayout printerLayout = createCSSLayout("print", doc);
        if (printerLayout != null) {
            printerLayout.setObjectPool(objectPool);
        }
        return (StormPrinter) printerLayout;
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public URL getBaseLocation() {
        return doc.getBaseURL();
    }

    /**
     * Delegates to the layout, the same source gotoRef uses for anchor positions.
     */
    public boolean refExists(String ref) {
        return cssLayout.refExists(ref);
    }

    /**
     * A null ref scrolls to the top, and a known anchor scrolls vertically to its position. An
     * unknown ref scrolls to the top only when it is "top" in any case; otherwise the position
     * stays.
     */
    public void gotoRef(String ref) {
        if (ref == null) {
            setScrollPosition(0, 0);
        } else {
            int refPos = cssLayout.getRefPos(ref);
            if (refPos >= 0) {
                setScrollPosition(0, refPos);
            } else if ("top".equalsIgnoreCase(ref)) {
                setScrollPosition(0, 0);
            }
        }
    }

    public org.w3c.dom.Document getDocument() {
        return doc;
    }

    protected DDocument getDDocument() {
        return doc;
    }

    CSSLayout getCSSLayout() {
        return cssLayout;
    }

    public TheView getView() {
        return theView;
    }

    public String getSelectedText() {
        return cssLayout.selection.toString();
    }


    /**
     * A new Search is built on each call over the current document and layout.
     */
    public Search getSearch() {
        return new Search(doc, cssLayout);
    }

    /**
     * Returns null for an empty script, or when no Scripter exists for scriptName; otherwise the
     * script is evaluated in this pilot's viewport with the given base URL and line number.
     */
    Object doScriptEval(
        String scriptName,
        String script,
        String baseURL,
        int baseLineNumber) {
        if (script == null || script.length() == 0) {
            return null;
        }
        Scripter scripter = getScripter(scriptName);
        if (scripter == null) {
            return null;
        } else {
            return scripter.eval(
                getPilotViewport(),
                script,
                baseURL,
                baseLineNumber);
        }
    }

    /**
     * With no Scripter for the language it returns true, so the caller does not cancel the event's
     * default action.
     */
    private boolean doScriptHandlerEval(String scriptName, Object function,
        DynamicObject event, DynamicObject thisInstance) {
        Scripter scripter = getScripter(scriptName);
        if (scripter == null) {
            return true;
        } else {
            return scripter.evalEventHandler(getPilotViewport(), thisInstance, function, event);
        }
    }

    /**
     * Called after scripts change the page. It acts only at the outermost script level (nesting of
     * at most 1) and only when no lexer is running or the running one came from document.write. It
     * then finishes that parse and revalidates components and layout.
     */
    public void modifiedByScript() {
        if (Scripter.executionNestingLevel() <= 1
            && (currentLexer == null || lexerShouldFinishOnScriptEnd)) {
            do_document_close();
            theView.do_validateComponents();
            if (cssLayout != null) {
                cssLayout.validateLayout();
            }
        }
    }

    /**
     * With no lexer running, the page is cleared and a new lexer is started and marked to be
     * finished at script end. During a normal parse, the text is appended to that parse's lexer
     * instead.
     */
    void do_document_write(String chars) {
        boolean newLexer = false;
        if (currentLexer == null) {
            clearContent("text/html", getViewportId());
            synchronized (this) {
                bodyOnloadSent = false; // go ahead and use document.write!
            }

            DOMBuilder domBuilder = new DOMBuilder(doc, this);
            currentLexer = new Lex2(domBuilder);
            lexerShouldFinishOnScriptEnd = true;
            newLexer = true;
        }
        currentLexer.appendGeneratedContent(chars);
        try {
            // The first call on a new lexer passes true as the first argument and later calls pass
            // false; the second argument stays false here, unlike the finishing call in
            // do_document_close.
            currentLexer.parse(newLexer, false);
        } catch (IOException ioEx) {
            if (Debug.ex) {
                Debug.ex(ioEx);
            }
        }
    }

    /**
     * The flag is cleared first and the final parse runs. The lexer is then dropped so
     * sendBodyLoadEvent is no longer blocked, and finalize_parsing runs with no URL, so no
     * fragment scroll, and with fromHistory false.
     */
    void do_document_close() {
        if (currentLexer != null && lexerShouldFinishOnScriptEnd) {
            lexerShouldFinishOnScriptEnd = false;
            try {
                currentLexer.parse(false, true);
            } catch (IOException ioEx) {
                if (Debug.ex) {
                    Debug.ex(ioEx);
                }
            }
            currentLexer = null;
            finalize_parsing(null, false);
        }
    }

    /**
     * Re-reads the html4 system properties; font sizes below 4 are ignored, so a minFontSize of
     * "3" leaves the cache unchanged. If parsing throws NumberFormatException, the remaining
     * properties in the try block are skipped.
     */
    private void checkLayoutProperties() {
        cssLayout.doImageAnimation = 
            Defs.sysPropertyBoolean("ice.pilots.html4.imageAnimation", true);

        try {
            String minFontSize_ = Defs.sysProperty("ice.pilots.html4.minFontSize");
            if (minFontSize_ != null) {
                int minFontSize = CSSUtil.parseInt(minFontSize_);
                if (minFontSize >= 4) {
                    FontCache.setMinFontSize(minFontSize);
                }
            }

            String baseFontSize_ = Defs.sysProperty("ice.pilots.html4.baseFontSize");
            if (baseFontSize_ != null) {
                int baseFontSize = CSSUtil.parseInt(baseFontSize_);
                if (baseFontSize >= 4) {
                    FontCache.setBaseFontSize(baseFontSize);
                }
            }

            String baseFontFamily = Defs.sysProperty("ice.pilots.html4.baseFontFamily");
            if (baseFontFamily != null) {
                FontCache.setBaseFontFamily(baseFontFamily);
            }
        } catch (NumberFormatException nf) {
        }
    }

    public void refresh() {
        // check for new system properties each time the page is refreshed!
        checkLayoutProperties();
        // remove all cached computed styles and re-run ALL css matching
        doc.mutation++;
        cssLayout.validateLayout();
    }

    public void setZoom(int zoom) {
        cssLayout.setZoom(zoom);
    }

    public int getZoom() {
        return cssLayout.getZoom();
    }

    /**
     * suspend drops the layout's state; resume rebuilds it through refresh, which also rereads the
     * system properties.
     */
    public void suspend() {
        if (cssLayout != null) {
            cssLayout.clear();
        }
    }

    public void resume() {
        refresh();
    }

    public void clear(String mimeType) {
        allowedToLoadImages = true; // prepare for the next page to be rendered!
        currentLocation = null;
        pageId++; // prevent old pending events from being processed
        // UNLOAD is dispatched while the old document still exists; the view, layout, pool and
        // document are then cleared in that order.
        processEvent(new DOMEvent(DOMEvent.UNLOAD, doc.getDBody()));

        theView.clear();
        cssLayout.clear();
        objectPool.clear();
        doc.clear();

        if (CSSLayout.forceGC) {
            System.gc();
        }

        String lowerMimeType = mimeType.toLowerCase();
        // HTML mode needs "html" after the first character, or "unknown" anywhere. "text/html"
        // gives index 5 and HTML mode, while "text/xml" does not.
        if (lowerMimeType.indexOf("html") > 0 || lowerMimeType.indexOf("unknown") >= 0) {
            doc.setHtmlMode(true);
        } else {
            doc.setHtmlMode(false);
        }

        encoding = defaultEncoding;
        // A charset parameter overrides the default. For "text/html; charset=ISO-8859-1" the '='
        // is at 18, so encoding becomes "ISO-8859-1"; without a charset, encoding stays
        // defaultEncoding.
        int charsetIdx = lowerMimeType.indexOf("charset");
        if (charsetIdx > 0) {
            int assignIdx = mimeType.indexOf('=', charsetIdx);
            if (assignIdx > 0) {
                encoding = mimeType.substring(assignIdx + 1).trim();
            }
        }

        checkLayoutProperties();
        
        // Resets the title to empty for the new page.
        firePropertyChange("title", null, "");
    }

    public void stopImageAnimation() {
        cssLayout.doImageAnimation = false;
    }

    /**
     * Further image loads stay off until the next clear re-enables them.
     */
    public void stopLoading() {
        allowedToLoadImages = false; // disable image loading!
        if (objectPool != null) {
            objectPool.stopImageLoading();
        }
        pageId++; // ignore any pending events
    }

    public void onLowMemory() {
        stopLoading();
    }

    
    final Object[] getPersistentDomListeners() {
        return persistentDomListeners;
    }

    /**
     * The array is replaced by the helper's result under the pilot's lock, so concurrent add and
     * remove calls do not overwrite each other's result.
     */
    public void addPersistentDOMEventListener(String type, EventListener listener, boolean useCapture) {
        synchronized (this) {
            persistentDomListeners = DNodeListeners.addEventListener(persistentDomListeners, type, useCapture, listener);
        }
    }

    public void removePersistentDOMEventListener(String type, EventListener listener, boolean useCapture) {
        synchronized (this) {
            persistentDomListeners = DNodeListeners.removeEventListener(persistentDomListeners, type, useCapture, listener);
        }
    }

    public EventListener getDefaultEventHandler() {
        return defaultEventHandler;
    }

    public void parse(ContentLoader c) throws IOException {
        synchronized (this) {
            bodyOnloadSent = false;
        }
        URL url = c.getURL();
        DOMBuilder domBuilder = new DOMBuilder(doc, this);
        Lex2 lex = new Lex2(domBuilder);
        // Publishing the lexer for the whole parse lets document.write append to it and holds back
        // body load events; the outer finally clears it even on failure.
        currentLexer = lex;
        int headerFieldIdx;
        URL currentURL;
        try {
            currentLocation = (url == null) ? null : url.toString();

            doc.setBaseURL(url);
            URLConnection conn = c.getURLConnection();
            if (conn != null) {
                // Header index 0 of a URLConnection is the status line with no key, so reading
                // starts at 1; the loop stops at the first index whose key or value is null.
                headerFieldIdx = 1;
                String headerKey;
                String headerValue;
                do {
                    headerKey = conn.getHeaderFieldKey(headerFieldIdx);
                    headerValue = conn.getHeaderField(headerFieldIdx);
                    if ((headerKey != null) && (headerValue != null)) {
                        // Set-Cookie values feed the document cookie; every other header is stored
                        // lowercased with the "_http_" prefix that getPageInfo reads.
                        if (headerKey.equalsIgnoreCase("set-cookie")) {
                            doc.parseDocumentCookie(headerValue);
                        } else {
                            doc.setHttpProperty("_http_" + headerKey.toLowerCase(), headerValue);
                        }
                    }
                    headerFieldIdx++;
                } while ((headerKey != null) && (headerValue != null));
                // URLConnection.getRequestProperty throws IllegalStateException once connected, so
                // failures reading the sent Cookie and referer are ignored.
                try {
                    headerValue = conn.getRequestProperty("Cookie");
                    if (headerValue != null) {
                        doc.parseDocumentCookie(headerValue);
                    }
                    headerValue = conn.getRequestProperty("referer");
                    if (headerValue != null) {
                        doc.setHttpProperty("_http_referer", headerValue);
                    }
                } catch (Throwable th) {
                }
            }

            // A missing response stream is reported as an IOException naming the location, before
            // any parsing starts.
            InputStream responseStream = c.getInputStream();
            if (responseStream == null) {
                throw new IOException("Could not connect to: " + c.getLocation());
            }
            currentURL = c.getURL();
            if (currentURL != null) {
                firePropertyChange("location", null, currentURL.toExternalForm());
            }

            // The page encoding seeds both the document and the lexer; after a successful parse
            // the document takes the encoding the lexer reports.
            doc.setDefaultCharset(encoding);
            lex.setInputStream(responseStream, encoding);
            if (cssLayout.documentGui != null) {
                cssLayout.documentGui.beginAutoLayout();
            }
            try {
                lex.parse();
                doc.setDefaultCharset(lex.getEncoding());
            } catch (OutOfMemoryError ex) {
                // An OutOfMemoryError becomes an ICEException and any runtime failure an
                // IOException; the response stream is closed in every case.
                throw new ICEException(1, 3, 2);
            } catch (RuntimeException ex) {
                if (Debug.ex) {
                    Debug.ex(ex, "Do not be scared - this exception is caught!");
                }
                throw new IOException("Parsing problem");
            } catch (IOException ex) {
                throw ex;
            } finally {
                responseStream.close();
            }
            // endAutoLayout is reached only when parsing succeeded.
            if (cssLayout.documentGui != null) {
                cssLayout.documentGui.endAutoLayout();
            }
        } finally {
            currentLexer = null;
        }

        // Runs after currentLexer is null, so the load event in finalize_parsing is not blocked;
        // fromHistory decides whether frames are reloaded.
        finalize_parsing(currentURL, c.isFromHistory());
    }

    /**
     * For frameset pages, reports that rendering has ended and that no images are outstanding.
     */
    public void parsingDone() {
        if (doc.isFrameset) {
            // signal end of rendering - the user can see something!
            firePropertyChange("contentRendering", null, "end");

            // fire OutstandingImages 0 event!
            firePropertyChange("outstandingImages", null, "0");
        }
    }

    /**
     * Frameset documents go to processFrameset; other documents get fragment scrolling, margins
     * and the load event. The meta refresh scan below runs for both.
     */
    private void finalize_parsing(URL currentURL, boolean fromHistory) {
        if (doc.isFrameset) {
            processFrameset(fromHistory);
        } else {
            // let the layout scroll to the URL's fragment once it is known
            if (currentURL != null) {
                // A URL "page.html#sec" gives the ref "sec".
                String ref = currentURL.getRef();
                if (ref != null) {
                    cssLayout.setWaitForRef(ref);
                }
            }

            // marginwidth and marginheight are the viewport properties that processFrameset copies
            // onto child viewports. They are written to body attributes 58 and 57, and
            // doc.mutation is bumped as in refresh.
            String marginWidth = (String) getViewportProperty("marginwidth");
            String marginHeight = (String) getViewportProperty("marginheight");
            if (marginWidth != null || marginHeight != null) {
                DElement body = doc.getDBody();
                if (body != null) {
                    if (marginWidth != null) {
                        body.setAttribute(58, marginWidth);
                    }
                    if (marginHeight != null) {
                        body.setAttribute(57, marginHeight);
                    }
                    doc.mutation++;
                }
            }

            // With a valid layout the body load event is queued now; otherwise validateLayout runs
            // and no event is sent here.
            if (cssLayout.isLayoutValid()) {
                sendBodyLoadEvent();
            } else {
                cssLayout.validateLayout();
            }
        }

        // look for meta refresh elements in the head
        DNode head = doc.getHead();
        // Only direct children of head are scanned, following next links. An element with name id
        // 57 whose attribute 49 equals "refresh" in any case passes attribute 31 to setupRefresh,
        // so each such element schedules its own refresh.
        if (head != null) {
            DNode node = head.getFirstDChild();
            String httpEquiv, refresh;
            while(node != null) {
                if (node.getNameId() == 57) {
                    DElement element = (DElement) node;
                    httpEquiv = element.getAttribute(49);
                    if ((httpEquiv != null) && httpEquiv.equalsIgnoreCase("refresh")) {
                        refresh = element.getAttribute(31);
                        if (refresh != null) {
                            setupRefresh(refresh);
                        }
                    }
                }
                node = node.next;
            }
        }
    }

    boolean isBodyOnloadSent() {
        return bodyOnloadSent;
    }

    /**
     * An id different from pageId means the page was cleared or stopped after the event was
     * queued, so nothing is sent. After LOAD, listeners learn that rendering finished and how many
     * images are outstanding.
     */
    void dispatchBodyOnLoad(int id) {
        if (id == pageId) {
            DElement body = doc.getDBody();
            if (body != null) {
                processEvent(new DOMEvent(DOMEvent.LOAD, body));

                // fire contentRendering finished event!
                firePropertyChange("contentRendering", null, "finished");

                // fire outstanding images event!
                objectPool.fireOutstandingImagesEvent();
            }
        }
    }

    void sendBodyLoadEvent() {
        if (currentLexer == null) {
            // block internally generated onLoads!
            boolean sent = false;
            // The flag is tested and set under the lock, so the load event is queued at most once
            // per page even when several callers race.
            synchronized (this) {
                sent = bodyOnloadSent;
                bodyOnloadSent = true;
            }

            // queue - instead of running directly
            if (!sent) {
                // Capturing pageId now lets dispatchBodyOnLoad drop the event if the page changes
                // before it runs.
                final int currentPageId = pageId;
                runOnEventThreadLater(
                    new Runnable() {
                        public void run() {
                            dispatchBodyOnLoad(currentPageId);
                        }
                    },
                    0);
            }
        }
    }

    boolean canLoadImages() {
        return allowedToLoadImages;
    }

    /**
     * Walks the first frameset element's subtree depth-first without recursion, building a
     * Viewport tree. Tag id 34 opens a nested frameset through beginFrameset, and tag id 33
     * elements become child viewports with their resolved src and name. Returns early when the
     * document has no frameset element.
     */
    protected void processFrameset(boolean fromHistory) {
        NodeList framesets = doc.getElementsByTagName("frameset");
        if (framesets.getLength() == 0) {
            return;
        }

        Viewport viewport = new Viewport();
        Vector contentURL = new Vector();
        Vector contentName = new Vector();
        Vector framesetNodes = new Vector();

        DNode startNode = (DNode) framesets.item(0);
        DNode node = startNode;
        DElement framesetNode;
        // Trace for a frameset A holding F1 and a nested frameset B holding F2: A begins and
        // descends to F1, then F1's sibling B begins and descends to F2. F2 has no next, so the
        // loop climbs to B (endFrameset) and to A (endFrameset), and stops because A is the start
        // node.
        do {
            framesetNode = (DElement) node;
            if (framesetNode.tagId == 34) {
                framesetNodes.addElement(framesetNode);

                String cols = framesetNode.getAttribute(28);
                String rows = framesetNode.getAttribute(92);

                int[] colsList;
                int[] colsType;
                if (cols != null) {
                    CoordsList wcoords = new CoordsList(cols);
                    colsList = wcoords.getListOfValues();
                    colsType = wcoords.getListOfTypes();
                } else {
                    // A missing cols or rows attribute means a single track, with value 100 and
                    // type 1.
                    colsList = new int[1];
                    colsType = new int[1];
                    colsList[0] = 100;
                    colsType[0] = 1;
                }

                int[] rowsList;
                int[] rowsType;
                if (rows != null) {
                    CoordsList hcoords = new CoordsList(rows);
                    rowsList = hcoords.getListOfValues();
                    rowsType = hcoords.getListOfTypes();
                } else {
                    rowsList = new int[1];
                    rowsType = new int[1];
                    rowsList[0] = 100;
                    rowsType[0] = 1;
                }

                viewport.beginFrameset(colsList, colsType, rowsList, rowsType);
            } else if (framesetNode.tagId == 33) {
                String src = framesetNode.getAttribute(102);
                String name = framesetNode.getAttribute(63);

                // A missing src becomes "", so the child viewport is still created but never
                // loaded; non-empty values are resolved against the document's base URL.
                if (src == null) {
                    src = "";
                }
                if (src.length() > 0) {
                    URL url = doc.resolveURL(src);
                    if (url != null) {
                        src = url.toExternalForm();
                    }
                }

                // An empty name counts as no name.
                if (name != null && name.length() == 0) {
                    name = null;
                }

                Viewport child = new Viewport(name);
                // Only children the viewport accepts are recorded; contentName and contentURL stay
                // index-aligned for the loading loop below.
                if (viewport.addFramesetChild(child)) {
                    contentName.addElement(child.getId());
                    contentURL.addElement(src);

                    String scrolling = framesetNode.getAttribute(97);
                    if (scrolling != null) {
                        child.setProperty("scrolling", scrolling);
                    }

                    String marginWidth = framesetNode.getAttribute(58);
                    if (marginWidth != null) {
                        child.setProperty("marginwidth", marginWidth);
                    }

                    String marginHeight = framesetNode.getAttribute(57);
                    if (marginHeight != null) {
                        child.setProperty("marginheight", marginHeight);
                    }
                }
            }

            // Only frameset elements are descended into; other elements continue at their next
            // sibling or climb back up.
            if (framesetNode.tagId == 34 && node.getFirstDChild() != null) {
                node = node.getFirstDChild();
            } else {
                while (node != startNode && node.next == null) {
                    node = node.parent;
                    if (node.getNameId() == 34) {
                        viewport.endFrameset();
                    }
                }
                if (node != startNode) {
                    node = node.next;
                }
            }
        } while (node != startNode);


        // If the viewport tree is accepted, each child is cleared and then loaded, unless it has
        // no URL or this is a history restore. A history restore instead announces that the
        // children are ready.
        if (configureViewport(viewport)) {
            for (int i = 0; i < contentName.size(); i++) {
                String url = (String) contentURL.elementAt(i);
                String frameName = (String)contentName.elementAt(i);

                clearContent("text/html", frameName);
                if (url.length() != 0 && !fromHistory) {
                    renderContent(url, null, frameName);
                }
            }
            // fire some sort of contentRendered/load event on viewport!
            if (fromHistory) {
                firePropertyChange("viewport", null, "childrenReady");
            }
        }

        // fire onload for each frameset element!
        for (int i = 0; i < framesetNodes.size(); i++) {
            framesetNode = (DElement) framesetNodes.elementAt(i);
            doc.processEvent(new DOMEvent(DOMEvent.LOAD, framesetNode));
        }
    }

    // evaluation of scripts on EventHandleListeners

    // maps an event type id to the attribute id of its inline handler
    private int getEventHandlerAttr(DOMEvent event) {
        // Maps an event type to the attribute id that holds its inline handler; types without one
        // give -1, which getScriptEventHandler treats as no handler.
        switch (event.getTypeId()) {
            case DOMEvent.CLICK:
                return 71;
            case DOMEvent.DBLCLICK:
                return 72;
            case DOMEvent.MOUSEDOWN:
                return 78;
            case DOMEvent.MOUSEUP:
                return 82;
            case DOMEvent.MOUSEOVER:
                return 81;
            case DOMEvent.MOUSEMOVE:
                return 79;
            case DOMEvent.MOUSEOUT:
                return 80;
            case DOMEvent.KEYPRESS:
                return 75;
            case DOMEvent.KEYDOWN:
                return 74;
            case DOMEvent.KEYUP:
                return 76;
            case DOMEvent.LOAD:
                return 77;
            case DOMEvent.UNLOAD:
                return 86;
            case DOMEvent.SELECT:
                return 84;
            case DOMEvent.CHANGE:
                return 70;
            case DOMEvent.SUBMIT:
                return 85;
            case DOMEvent.RESET:
                return 83;
            case DOMEvent.FOCUS:
                return 73;
            case DOMEvent.BLUR:
                return 69;
            case DOMEvent.HELP:
                return 121;
            case DOMEvent.CONTEXTMENU:
                return 122;
            default:
                return -1;
        }
    }

    /**
     * Returns the stored object value of the handler attribute, or null when the event type has no
     * handler attribute or the node lacks it.
     */
    protected Object getScriptEventHandler(DOMEvent event, DNode node) {
        int attr = getEventHandlerAttr(event);
        if (attr >= 0) {
            DAttr eventHandler = node.getDAttr(attr);
            if (eventHandler != null) {
                return eventHandler.getObjectValue();
            }
        }
        return null;
    }

    /**
     * A SUBMIT handler on a form element runs only when the event targets that form itself; all
     * other events and nodes are allowed.
     */
    protected boolean allowedToRunHandler(DOMEvent event, DNode node) {
        switch (event.getTypeId()) {
            case DOMEvent.SUBMIT:
                if (node instanceof DFormElement) {
                    if (event.getTarget() != node) {
                        return false;
                    }
                }
                break;
            default:
                // ignore for all others
        }
        return true;
    }

    /**
     * Only a node with tag id 13 handling LOAD or UNLOAD gets null; every other node is its own
     * this.
     */
    protected DynamicObject getScriptHandlerThis(DNode node, DOMEvent event) {
        DNode thisObj = node;
        if (node.tagId == 13
            && (event.typeId == DOMEvent.LOAD
                || event.typeId == DOMEvent.UNLOAD)) {
            thisObj = null; // the window object is the "this" object!
        }
        return thisObj;
    }

    /**
     * Finds the node's inline handler and runs it with the event published in the thread-local.
     * The old value is restored afterwards, so nested handlers each see their own event.
     * preventDefault is called when the result, after inversion for mouseover and mouseout, is
     * false.
     */
    protected void evalScriptHandlerListeners(DNode node, DOMEvent event) {
        Object function = getScriptEventHandler(event, node);
        if (function != null && allowedToRunHandler(event, node)) {
            DynamicObject thisObj = getScriptHandlerThis(node, event);
            DOMEvent oldEvent = (DOMEvent) JVMCapabilities.pushThreadLocal(GLOBAL_SCRIPT_EVENT_KEY, event);
            boolean result = true;
            try {
                result =
                    doScriptHandlerEval("ECMAScript", function, event, thisObj);
            } finally {
                JVMCapabilities.restoreThreadLocal(GLOBAL_SCRIPT_EVENT_KEY, oldEvent);
            }
            if (event.typeId == DOMEvent.MOUSEOVER || event.typeId == DOMEvent.MOUSEOUT) {
                // for these event types the handler result has inverted meaning
                result = !result;
            }
            if (!result) {
                event.preventDefault();
            }
        }
    }

    public static void addColorDefinition(String name, Color color) {
        CSSUtil.addColorDefinition(name, color);
    }

    public static DStyleSheet getUserStyleSheet() {
        return CSSManager.getUserStyle();
    }

    // (non Rhino-specific) dynamic methods!

    protected Object script_createOption(Object[] args) {
        // Implements new Option(text, value): the first argument becomes the text and the second
        // the value, with null mapped to "" for each.
        DOptionElement allocated = (DOptionElement) doc.createElement(63);
        if (args.length >= 1) {
            Object obj = args[0];
            allocated.setText(obj == null ? "" : obj.toString());
            if (args.length >= 2) {
                obj = args[1];
                allocated.setValue(obj == null ? "" : obj.toString());
            }
        }
        return allocated;
    }

    /**
     * Only the name "Msxml2.DOMDocument" yields an object, a new document sharing this page's base
     * URL; any other name returns null.
     */
    protected Object script_createActiveXObject(String name) {
        if ("Msxml2.DOMDocument".equals(name)) {
            if (Debug.trace) {
                Debug.trace("WindowObj.script_ActiveXObject 2");
            }
            DDocument doc = DOM.getInstance().createDDocument(false);
            doc.setBaseURL(this.doc.getBaseURL());
            return doc;
        }
        return null;
    }

    protected Object script_getDOMImplementation() {
        // provides the implementation as part of the window object
        return DOM.getInstance();
    }

    public final DynamicObject getDocumentObject() {
        return getDDocument();
    }

    // Special default events mapped to properties:

    private int IE_nameToWinBodySharedAttr(String p) {
        // Matches window properties shared with body handlers, first by length and then by exact
        // text, returning one less than the preset. "onload" has length 6 and 'l' at index 2, so
        // 78 gives 77, the id getEventHandlerAttr uses for LOAD. Likewise onblur gives 69, onfocus
        // 73 and onunload 86; any other name gives -1.
        String special = null;
        int tmpAttr = 0;
        int pLength = p.length();
        if (pLength == 6) {
            switch (p.charAt(2)) {
                case 'b' :
                    special = "onblur";
                    tmpAttr = 70;
                    break;
                case 'l' :
                    special = "onload";
                    tmpAttr = 78;
                    break;
                default :
                    // do nothing - just ignore!
            }
        } else if (pLength == 7) {
            special = "onfocus";
            tmpAttr = 74;
        } else if (pLength == 8) {
            special = "onunload";
            tmpAttr = 87;
        }
        // The reference test is only a shortcut before equals; a 7-letter name other than
        // "onfocus" still fails here.
        if (special == p || (special != null && special.equals(p))) {
            return tmpAttr - 1;
        }
        return -1;
    }

    /**
     * Created lazily on the first handler assigned before a body exists.
     */
    private void tmpStoreBodyEventHandlers(int attr, Object result) {
        if (tmpBodyEventHandlers == null) {
            tmpBodyEventHandlers = new HashArray();
        }
        tmpBodyEventHandlers.put(attr, result);
    }

    private Object getTmpStoredBodyEventHandlers(int attr) {
        HashArray tmp = tmpBodyEventHandlers;
        return tmp != null ? tmp.get(attr) : null;
    }

    /**
     * The map is detached before copying, so its handlers are moved at most once; its entries are
     * applied to the body in reverse order.
     */
    void moveToBodyTmpBodyEventHandlers() {
        HashArray tmp = tmpBodyEventHandlers;
        tmpBodyEventHandlers = null;

        if (tmp != null) {
            DNode body = doc.getDBody();
            if (body != null) {
                HashArray.Entry[] entries = tmp.getEntries();
                for (int i = entries.length - 1; i >= 0; i--) {
                    HashArray.Entry t = entries[i];
                    body.setDAttr(t.index(), t.value, false);
                }
            }
        }
    }

    /**
     * toDynamicId gives negative ids for constructors, which are returned as wrapped methods, and
     * positive ids for fields read by this class. It gives 0 for names left to the body handler
     * lookup or to the superclass.
     */
    public Object getDynamicValueOnWindow(
        DynamicObject win_this,
        String p,
        DynEnv env) {
        int dynId = toDynamicId(p);
        if (dynId < 0) {
            return env.wrapMethod(win_this, p);
        }
        if (dynId > 0) {
            return getDynamicValueOnWindow(dynId);
        }

        int attr = IE_nameToWinBodySharedAttr(p);
        if (attr >= 0) {
            DNode node = doc.getDBody();
            // With no body yet the value comes from the temporary store, so a handler set early
            // can be read back before the body exists.
            return (node != null) ? node.getDAttrValueOrNull(attr)
                    : getTmpStoredBodyEventHandlers(attr);
        }
        return super.getDynamicValueOnWindow(win_this, p, env);
    }

    /**
     * Assigning to Option or ActiveXObject is ignored and fields accept the write. Body handler
     * names go to the body or to the temporary store, and other names reach the superclass.
     */
    public int setDynamicValueOnWindow(
        DynamicObject win_this,
        String p,
        Object result,
        DynEnv env) {
        int dynId = toDynamicId(p);
        if (dynId < 0) {
            return DynamicObject.SETD_IGNORE;
        }
        if (dynId > 0) {
            return setDynamicValueOnWindow(dynId, result, env);
        }

        int attr = IE_nameToWinBodySharedAttr(p);
        if (attr >= 0) {
            DNode node = doc.getDBody();
            if (node != null) {
                node.setDAttr(attr, result, false);
            } else {
                tmpStoreBodyEventHandlers(attr, result);
            }
            return DynamicObject.SETD_OK;
        }
        return super.setDynamicValueOnWindow(win_this, p, result, env);
    }

    /**
     * Only negative ids (Option, ActiveXObject) are executed here; fields and unknown names go to
     * the superclass.
     */
    public Object execDynamicMethodOnWindow(
        DynamicObject win_this,
        String p,
        Object[] params,
        DynEnv env) {
        int dynId = toDynamicId(p);
        if (dynId < 0) {
            return execDynamicMethodOnWindow(dynId, params, env);
        }
        return super.execDynamicMethodOnWindow(win_this, p, params, env);
    }

    /**
     * "event" returns the value in the thread-local, which during an inline handler is the
     * DOMEvent being handled on this thread.
     */
    private Object getDynamicValueOnWindow(int dynId) {
        if (dynId == Field_event) {
            return JVMCapabilities.getThreadLocal(GLOBAL_SCRIPT_EVENT_KEY);
        } else if (dynId == Field_DOMImplementation) {
            return script_getDOMImplementation();
        }
        return null;
    }

    /**
     * Returns SETD_OK for field ids without storing the value.
     */
    private int setDynamicValueOnWindow(int dynId, Object result, DynEnv env) {
        return DynamicObject.SETD_OK;
    }

    /**
     * Option builds an option element and ActiveXObject takes its first parameter as a string
     * name; other ids return the environment's void value.
     */
    private Object execDynamicMethodOnWindow(int dynId, Object[] params, DynEnv env) {
        if (dynId == Method_Option) {
            return script_createOption(params);
        } else if (dynId == Method_ActiveXObject) {
            return script_createActiveXObject(env.toStr(params, 0));
        }
        return env.wrapVoid();
    }

    /**
     * The sign encodes the kind: positive ids are window fields, negative ids are constructors,
     * and 0 means not special.
     */
    private final static int Field_DOMImplementation = 1;
    private final static int Field_event = 2;
    private final static int Method_ActiveXObject = -1;
    private final static int Method_Option = -2;

    /**
     * Picks a candidate by length and then compares the text. "event" (length 5) gives
     * Field_event, while "Event" has the same length but fails the comparison and gives 0.
     */
    private static int toDynamicId(String p) {
        int dynId = 0; String special = null;
        switch (p.length()) {
            case 5:
                special = "event";
                dynId = Field_event;
                break;
            case 6:
                special = "Option";
                dynId = Method_Option;
                break;
            case 13:
                special = "ActiveXObject";
                dynId = Method_ActiveXObject;
                break;
            case 17:
                special = "DOMImplementation";
                dynId = Field_DOMImplementation;
                break;
            default:
                // Ignore
        }
        if (special != null && (special == p || special.equals(p))) {
            return dynId;
        }
        return 0;
    }


    /**
     * Records form state into a sealed HashArray, or returns null when nothing was recorded. Text
     * inputs and textareas are keyed by name with their value and checkboxes by name with a
     * Boolean. Radios use name + "_" + value, and select options use name + "_" + index.
     */
    public Object getSnapshot() {
        DDocument doc = (DDocument)getDocument();
        if (doc == null) {
            return null;
        }

        HashArray at = new HashArray(Defs.NO_SYNCHRONIZATION);

        NodeList nl  = doc.getElementsByTagName("input");
        if (null != nl) {
            for (int i=0 ; i<nl.getLength() ; i++) {
                DInputElement el = (DInputElement)nl.item(i);
                String name = el.getName();
                String type = el.getType();
                if (name != null && type != null) {
                    if (type.equals("text")) {
                        at.put(name,el.getValue());
                    } else if (type.equals("checkbox")) {
                        at.put(name,new Boolean(el.getChecked()));
                    } else if (type.equals("radio")) {
                        // Radios sharing a name are told apart by value, so name "size" with value
                        // "L" gives the key "size_L"; radios without a value attribute are
                        // skipped.
                        if (el.getAttribute("value")!=null)
                          at.put(name+"_"+el.getAttribute("value"),new Boolean(el.getChecked()));
                    }
                }
            }
        }

        nl  = doc.getElementsByTagName("textarea");
        if (null != nl) {
            for (int i=0 ; i<nl.getLength() ; i++) {
                DTextAreaElement el = (DTextAreaElement)nl.item(i);
                String name = el.getName();
                if (name != null)
                {
                    String tmpStr = el.getValue();
                    if (tmpStr != null)
                        at.put(name,tmpStr);
                }
            }
        }

        nl  = doc.getElementsByTagName("select");
        if (null != nl) {
            for (int k=0; k<nl.getLength(); k++) {
                DSelectElement el = (DSelectElement)nl.item(k);
                String name = el.getName();
                if (name != null)
                {
                    for (int j=0; j<el.getLength();j++) {
                        DOptionElement opt = (DOptionElement)el.item(j);
                        // A select named "color" with three options produces "color_0", "color_1"
                        // and "color_2".
                        at.put(name+"_"+j,new Boolean(opt.getSelected()));
                    }
                }
            }
        }

        at.sealObject();

        return at.isEmpty() ? null : at;
    }


    /**
     * Reapplies a map built by getSnapshot, using the same key scheme. Elements whose key is
     * missing keep their current state, and a null document or map does nothing.
     */
    public void applySnapshot (Object ht)
    {

        DDocument doc = (DDocument)getDocument();

        HashArray at = (HashArray)ht;

        if (doc == null || at == null) {
            return;
        }

        Object value = null;

        NodeList nl  = doc.getElementsByTagName("input");

        for (int i=0 ; i<nl.getLength() ; i++) {
            DInputElement el = (DInputElement)nl.item(i);
            String name = el.getName();
            String type = el.getType();
            if (name != null && type != null) {
                if (type.equals("text")) {
                    value = at.get(name);
                    if (value != null) {
                        el.setValue((String) value);
                    }
                } else if (type.equals("checkbox")) {
                    value = at.get(name);
                    if (value != null) {
                        el.setChecked(((Boolean) value).booleanValue());
                    }
                } else if (type.equals("radio")) {
                    if (el.getAttribute("value")!=null) {
                        value = at.get(name+"_"+el.getAttribute("value"));
                        if (value != null) {
                            el.setChecked(((Boolean) value).booleanValue());
                        }
                    }
                }
            }
        }

        nl  = doc.getElementsByTagName("textarea");
        for (int i=0 ; i<nl.getLength() ; i++) {
            DTextAreaElement el = (DTextAreaElement)nl.item(i);
            String name = el.getName();
            if (name != null)
            {
                value = at.get(name);
                if (value != null) {
                     el.setValue((String) value);
                }
            }
        }

        nl  = doc.getElementsByTagName("select");
        for (int k=0; k<nl.getLength(); k++) {
            DSelectElement el = (DSelectElement)nl.item(k);
            String name = el.getName();
            if (name != null)
            {
                for (int j=0; j<el.getLength();j++) {
                    DOptionElement opt = (DOptionElement)el.item(j);
                    value = at.get(name+"_"+j);
                    if (value != null)
                    {
                          opt.setSelected(((Boolean) value).booleanValue());
                    }
                }
            }
        }

    }


    /**
     * Parses a meta refresh value into a delay in seconds and a target, then schedules a
     * RefreshItem on the event thread after that delay.
     */
    void setupRefresh(String value) {
        // "5; url=http://www.w3.org/pub/WWW/People.html"
        String url;
        String location;
        int sep;
        int delaySeconds = 0;
        int delayMillis;
        // The delay ends at the first ';', or at the first ',' if there is no ';'; a separator at
        // index 0 is not treated as one. "5; url=next.html" gives delay 5 and leaves "
        // url=next.html".
        sep = value.indexOf(';');
        if (sep < 0) {
            sep = value.indexOf(',');
        }
        if (sep > 0) {
            String strDelay = value.substring(0, sep);
            try {
                delaySeconds = CSSUtil.parseInt(strDelay);
            } catch (RuntimeException ex) {
            }
            value = value.substring(sep + 1);
        }

        // A "url" key in any case before '=' is stripped, so " url=next.html" becomes "next.html".
        sep = value.indexOf('=');
        if (sep > 0) {
            String tmp = value.substring(0, sep).trim();
            if (tmp.equalsIgnoreCase("url")) {
                value = value.substring(sep + 1);
            }
        }

        // the URL may be within quotes too!
        url = value.trim();
        if (url.length() > 0) {
            char char0 = url.charAt(0);
            // Surrounding single or double quotes are removed; with an unclosed quote only the
            // opening one is dropped, so "'next.html" becomes next.html.
            if (char0 == '\'' || char0 == '"') {
                sep = url.indexOf(char0, 1);
                if (sep < 0) {
                    url = url.substring(1);
                } else {
                    url = url.substring(1, sep);
                }
            }
        }

        // check case of url being an integer followed by seconds
        try {
            // If the remainder parses as an integer, it becomes the delay and the target is the
            // current location; when parsing throws, the remainder is resolved against the
            // document instead.
            delaySeconds = CSSUtil.parseInt(url);
            // a bare delay reloads the current page
            url = "";
            location = getCurrentLocation();
        } catch (RuntimeException ex) {
            URL tmp = getDDocument().resolveURL(url);
            location = (tmp == null) ? null : tmp.toString();
        }

        // With no resolved location, the raw text is kept only when some scripter handles it as a
        // code location; otherwise no refresh is scheduled.
        if (location == null) {
            if (null == getScripterForCodeLocation(url)) {
                return; // no known location -> do nothing
            }
            location = url;
        }

        // The same millisecond value drives both the redirect flag in RefreshItem and the
        // scheduling delay, so a value of "0" is queued at once as a redirect.
        delayMillis = delaySeconds * 1000;

        runOnEventThreadLater(
            new RefreshItem(this, location, delayMillis),
            delayMillis);
    }

    void processEvent(DOMEvent event) {
        // Reads the document field once, so events arriving after dispose are dropped.
        DDocument doc = this.doc;
        if (doc != null) {
            doc.processEvent(event);
        }
    }

    /**
     * Queued with the current pageId, so the event is dropped if the page changes before it runs.
     */
    void processEventLater(DOMEvent event, long delayMillis) {
        runOnEventThreadLater(new DomEventItem(this, event), delayMillis);
    }

    /**
     * Captures the pilot's pageId when created, and loads the target into "_self" only if the
     * pilot is still on that page when run.
     */
    static class RefreshItem implements Runnable {
        private ThePilot pilot;
        private int pageId;
        private ContentLoader c;

        RefreshItem(ThePilot pilot, String url, int delayMillis) {
            this.pilot = pilot;
            pageId = pilot.pageId;
            c = new ContentLoader(null, url, null);
            // refreshes under one second are treated as redirects
            if (delayMillis < 1000) {
                c.setRedirected(true);
            }
        }

        public void run() {
            if (pilot.pageId == pageId) {
                pilot.renderContent(c, "_self");
            }
        }
    }

    /**
     * Applies the same pageId guard as RefreshItem to a deferred DOM event.
     */
    static class DomEventItem implements Runnable {
        private ThePilot pilot;
        private int pageId;
        private DOMEvent event;

        DomEventItem(ThePilot pilot, DOMEvent event) {
            this.pilot = pilot;
            pageId = pilot.pageId;
            this.event = event;
        }

        public void run() {
            if (pilot.pageId == pageId) {
                pilot.processEvent(event);
            }
        }
    }
}
