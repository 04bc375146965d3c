/*
 * Implements the document node of the HTML DOM. It owns at most one root element, creates the
 * elements, text nodes, attributes and events for that tree, and answers the HTMLDocument,
 * DocumentStyle, DocumentEvent and DocumentView queries by walking the root's children or by
 * building cached node lists. Work that needs the browser side goes through the ThePilot given to
 * setPilot: writing, closing, the current location, the view, persistent and default listeners,
 * and refreshes. Many of those paths therefore return null, zero or nothing while no pilot is
 * attached. Scripts reach the document through getDynamicValue, setDynamicValue and
 * execDynamicMethod, which turn a name into a positive field id or a negative method id with
 * toDynamicId and switch on it. A mutation counter is bumped on root, style sheet and color
 * changes, and clear resets it.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Scripter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.alg.HashArray;
import ice.util.encoding.CharIO;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.BreakIterator;
import java.util.Locale;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The document is its own tree node, built with a null parent and with doc pointing at itself. Its
 * only child is the root element, so the first and last child are both that root.
 */
public class DDocument extends DNode implements Document,
        HTMLDocument, DocumentStyle, DocumentEvent, DocumentView {

    public static boolean STRICT = false; 
    /**
     * Set by setBaseURL. While it is null, getBaseURL asks the parent viewport, and resolveURL and
     * script_load fall back further to the context viewport's base.
     */
    private URL _baseURL = null;
    /**
     * Restored to "_self" by clear(); it is read and written here only through getBaseTarget and
     * setBaseTarget.
     */
    private String baseTarget = "_self";
    /**
     * Namespace id used to look up tag and attribute names given as plain strings. setHtmlMode
     * chooses between the HTML and the no-namespace table, and transformNodeToObject forces HTML
     * on its target document.
     */
    int defaultNamespace = Names.NS_HTML;

    /**
     * Link to the browser side. It is null until setPilot and again after dispose, and many
     * methods check it for null before use.
     */
    ThePilot pilot;
    boolean isFrameset = false;
    /**
     * The single root element; appendDChild refuses a second one until removeDChild or clear
     * releases it.
     */
    private DElement rootElement;
    /**
     * Change counter bumped by root changes, style sheet changes and every color setter; clear()
     * sets it back to zero.
     */
    int mutation = 0;

    /**
     * Lazily built collections, cached until clear() drops them so that the next call builds them
     * against the new tree. Applets and anchors are not cached and get a fresh list on each call.
     */
    private DAllList all;
    private DNodeList images;
    private DNodeList forms;
    private DNodeList links;
    private DNodeList maps;
    private DNodeList iframes;

    /**
     * Created on first getSelection; clear() empties it rather than dropping it.
     */
    private DRange selection;

    /**
     * Set by setDefaultCharset, which also builds wordIterator from a locale derived from the
     * charset; both stay null until that call.
     */
    private String defaultCharset;
    private BreakIterator wordIterator;

    private DStyleSheetList styleSheetList;
    private String linkColor;
    private String vlinkColor;
    private String alinkColor;
    /**
     * Lazy tables: HTTP values stored under keys such as "_http_referer", and the cookies parsed
     * from cookie assignments.
     */
    private HashArray httpProperties;
    private HashArray httpCookies;

    /**
     * Shared table of tag, attribute and namespace names.
     */
    static final Names names = Names.instance;
    private boolean async = false;
    /**
     * Taken from the user.language system property in the constructor. setDefaultCharset uses it
     * when the charset yields no locale.
     */
    private String lang;
    
    /**
     * Charset id from CharIO; it stays 0 until setUnresolvedCharset receives a non-null name.
     */
    int charsetId=0;

    // --------------------------------------------------------------
    // Property IDs:

    private static final int Field_async = 1;
    /**
     * Script property ids are positive and script method ids negative, and toDynamicId returns one
     * of them or 0. The sign alone decides whether a name is read or written here, called here, or
     * passed to the superclass.
     */
    private static final int Field_alinkColor = 2;
    private static final int Field_all = 3;
    private static final int Field_anchors = 4;
    private static final int Field_applets = 5;
    private static final int Field_bgColor = 6;
    private static final int Field_body = 7;
    private static final int Field_cookie = 8;
    private static final int Field_defaultCharset = 9;    
    private static final int Field_defaultView = 10;    
    private static final int Field_doctype = 11;
    private static final int Field_documentElement = 12;
    private static final int Field_domain = 13;
    private static final int Field_errorCode = 14;
    private static final int Field_fgColor = 15;
    private static final int Field_forms = 16;
    private static final int Field_frames = 17;
    private static final int Field_head = 18;
    private static final int Field_height = 19;
    private static final int Field_images = 20;
    private static final int Field_implementation = 21;
    private static final int Field_lastModified = 22;
    private static final int Field_linkColor = 23;
    private static final int Field_links = 24;
    private static final int Field_location = 25;
    private static final int Field_maps = 26;    
    private static final int Field_nodeName = 27;
    private static final int Field_nodeType = 28;
    private static final int Field_parseError = 29;
    private static final int Field_readyState = 30;
    private static final int Field_reason = 31;
    private static final int Field_referrer = 32;
    private static final int Field_selection = 33;
    private static final int Field_SRC = 34;
    private static final int Field_styleSheets = 35;
    private static final int Field_title = 36;
    private static final int Field_URL = 37;
    private static final int Field_vlinkColor = 38;
    private static final int Field_width = 39;

    // --------------------------------------------------------------
    //Method IDs:

    private static final int Method_addStyleSheet = -1;
    /**
     * Method ids continue the scheme below zero, so they can never collide with property ids.
     */
    private static final int Method_clear = -2;
    private static final int Method_close = -3;
    private static final int Method_createAttribute = -4;
    private static final int Method_createAttributeNS = -5;
    private static final int Method_createCDATASection = -6;
    private static final int Method_createComment = -7;
    private static final int Method_createDocumentFragment = -8;
    private static final int Method_createElement = -9;
    private static final int Method_createElementNS = -10;
    private static final int Method_createElementWithNameSpace = -11;
    private static final int Method_createEntityReference = -12;
    private static final int Method_createEvent = -13;
    private static final int Method_createProcessingInstruction = -14;
    private static final int Method_createTextNode = -15;
    private static final int Method_getElementById = -16;
    private static final int Method_getElementsByName = -17;
    private static final int Method_getElementsByTagName = -18;
    private static final int Method_getElementsByTagNameNS = -19;
    private static final int Method_importNode = -20;
    private static final int Method_load = -21;
    private static final int Method_loadXML = -22;
    private static final int Method_open = -23;
    private static final int Method_removeStyleSheet = -24;
    private static final int Method_resolveURL = -25;
    private static final int Method_transformNode = -26;
    private static final int Method_transformNodeToObject = -27;
    private static final int Method_write = -28;
    private static final int Method_writeln = -29;

    /**
     * Setting doc to this makes the inherited document reference point at the document itself, so
     * code that goes through doc, such as script_load, works on this object. The style sheet list
     * exists from here on, and lang stays null if the system property is missing.
     */
    protected DDocument(boolean htmlMode) {
        super(null, 0);
        doc = this;
        setHtmlMode(htmlMode);
        styleSheetList = new DStyleSheetList();
        String sys_lang = Defs.sysProperty("user.language");
        if (sys_lang!=null) lang=sys_lang;
        if (Debug.trace) Debug.trace("language="+lang);
    }
    
    /**
     * clear() runs first because it still uses styleSheetList and the selection. Only after it
     * returns are the selection, the list and the pilot dropped.
     */
    public void dispose(){
    	clear();
    	selection=null;
    	styleSheetList = null;
    	pilot=null;

    }

    protected void setPilot(ThePilot pilot) {
        this.pilot = pilot;
    }

    /**
     * true selects the HTML name table and false the no-namespace one. It affects only later
     * lookups of string names, not nodes that already exist.
     */
    void setHtmlMode(boolean mode) {
        if (mode) {
            defaultNamespace = Names.NS_HTML;
        } else {
            defaultNamespace = Names.NS_NONE;
        }
    }

    /**
     * Returns the document to an empty state for reuse. Slots and attributes are unlinked, the
     * root is disposed and forgotten, and the style sheets and selection are emptied. The cached
     * collections are dropped so they are rebuilt on next access, and the mutation counter goes
     * back to 0.
     */
    protected void clear() {
        unlinkAllSlots();
        removeAllDAttrs();
        baseTarget = "_self";
        httpProperties = null;
        if (rootElement != null) {
            rootElement.dispose();
        }
        isFrameset = false;
        styleSheetList.clear();
        if (selection != null) {
            selection.empty();
        }
        rootElement = null;
        isFrameset = false;
        linkColor = null;
        mutation = 0;

        all = null;
        images = null;
        forms = null;
        iframes = null;
        links = null;
        maps = null;
    }

    /**
     * Returns null while no pilot is attached.
     */
    public final Viewport getDocumentVieport() {
        if (pilot != null) {
            return pilot.getPilotViewport();
        }
        return null;
    }

    /**
     * Each call makes a new range over this document; getSelection keeps the first one it creates.
     */
    DRange createRange() {
        return new DRange(this);
    }

    /**
     * Event type names that map to an id of 0 or less are refused with NOT_SUPPORTED_ERR. Any
     * known name yields a DOMUIEvent through createDOMEvent.
     */
    public Event createEvent(String eventType) {
        int id = DOMEvent.mapEventTypeToId(eventType);
        if (id <= 0)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, eventType);
        return createDOMEvent(id);
    }

    /**
     * Every event type id gets the same DOMUIEvent class here; no target is passed.
     */
    public DOMEvent createDOMEvent(int eventType) {
        return new DOMUIEvent(eventType);
    }

    /**
     * Creates an event bound to the given target and dispatches it at once through processEvent.
     */
    public void createDOMEventAndProcess(int eventTypeId, DNode target) {
        processEvent(new DOMUIEvent(eventTypeId, target));
    }

    void processEvent(DOMEvent event) {
    	DNode target = event.target;
        /*
         * DOM Level 2 event dispatch: capturing listeners are called from the
         * root down to the parent of the target, then the target and, for
         * bubbling events, its ancestors. Persistent listeners are called
         * first in the capture phase and last after bubbling; the default
         * handler runs unless the default action was prevented.
         */
        Object[] persistent_listeners = null;

        // Persistent listeners come from the pilot; without a pilot the array stays null and is
        // handed to handleEvent as it is.
        if (pilot != null)
            persistent_listeners = pilot.getPersistentDomListeners();

        // Persistent listeners see the event before any node does, flagged as capture.
        event.setEventPhase(Event.CAPTURING_PHASE);
        DNodeListeners.handleEvent(persistent_listeners, event, true);

        // Capture starts at the target's parent, so the target's own listeners run only in the
        // loop below.
        if (target != null){
        	do_event_capture_r(target.parent, event);
        }

        event.setEventPhase(Event.BUBBLING_PHASE);
        // Cancellation is checked before each node, and a non-bubbling event stops after the
        // target itself. At each node the DOM listeners run before the pilot's script handler
        // listeners. Example: cancelling inside a body handler for a bubbling event stops before
        // the parent of body is reached.
        boolean bubble = event.getBubbles();
        while (target != null && !event.cancel) {
            event.currentNode = target;
            DNodeListeners.handleEvent(target.eventListeners(), event, false);
            if (pilot != null)
                pilot.evalScriptHandlerListeners(target, event);
            if (!bubble)
                break;
            target = target.getEventChainParent(event);
        }

        // For a cancelable event that was cancelled, the after-bubble listener and the second pass
        // over persistent listeners are skipped. A non-cancelable event always reaches them.
        if (!event.getCancelable() || !event.cancel) {
            event.runBubblePhaseListener();
            DNodeListeners.handleEvent(persistent_listeners, event, false);
        }

        // The default handler depends only on cancelDefault, so it still runs after a cancel that
        // did not prevent the default action.
        if (!(event.cancelDefault) && (pilot != null)) {
            EventListener listener = pilot.getDefaultEventHandler();
            if (listener != null) {
                listener.handleEvent(event);
            }
        }
    }

    /**
     * Recurses to the outermost node of the event chain first, so listeners run from the top down
     * to the node given. Once a cancelable event is cancelled, each remaining level returns before
     * calling its listeners. Example: for a chain A, B, C with a cancel at A, the listeners of B
     * and C are skipped.
     */
    private void do_event_capture_r(DNode target, DOMEvent event) {
        if (target != null) {
            do_event_capture_r(target.getEventChainParent(event), event);
            if (event.getCancelable() && event.cancel)
                return;
            event.currentNode = target;
            DNodeListeners.handleEvent(target.eventListeners(), event,
                    true);
        }
    }

    /**
     * Chooses a node class from the numeric tag id. The ids listed get a specialised element
     * class, two ids share DInputElement, and any other id gets a plain DElement. The id is passed
     * on unchanged, so each element keeps its own name id.
     */
    protected DElement createElement(int elementNameId) {
        DElement elem;
        switch (elementNameId) {
        case 1:
            elem = new DAnchorElement(this, elementNameId);
            break;
        case 5:
            elem = new DAppletElement(this, elementNameId);
            break;
        case 6:
            elem = new DAreaElement(this, elementNameId);
            break;
        case 15: 
        case 47:
            elem = new DInputElement(this, elementNameId);
            break;
        case 32:
            elem = new DFormElement(this, elementNameId);
            break;
        case 45:
            elem = new DIFrameElement(this, elementNameId);
            break;
        case 46:
            elem = new DImageElement(this, elementNameId);
            break;
        case 49:
            elem = new DIsIndexElement(this, elementNameId);
            break;
        case 55:
            elem = new DMapElement(this, elementNameId);
            break;
        case 63:
            elem = new DOptionElement(this, elementNameId);
            break;
        case 71:
            elem = new DSelectElement(this, elementNameId);
            break;
        case 82:
            elem = new DTextAreaElement(this, elementNameId);
            break;
        case 94:
            elem = new DXmlElement(this, elementNameId);
            break;
        default:
            elem = new DElement(this, elementNameId);
        }
        return elem;
    }

    /**
     * Builds a text node from length characters of ch, starting at index start.
     */
    protected DTextNode createDTextNode(char[] ch, int start, int length,
            boolean isSinglePreformatted) {
        return new DTextNode(this, ch, start, length, isSinglePreformatted);
    }

    protected DTextNode createDTextNode(String data,
            boolean isSinglePreformatted) {
        return new DTextNode(this, data, isSinglePreformatted);
    }

    protected final DTextNode createDTextNode(String data) {
        return createDTextNode(data, false);
    }

    protected DAttr createAttribute(int attributeNameId) {
        return new DAttr(attributeNameId);
    }

    /**
     * A document holds one element child. A second child or a non-element is refused with a
     * message on standard error and a null return, not an exception. Success sets the child's
     * parent to the document and counts as a mutation.
     */
    protected DNode appendDChild(DNode newChild) {
        if (rootElement != null) {
            System.err.println("Document already has root element "
                    + rootElement);
            return null;
        }
        if (!(newChild instanceof DElement)) {
            System.err.println("Document cannot have root that is not an Element");
            return null;
        }
        rootElement = (DElement) newChild;
        newChild.setParent(this);
        mutation++;
        return newChild;
    }

    /**
     * Only the current root can be removed; any other node returns null and leaves the tree
     * unchanged.
     */
    protected DNode removeDChild(DNode oldChild) {
        if (rootElement == oldChild) {
            rootElement.setParent(null);
            rootElement = null;
            mutation++;
            return oldChild;
        } else {
            return null;
        }
    }

    public String getNodeName() {
        return "#document";
    }

    public short getNodeType() {
        return Node.DOCUMENT_NODE;
    }

    /**
     * No document type node is kept, so this is always null.
     */
    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        return DOM.getInstance();
    }

    /**
     * DOM callers and internal callers see the same root, which is null while the document is
     * empty.
     */
    public final Element getDocumentElement() {
        return getDocumentDElement();
    }

    public DElement getDocumentDElement() {
        return rootElement;
    }

    protected DNode getFirstDChild() {
        return rootElement;
    }

    protected DNode getLastDChild() {
        return rootElement;
    }

    // DocumentCoreSpec
    public Element createElement(String tagName) {
        // Tag names resolve in defaultNamespace; an unknown name returns null rather than
        // throwing.
        int id = names.getTagId(defaultNamespace, tagName);
        if (id < 0)
            return null;
        return createElement(id);
    }

    public DocumentFragment createDocumentFragment() {
        return new DFragment(this);
    }

    public final Text createTextNode(String data) {
        return createDTextNode(data);
    }

    public Comment createComment(String data) {
        return null;
    }

    public CDATASection createCDATASection(String data) {
        return null;
    }

    public ProcessingInstruction createProcessingInstruction(String target,
            String data) {
        return null;
    }

    public Attr createAttribute(String name) {
        // Attribute names resolve the same way as tag names, and unknown ones return null.
        int id = names.getAttrId(defaultNamespace, name);
        if (id < 0)
            return null;
        return createAttribute(id);
    }

    public EntityReference createEntityReference(String name) {
        return null;
    }

    /**
     * A new list is built on each call; unlike images or forms, it is not cached.
     */
    public NodeList getElementsByTagName(String tagname) {
        return new DNodeList(this, tagname);
    }

    // HTMLDocument interface:
    public String getTitle() {
        // Looks only among the head's direct children for the first node with name id 86, and
        // concatenates the node values of all of its children. Having no head, or no such child,
        // gives an empty string. Example: children with the values "A" and "B" give "AB".
        final DNode head = getHead();
        if (head == null)
            return "";
        for (DNode n = head.getFirstDChild(); n != null; n = n.next) {
            int name_id = n.getNameId();
            if (name_id == 86) {
                DNode result = n.getFirstDChild();
                String value = "";
                for (DNode tmp = result; tmp != null; tmp = tmp.next) {
                    value += tmp.getNodeValue();
                }
                return value;
            }
        }
        return "";
    }

    public void setTitle(String title)   {
    }

    public String getReferrer() {
        // Reads the referer value stored with setHttpProperty; a missing value becomes an empty
        // string.
        String value = getHttpProperty("_http_referer");
        return value == null ? "" : value;
    }

    /**
     * @return the base URL of this document, or the base URL of the parent
     *         viewport if none is set
     */
    public URL getBaseURL() {
        // Takes only one level of fallback, the direct parent viewport's base URL. A null pilot,
        // viewport or parent leaves the result null.
        URL result = _baseURL;
        if (result == null && pilot != null) {
            Viewport parent;
            Viewport viewport = pilot.getPilotViewport();
            if (viewport != null && (parent = viewport.getParent()) != null) {
                result = parent.getBaseURL();
            }
        }
        return result;
    }

    public String getDomain() {
        // The host part of the base URL, or null when there is no base URL at all.
        URL url = getBaseURL();
        return (url == null) ? null : url.getHost();
    }

    public final String getURL() {
        // The pilot's current location; null while detached.
        String location = null;
        if (pilot != null) {
            location = pilot.getCurrentLocation();
        }
        return location;
    }

    public final HTMLElement getBody() {
        return getDBody();
    }

    public DElement getDBody() {
        // Scans only the root's direct children for the first with name id 13. The result is null
        // if the root is missing or no child matches.
        DNode result = rootElement;
        if (result != null) { // search body
            result = result.getFirstDChild();
            while (result != null && result.getNameId() != 13) {
                result = result.next;
            }
        }
        return (DElement) result;
    }

    public void setBody(HTMLElement body) {
    }

    public HTMLCollection getImages() {
        // Created once and kept until clear(), so later calls return the same list object.
        if (images == null)
            images = new DNodeList(this, "img");
        return images;
    }

    public HTMLCollection getApplets() {
        return new DNodeList(this, "applet");
    }

    public HTMLCollection getLinks() {
        // Built from the "_links_" key with the href attribute, and cached the same way as images.
        if (links == null)
            links = new DNodeList(this, "_links_", "href");
        return links;
    }

    public HTMLCollection getForms() {
        if (forms == null)
            forms = new DNodeList(this, "form");
        return forms;
    }

    HTMLCollection getIFrames() {
        if (iframes == null)
            iframes = new DNodeList(this, "iframe");
        return iframes;
    }

    public HTMLCollection getAnchors() {
        // Anchor lists are filtered by the name attribute and rebuilt on each call.
        return new DNodeList(this, "a", "name");
    }

    public HTMLCollection getMaps() {
        if (maps == null)
            maps = new DNodeList(this, "map");
        return maps;
    }

    public String getCookie() {
        // Joins the stored cookies as name=value pairs separated by "; ", walking the entry array
        // from its last index down to the first. Example: entries a=1 then b=2 give "b=2; a=1".
        // With no stored cookie the result is an empty string.
        String result = "";
        HashArray cookies = httpCookies;
        if (cookies != null) {
            StringBuffer sb = new StringBuffer();
            boolean first = true;
            HashArray.Entry[] entries = cookies.getEntries();
            for (int len = entries.length; len-- > 0;) {
                HashArray.Entry le = entries[len];
                String name = (String) le.key();
                String value = (String) le.value;
                if (first) {
                    first = false;
                } else {
                    sb.append("; ");
                }
                sb.append(name);
                sb.append('=');
                sb.append(value);
            }
            result = sb.toString();
        }
        return result;
    }

    boolean reservedCookieName(String name) {
        // Switches on length first, so only a name of a matching length is compared,
        // case-insensitively, with path, domain, secure or expires. Example: "Domain" has length 6
        // and starts with D, so it matches. "domains" has length 7 and is compared only with
        // expires.
        boolean result = false;
        switch (name.length()) {
        case 4:
            result = name.equalsIgnoreCase("path");
            break;
        case 6:
            char c = name.charAt(0);
            if (c == 'd' || c == 'D') {
                result = name.equalsIgnoreCase("domain");
            } else if (c == 's' || c == 'S') {
                result = name.equalsIgnoreCase("secure");
            }
            break;
        case 7:
            result = name.equalsIgnoreCase("expires");
            break;
        }
        return result;
    }

    void setCookieNameValue(String name, String value) {
        // Reserved attribute names are dropped silently. A null value removes the cookie; any
        // other value is stored, and the table is created on the first store.
        if (!reservedCookieName(name)) {
            HashArray cookies = httpCookies;
            if (value == null) {
                if (cookies != null) {
                    cookies.remove(name);
                }
            } else {
                if (cookies == null) {
                    cookies = httpCookies = new HashArray();
                } 
                cookies.put(name, value);
            }
        }
    }

    void parseDocumentCookie(String cookievalues) {
        // Scans one pair up to the first ';', stores it, then recurses on the text after that ';'.
        // Any character at or below a space counts as a blank. The name ends at a blank or '=',
        // the value starts at its first non-blank, and blanks that end the value are cut.
        int curnamemax = -1;
        int curname = -1;
        int curvalue = -1;
        int curvaluemax = -1;
        int state = 0; // Outside : 0  Name: 1 Named: 2 Value_WS: 3 Value: 4 Value trailing WS: 5
        int i = 0;
        int imax = cookievalues.length();
        // Example "a = b; c=d": 'a' starts the name, the blank ends it, '=' moves to the value
        // state, 'b' starts the value, and ';' stops the loop at i=5. Name "a" and value "b" are
        // stored, and the scan resumes on " c=d".
        do { 
        	if (i==imax){
        		break;
        	}
            char c = cookievalues.charAt(i);
            if (c==';'){
        		break;
            }
            switch (state) {
        	case 0 :
        		  if (c>' '){
              		  curname=i;
              		  state = 1; 
        		  }
        		  break; // outside
        	case 1 : 
                if (c>' ' && c !='='){
                  break;
                }
                curnamemax = i; 
                state  = c=='='	 ? 3 : 2;
                break; // name
            case 2 : //named
            	if (c=='='){
            		state = 3;
            		break;
            	}
            	// In state 2 a second word means the first was not a name; the scan restarts on
            	// the new word.
            	if (c>' '){
              		  curname=i;
              		  curnamemax=-1;
              		  state = 1; 
        		}
                break;
            case 3 : // Value_WS
            	if (c>' '){
            		state=4;
            		curvalue=i;
            	}
            	break;
            case 4 : // Value
                // Example "a=b c": the blank after b sets curvaluemax and 'c' clears it again, so
                // inner blanks stay and the value is "b c". In "a=b " the trailing blank still
                // ends the value.
                if (c<=' '){
                	curvaluemax=i;
                	state = 5;
                }
                break;
            case 5 : // Value trailing WS
                if (c>' '){
          		  curvaluemax = -1;
          		  state = 4; 
       		    }
               	break;
            }
            i++;
        } while (true);
        // A pair needs a name; a missing end index means the text ran out while the name was being
        // read. No value, as in "x" or "x=", leaves value null, which removes cookie x.
        if (curname>=0){
        	if (curnamemax<0){
        		curnamemax=i;
        	}
        	String name = cookievalues.substring(curname, curnamemax);
        	String value=null;
        	if (curvalue>=0){
        		if (curvaluemax<0){
        			curvaluemax=i;
        		}
	        	if (curvalue != curvaluemax){
	        		value = cookievalues.substring(curvalue, curvaluemax);
	        	}
        	}
        	setCookieNameValue(name, value);
        }
        // i is below imax only when the loop stopped on ';', and the rest after it is parsed as
        // the next pair. A trailing ';' recurses once on an empty string, which stores nothing.
        if (i<imax){ 
	        parseDocumentCookie(cookievalues.substring(i+1));
        }
    }

    public void setCookie(String cookievalues) { 
        // Updates the local cookie table first. It then looks up the static method
        // hidden_addCookie(URL, String) by reflection and passes it the base URL and the whole
        // unparsed string. Any failure, including a missing class, is swallowed, and the local
        // table keeps the update.
        parseDocumentCookie(cookievalues);
        // hand the cookie to ice.net.HttpURLConnection by reflection, if present
        try {
            Class[] args = new Class[] { URL.class, String.class };
            Method method_hidden_addCookie = Class.forName("ice.net.HttpURLConnection").getMethod("hidden_addCookie",args);
            Object obj[] = new Object[]{getBaseURL(), cookievalues};
            method_hidden_addCookie.invoke(null,obj);
        } catch (Exception ex){
        	// ignore error
        }
    }

    public String getLastModified() {
        // Without a stored last-modified value the result is the string "0".
        String value = getHttpProperty("_http_last-modified");
        return value == null ? "0" : value;
    }

    public String getDefaultCharset() {
        return defaultCharset;
    }
    
    void setUnresolvedCharset(String charsetName){
    	// A null name leaves charsetId unchanged.
    	if (charsetName!=null){
    		charsetId = CharIO.getCharsetId(charsetName);
    	}
    }

    void setDefaultCharset(String charset) {
        // The locale is chosen in this order: the charset's own locale from CharIO, then one built
        // from lang used as both language and country, then the JVM default. Example: lang "de"
        // with a charset that yields no locale gives Locale("de", "DE"). The word iterator is
        // rebuilt on every call.
        defaultCharset = charset;
        Locale locale = null;
        if (defaultCharset != null) {
            locale = CharIO.getEncodingLocale(defaultCharset);
        }
        if (locale == null) {
        	if (lang!=null){
        		String language = lang.toLowerCase();
        		String country = lang.toUpperCase();
	            locale = new Locale(language , country);
        	}
        } 
        if (locale == null) {
            locale = Locale.getDefault();
        }
        wordIterator = CharIO.getBreakIterator(locale);
    }

    BreakIterator getWordIterator() {
        return wordIterator;
    }

    public void open() {
    }

    public void close() { 
        // Closing is handed to the pilot, so a pilot must be attached.
        pilot.do_document_close();
    }
    
    public void write(final String text) { 
        // The text goes to the pilot inside SecurityKit.doPrivileged, the same wrapper script_load
        // uses to open its stream; a pilot must be attached.
        SecurityKit.doPrivileged(new BoxedCode() {
            public Object run() {
                pilot.do_document_write(text);
	            return null;
            }
        });
    }

    public void writeln(String text) {
        // A single '\n' is appended, and the result goes through write.
        write(text + '\n');
    }

    public Element getElementById(String elementId) {
        // With no root the answer is null, and the all list is not built; otherwise the all list
        // does the lookup.
        return rootElement == null ? null : getAll().getElementById(elementId);
    }

    public NodeList getElementsByName(String elementName) {
        // Builds the all list if it does not exist yet, even for an empty document.
        return getAll().getElementsByName(elementName);
    }

    public StyleSheetList getStyleSheets() {
        return styleSheetList;
    }

    public final AbstractView getDefaultView() {
        return getDomView();
    }

    public  TheView getDomView() {
        // The view comes from the pilot and is null while detached, in which case getWidth and
        // getHeight report 0.
        return (pilot == null) ? null : pilot.getView();
    }

    public Element createElementWithNameSpace(String tagName, String namespace) {
        // The namespace URI is mapped to an id first, and the tag is looked up in that table; an
        // unknown tag returns null.
        int nsid = names.getNamespace(namespace);
        int tagid = names.getTagId(nsid, tagName);
        if (tagid < 0)
            return null;
        return createElement(tagid);
    }

    public int getWidth() {
        // Reports the larger of the document's width and the view's width. Example: a document of
        // 800 in a view of 1024 gives 1024, and a document of 1500 gives 1500.
        TheView view = getDomView();
        if (view == null)
            return 0;
        int doc_width = view.getDocumentWidth();
        int view_width = view.getViewWidth();
        return (doc_width<view_width) ? view_width : doc_width;
    }

    public int getHeight() {
        // Applies the same rule as getWidth, to heights.
        TheView view = getDomView();
        if (view == null)
            return 0;
        int doc_height = view.getDocumentHeight();
        int view_height = view.getViewHeight();
        return (doc_height<view_height) ? view_height : doc_height;
    }

    public DAllList getAll() {
        // Built once with this document and true, then kept until clear().
        if (all == null) {
            all = new DAllList(this,true);
        }
        return all;
    }

    public DRange getSelection() {
        // Created on first use and then kept; clear() empties it rather than dropping it.
        if (selection == null) {
            selection = createRange();
        }
        return selection;
    }

    public boolean getAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    protected void script_load(final DynEnv env, String _url) throws IOException { 
        // Replaces this document's tree with one parsed from the URL, and does nothing when the
        // URL does not resolve. The origin check uses the base URL, or the context viewport's
        // base, and is skipped when neither exists.
        final URL url = resolveURL(_url);
        if (url != null) {
            URL origin = getBaseURL();
            if (origin == null) {
                origin = Viewport.getContextViewBaseURL();
            }
            // The same origin means the same protocol, the same host ignoring case, and the same
            // effective port.
            if (origin != null && !isSameOrigin(origin, url)) {
                throw new IOException("Access denied to " + url.toExternalForm());
            }
            // The stream is opened inside SecurityKit.doPrivileged. An IOException is logged when
            // Debug.ex is on and rethrown as env's wrapped script exception, before the old tree
            // is touched.
            InputStream in = (InputStream)SecurityKit.doPrivileged(new BoxedCode() {
		        public Object run(){
		            try {
		                return url.openStream();
		            } catch (IOException e) {
		                if (Debug.ex) Debug.ex(e);
		                throw env.wrapException(e);
		             }
		        }
		    });
            try {
                // An InputStreamReader built without a charset decodes with the platform default.
                InputStreamReader inr = new InputStreamReader(in);
                // The current root is removed before parsing because the document accepts only one
                // root, and the parser builds a new one into it. The stream is closed even when
                // parsing fails.
                removeChild(doc.getDocumentElement());
                DOMBuilder dom = new DOMBuilder(this, null);
                Lex2 lex = new Lex2(dom);
                lex.setReader(inr);
                lex.parse();
            } finally {
                in.close();
            }
        }
    }

    private static boolean isSameOrigin(URL a, URL b) {
        String hostA = a.getHost() == null ? "" : a.getHost();
        String hostB = b.getHost() == null ? "" : b.getHost();
        int portA = a.getPort() == -1 ? a.getDefaultPort() : a.getPort();
        int portB = b.getPort() == -1 ? b.getDefaultPort() : b.getPort();
        return a.getProtocol().equalsIgnoreCase(b.getProtocol())
                && hostA.equalsIgnoreCase(hostB) && portA == portB;
    }

    protected void script_loadXML(final String text) { 
        // Works like script_load but parses the given text directly, with no URL or origin check;
        // an IOException is only printed.
        try {
            StringReader inr = new StringReader(text);
            removeChild(doc.getDocumentElement());
            DOMBuilder dom = new DOMBuilder(this, null);
            Lex2 lex = new Lex2(dom);
            lex.setReader(inr);
            lex.parse();
			inr.close();
        } catch (IOException ioex) {
        	ioex.printStackTrace();
        }
    }

    /**
     * Transforms the root element of this document with the given XSL
     * stylesheet and returns the result as a string.
     * @param xslt the XSL specified for this transformation.
     * @return the transformed text, or null if no transformer factory is
     *         available
     */
    protected String transformNode(Document xslt) throws ICEException {
        TransformerFactory tf = DOM.getTransformerFactory();
        String result = null;
        if (tf != null) {
            // A copy of the root goes into the fragment, so this document keeps its document
            // element.
            Transformer transformer = tf.createTransformer();
            DElement root = (DElement) doc.getDocumentElement();
            DNode domEl = (DNode) doc.createDocumentFragment();
            domEl.appendChild(root.cloneNode(true));
            StringWriter sw = new StringWriter();
            // The transformer writes its text output into the StringWriter, and that buffer's
            // content is returned.
            transformer.transform(domEl, xslt, sw);
            result = sw.getBuffer().toString();
        }
        return result;
    }

    /**
     * Transforms the root element of this document with the given XSL
     * stylesheet and puts the result into the given document, replacing its
     * old document element.
     */
    protected void transformNodeToObject(Document xslt, Document result)
            throws ICEException {
        // Nothing happens when no transformer factory is available. The result argument must be a
        // DDocument, since its namespace and its pilot are reached through casts.
        TransformerFactory tf = DOM.getTransformerFactory();
        if (tf != null) {
            Transformer transformer = tf.createTransformer();
            // The target's old document element is removed first so the transformer can add a new
            // root, which appendDChild would otherwise refuse.
            result.removeChild(result.getDocumentElement());
            DElement root = (DElement) doc.getDocumentElement();
            DNode domEl = (DNode) doc.createDocumentFragment();
            domEl.appendChild(root.cloneNode(true));
            ((DDocument)result).defaultNamespace=Names.NS_HTML;
            transformer.transform(domEl, xslt,
                    result);
            // The target's pilot, when it has one, is asked to refresh so that the new content is
            // shown.
            if (((DDocument)result).pilot!=null){
                ((DDocument)result).pilot.refresh();            
            }
        }
    }

    // ------------------------------------------------
    // extension methods for use by Pilot

    String getCurrentLocation() {
        // Gives the same answer as getURL, for package callers.
        String result = null;
        if (pilot != null) {
            result = pilot.getCurrentLocation();
        }
        return result;
    }

    void setHttpProperty(String name, String value) {
        // The table is created on first store; clear() drops it together with every stored value.
        if (httpProperties == null) {
            httpProperties = new HashArray();
        }
        httpProperties.put(name, value);
    }

    String getHttpProperty(String name) {
        // Null when the table does not exist yet or has no entry for name.
        String result = null;
        if (httpProperties != null) {
            result = (String) httpProperties.get(name);
        }
        return result;
    }
    
    // ------------------------------------
    // implementation of DynamicObject

    public Object getSlot(String name, DynEnv env) {
        Object value = super.getSlot(name, env);
        // Names the node itself does not know are looked up in the all list, so scripts can reach
        // its entries as document properties. An empty document skips that lookup.
        if (value == DynamicObject.NOT_FOUND && rootElement != null) {
            value = getAll().getSlot(name, env);
        }
        return value;
    }

    // -------------------------------------
    // Document private extensions of HTML DOM

    public void addStyleSheet(DStyleSheet styleSheet) {
        // Each add or remove counts as a mutation.
        styleSheetList.addStyleSheet(styleSheet);
        mutation++;
    }

    public void removeStyleSheet(DStyleSheet styleSheet) {
        styleSheetList.removeStyleSheet(styleSheet);
        mutation++;
    }

    public URL resolveURL(String _url) {
        if (_url==null){
        	if (Debug.trace) Debug.traceStack("WARNUNG: Call of DDocument.resolveURL with null location. Please remove this by checking for null location");
        	return null;
        }
        // This check dereferences pilot, so any non-null location needs an attached pilot.
        if (pilot.getScripterForCodeLocation(_url)!=null){
    		if (Debug.trace) Debug.trace("Unsupported script usage as URL: "+_url);
        	return null;
        }
        URL result = null;
        URL base = getBaseURL();
        if (base == null) {
            base = Viewport.getContextViewBaseURL();
        }
        try {
            if (base != null) {
                result = new URL(base, _url);
            } else {
                result = new URL(_url);
            }
        } catch (MalformedURLException ex) {
            if (Debug.ex)
                Debug.ex(ex);
            // ignore
        }
        return result;
    }

    void setBaseURL(URL url) {
        if (Debug.use_base_as_location) {
            _baseURL = url;
        } else {
            if (url != null && url.getFile().indexOf('?') >= 0) {
                String urlStr = url.toExternalForm();
                int idx = urlStr.indexOf('?');
                urlStr = urlStr.substring(0, idx);
                try {
                    url = new URL(urlStr);
                } catch (MalformedURLException e) {
                    // ignore - keep original url
                }
            }
            _baseURL = url;
        }
    }

    void setBaseTarget(String target) {
        baseTarget = target;
    }

    String getBaseTarget() {
        return baseTarget;
    }

    public DElement getHead() {
        // Scans only the root's direct children for the first with name id 41, and returns null if
        // none has it.
        if (rootElement == null) return null;
        DNode head = rootElement.getFirstDChild();
        while (head != null && head.getNameId() != 41) {
            head = head.next;
        }
        return (DElement) head;
    }

    void validateBodyAttrs() {
        // Copies five body attributes into the document's color settings. The three link colors go
        // into fields. The fg and bg colors are written back to the same body attributes after
        // color name conversion, so a color name there is replaced by its RGB form. Without a body
        // nothing changes.
        DElement body = getDBody();
        if (body == null)
            return;
        setLinkColor(body.getAttribute(55));
        setVlinkColor(body.getAttribute(117));
        setAlinkColor(body.getAttribute(7));
        setBgColor(body.getAttribute(12));
        setFgColor(body.getAttribute(109));
    }

    void firePropertyChange(String name, Object from, Object to) {
        // Forwarded only while a pilot is attached.
        if (pilot != null) {
            pilot.firePropertyChange(name, from, to);
        }
    }

    void notifyLayoutBegin() {
        // Fires contentRendering with "begin"; notifyLayoutEnd fires it with "end" and then sends
        // the body load event.
        if (pilot != null)
            pilot.firePropertyChange("contentRendering", null, "begin");
    }

    void notifyLayoutBuilt() {
        if (pilot != null){
        }
    }

    void notifyLayoutEnd() {
        if (pilot != null) {
            pilot.firePropertyChange("contentRendering", null, "end");
            pilot.sendBodyLoadEvent();
        }
    }

    void parseHtmlSubtree(DNode node, String html) {
        // Parses html into the given node with a builder whose noJS flag is set. Any parse
        // exception is swallowed, and the pilot is refreshed afterwards either way, so a pilot
        // must be attached.
        try {
        	DOMBuilder dom = new DOMBuilder(this, node, pilot);
        	dom.noJS=true;
            Lex2 lex = new Lex2(dom);
            StringReader reader = new StringReader(html);
            lex.setReader(reader);
            lex.parse();
        } catch (Exception ex) {
            // ignore
        }
        pilot.refresh();
    }
    public String getFgColor() {
        // Read from body attribute 109, which setFgColor writes; null without a body.
        DElement body = (DElement) getBody();
        if (body!=null){
        	return body.getAttribute(109);
        }
        return null;
    }

    public void setFgColor(String fgColor) {
        // Color names are converted to RGB before being stored, and null is stored as it is.
        // Without a body only the mutation counter changes.
        if (fgColor!=null){
        	fgColor=CSSUtil.convertColorNameToRGB(fgColor); 
        }
        DElement body = (DElement) getBody();
        if (body!=null){
	        body.setAttribute(109,fgColor);
        }
        mutation++;
    }

    public String getBgColor() {
        // Read from body attribute 12, which setBgColor writes; null without a body.
        DElement body = (DElement) getBody();
        if (body!=null){
        	return body.getAttribute(12);
        }
        return null;
    }

    public void setBgColor(String bgColor) {
        // Uses the same conversion and body rule as setFgColor, on attribute 12.
        if (bgColor!=null){
        	bgColor=CSSUtil.convertColorNameToRGB(bgColor); 
        }
        DElement body = (DElement) getBody();
        if (body!=null){
        	body.setAttribute(12, bgColor);
        }
        mutation++;
    }

    public String getLinkColor() {
        return linkColor;
    }

    public void setLinkColor(String linkColor) {
        // Stored in a field, not on the body; validateBodyAttrs fills it from the body's
        // attribute.
        if (linkColor!=null){
        	linkColor=CSSUtil.convertColorNameToRGB(linkColor); 
        }
        this.linkColor = linkColor;
        mutation++;
    }

    public String getAlinkColor() {
        return alinkColor;
    }

    public void setAlinkColor(String alinkColor) {
        // Uses the same conversion and mutation count as setLinkColor.
        if (alinkColor!=null){
        	alinkColor=CSSUtil.convertColorNameToRGB(alinkColor); 
        }
        this.alinkColor = alinkColor;
        mutation++;
    }

    public String getVlinkColor() {
        return vlinkColor;
    }

    public void setVlinkColor(String vlinkColor) {
        // Uses the same conversion and mutation count as setLinkColor.
        if (vlinkColor!=null){
        	vlinkColor=CSSUtil.convertColorNameToRGB(vlinkColor); 
        }
        this.vlinkColor = vlinkColor;
        mutation++;
    }
    
    // document methods
    public Node importNode(Node importedNode, boolean deep) {
    	return null;
    }
    
    /** No namespace means this document's default one, as in createElement. */
    public Element createElementNS(String namespaceURI, String qualifiedName) {
        int ns = namespaceURI == null || namespaceURI.length() == 0 ? defaultNamespace : names.getNamespace(namespaceURI);
        // Any prefix is dropped before the lookup: "svg:rect" looks up "rect", and a name without
        // ':' is used whole, since indexOf returns -1. Unknown names return null.
        int id = names.getTagId(ns, qualifiedName.substring(qualifiedName.indexOf(':') + 1));
        return id < 0 ? null : createElement(id);
    }
    
    public Attr createAttributeNS(String namespaceURI, String qualifiedName) {
    	return null;
    }
    
    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
    	return null;
    }

    
    // DOM Level 3 Document: what the document does not keep is refused with NOT_SUPPORTED_ERR.
    public org.w3c.dom.DOMConfiguration getDomConfig() {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "getDomConfig");
    }

    public Node adoptNode(Node source) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "adoptNode");
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "renameNode");
    }

    public String getDocumentURI() {
        // The document URI is the pilot's current location.
        return getURL();
    }

    public void setDocumentURI(String documentURI) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setDocumentURI");
    }

    public String getInputEncoding() {
        // The input encoding is the default charset set by setDefaultCharset.
        return getDefaultCharset();
    }

    public String getXmlEncoding() {
        return null;
    }

    public String getXmlVersion() {
        return "1.0";
    }

    public void setXmlVersion(String xmlVersion) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setXmlVersion");
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean xmlStandalone) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setXmlStandalone");
    }

    public boolean getStrictErrorChecking() {
        // Strict checking is always on: turning it off is refused, and asking for it again is
        // accepted with no effect.
        return true;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
        if (!strictErrorChecking)
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "setStrictErrorChecking");
    }

    public void normalizeDocument() {
        // Normalizes through the inherited normalize.
        normalize();
    }

    // ------------------------------------------------
    // Dynamic Scripting:

    private String script_getReadyState(){
    	String result;
        // The state is "complete" once the pilot has sent the body onload event and "loading"
        // before that; a pilot must be attached.
        if (pilot.isBodyOnloadSent()) {
            result = "complete";
        } else {
            result = "loading";
        }
        return result; 
    }

    
    private DynamicObject script_getWindow(){
        // The script wrapper of the pilot's viewport, or null when there is no viewport.
        final Viewport viewport = pilot.getPilotViewport();
        return (viewport != null) ? viewport.getDynamicWrapper() : null;
    }
    
    private Object script_open(Object[] args, DynEnv env){
        // With no arguments this is document.open(). With any arguments the call goes to the
        // window's openDocument method and its result is returned; void is returned when the
        // window is missing.
        if (args.length == 0) {
            this.open();
        } else {
            DynamicObject window = script_getWindow();
            if (window != null) {
                return window.execDynamicMethod("openDocument", args, env);
            }
        }
        return env.wrapVoid();
    }

    public Object getDynamicScopeParent() {
        // The scope parent is the document's own viewport, or the scripter's context viewport
        // while detached.
        Viewport result = getDocumentVieport();
        if (result == null) {
            result = Scripter.contextViewport();
        }
        return result;
    }

    public Object getDynamicValue(String propertyPath, DynEnv env) {
    	// A method name returns a method wrapper bound to this document, a known field is read
    	// below, and anything else goes to the superclass. Example: "title" gives 36 and reads
    	// getTitle, while "write" gives -28 and returns a callable.
    	int propertyId = toDynamicId(propertyPath);
        if (propertyId <0) {
            return env.wrapMethod(this, propertyPath);
        } else if (propertyId > 0) {
            return getDynamicValue(propertyPath, propertyId, env);
        } else {
		    return super.getDynamicValue(propertyPath, env);
        }
    }

    public int setDynamicValue(String propertyPath, Object value, DynEnv env) {
        // Assignments to a method name are ignored, field ids are handled below, and other names
        // go to the superclass.
        int propertyId = toDynamicId(propertyPath);
        if (propertyId < 0) {
            return SETD_IGNORE;
        } else if (propertyId > 0) {
            return setDynamicValue(propertyPath, propertyId, value, env);
        } else {
            return super.setDynamicValue(propertyPath, value, env);
        }
    }

    public Object execDynamicMethod(String name, Object[] arguments, DynEnv env) {
        // Only method ids run here; field names and unknown names go to the superclass.
        int methodId = toDynamicId(name);
        if (methodId < 0) {
            // script_load may throw IOException
            try {
                return execDynamicMethod(methodId, arguments, env);
            } catch (IOException io) {
                throw env.wrapException(io);
            }
        } else {
            return super.execDynamicMethod(name, arguments, env);
        }
    }

    private Object getDynamicValue(String propertyPath, int propertyId, DynEnv env) {
        // frames and location are not answered here. They are read from the window wrapper instead
        // and are null without one. errorCode is always 0, parseError returns the document itself,
        // and reason and SRC return fixed texts.
        Object result = null;
        boolean addToWindow = false;
        switch (propertyId) {
        case Field_async:
            result = env.wrapBoolean(getAsync());
            break;
        case Field_alinkColor:
            result = getAlinkColor();
            break;
        case Field_all:
            result = getAll();
            break;
        case Field_anchors:
            result = getAnchors();
            break;
        case Field_applets:
            result = getApplets();
            break;
        case Field_bgColor:
            result = getBgColor();
            break;
        case Field_body:
            result = getBody();
            break;
        case Field_cookie:
            result = getCookie();
            break;
        case Field_defaultCharset:
            result = getDefaultCharset();
            break;
        case Field_defaultView:
            result = getDefaultView();
            break;
        case Field_doctype:
            result = getDoctype();
            break;
        case Field_documentElement:
            result = getDocumentElement();
            break;
        case Field_domain:
            result = getDomain();
            break;
        case Field_errorCode:
            result = env.wrapInt(0);
            break;
        case Field_fgColor:
            result = getFgColor();
            break;
        case Field_forms:
            result = getForms();
            break;
        case Field_frames:
            addToWindow = true;
            break;
        case Field_head:
            result = getHead();
            break;
        case Field_height:
            result = env.wrapInt(getHeight());
            break;
        case Field_images:
            result = getImages();
            break;
        case Field_implementation:
            result = getImplementation();
            break;
        case Field_lastModified:
            result = getLastModified();
            break;
        case Field_linkColor:
            result = getLinkColor();
            break;
        case Field_links:
            result = getLinks();
            break;
        case Field_location:
            addToWindow = true;
            break;
        case Field_maps:
            result = getMaps();
            break;
        case Field_nodeName:
            result = getNodeName();
            break;
        case Field_nodeType:
            result = env.wrapInt(getNodeType());
            break;
        case Field_parseError:
            result = this;
            break;
        case Field_readyState:
            result = script_getReadyState();
            break;
        case Field_reason:
            result = "Parseerror reason not supported";
            break;
        case Field_referrer:
            result = getReferrer();
            break;
        case Field_selection:
            result = getSelection();
            break;
        case Field_styleSheets:
            result = getStyleSheets();
            break;
        case Field_SRC:
            result = "Document src listing not implemented";
            break;
        case Field_title:
            result = getTitle();
            break;
        case Field_URL:
            result = getURL();
            break;
        case Field_vlinkColor:
            result = getVlinkColor();
            break;
        case Field_width:
            result = env.wrapInt(getWidth());
            break;
        }
        if (addToWindow) {
            DynamicObject window = script_getWindow();
            if (window != null) {
                return window.getDynamicValue(propertyPath, env);
            }
        }
        return result;
    }

    private int setDynamicValue(String propertyPath, int propertyId, Object value, DynEnv env) {
        // Writable fields call their setters and report SETD_OK, and read-only ones fall to the
        // default and report SETD_IGNORE. errorCode is accepted and dropped. frames and location
        // are forwarded to the window and report SETD_IGNORE only when no window exists.
        int result = SETD_OK;
        boolean addToWindow = false;
        switch (propertyId) {
        case Field_async:
            setAsync(env.toBoolean(value));
            break;
        case Field_alinkColor:
            setAlinkColor(env.toStr(value));
            break;
        case Field_bgColor:
            setBgColor(env.toStr(value));
            break;
        case Field_body:
            setBody((org.w3c.dom.html.HTMLElement) env.toNative(value));
            break;
        case Field_cookie:
            setCookie(env.toStr(value));
            break;
        case Field_errorCode:
            break;
        case Field_fgColor:
            setFgColor(env.toStr(value));
            break;
        case Field_frames:
            result = SETD_IGNORE;
            addToWindow = true;
            break;
        case Field_linkColor:
            setLinkColor(env.toStr(value));
            break;
        case Field_location:
            result = SETD_IGNORE;
            addToWindow = true;
            break;
        case Field_title:
            setTitle(env.toStr(value));
            break;
        case Field_vlinkColor:
            setVlinkColor(env.toStr(value));
            break;
        default:
            result = SETD_IGNORE;
            break;
        }
        if (addToWindow) {
            DynamicObject window = script_getWindow();
            if (window != null) {
                return window.setDynamicValue(propertyPath, value, env);
            }
        }
        return result;
    }
    
    private Object execDynamicMethod(int methodId, Object[] arguments, DynEnv env) throws IOException {
        // Methods with a result return it directly; the others break out and return env's void
        // value. Arguments are converted by position through env.
        switch (methodId) {
        case Method_addStyleSheet:
           addStyleSheet((DStyleSheet) env.toNative(arguments, 0));
            break;
        case Method_clear:
            open();
            break;
        case Method_close:
            close();
            break;
        case Method_createAttribute:
            return createAttribute(env.toStr(arguments, 0));
        case Method_createAttributeNS:
            return createAttributeNS(env.toStr(arguments, 0), env.toStr(arguments, 1));
        case Method_createCDATASection:
           return createCDATASection(env.toStr(arguments, 0));
        case Method_createComment:
           return createComment(env.toStr(arguments, 0));
        case Method_createDocumentFragment:
           return createDocumentFragment();
        case Method_createElement:
           return createElement(env.toStr(arguments, 0));
        case Method_createElementNS:
           return createElementNS(env.toStr(arguments, 0), env.toStr(arguments, 1));
        case Method_createElementWithNameSpace:
           return createElementWithNameSpace(env.toStr(arguments, 0), env.toStr(arguments, 1));
        case Method_createEntityReference: 
            return createEntityReference(env.toStr(arguments, 0));
        case Method_createEvent: 
            return createEvent(env.toStr(arguments, 0));
        case Method_createProcessingInstruction: 
            return createProcessingInstruction(env.toStr(arguments, 0), env.toStr(arguments, 1));
        case Method_createTextNode:
           return createTextNode(env.toStr(arguments, 0));
        case Method_getElementById: 
            return getElementById(env.toStr(arguments, 0));
        case Method_getElementsByName: 
            return getElementsByName(env.toStr(arguments, 0));
        case Method_getElementsByTagName:
           return getElementsByTagName(env.toStr(arguments, 0));
        case Method_getElementsByTagNameNS: 
            return getElementsByTagNameNS(env.toStr(arguments, 0), env.toStr(arguments, 1));
        case Method_importNode:
            // deep is read from the second argument before the node is taken from the first.
            boolean deep = env.toBoolean(arguments, 1);
            return importNode((Node) env.toNative(arguments, 0), deep);
        case Method_load:
            script_load(env, env.toStr(arguments, 0));
            break;
        case Method_loadXML:
            script_loadXML(env.toStr(arguments, 0));
            break;
        case Method_open:
            return script_open(arguments, env);
        case Method_removeStyleSheet:
            removeStyleSheet((DStyleSheet) env.toNative(arguments, 0));
            break;
        case Method_resolveURL:
            return resolveURL(env.toStr(arguments, 0));
        case Method_transformNode:
            return transformNode((org.w3c.dom.Document) env.toNative(arguments, 0));
        case Method_transformNodeToObject:
            transformNodeToObject((org.w3c.dom.Document) env.toNative(arguments, 0), (org.w3c.dom.Document) env.toNative(arguments, 1));
            break;
        case Method_write:
           // All arguments are fused into one string before writing.
           write(env.fuseArgsToString(arguments));
           break;            
        case Method_writeln:
            writeln(env.fuseArgsToString(arguments));
            break;
        }
        
        return env.wrapVoid();
    }

    

    private static int toDynamicId(String name) {
		// Maps a script name to its id by switching on its length, then on a character that tells
		// the candidates of that length apart, and finally checking the whole name, so a lookalike
		// of the same shape gives 0. Example: "title" has length 5 and 't' at index 2, so found is
		// "title" and the id is 36; "tithe" takes the same branch but fails the final check.
		int property_id = 0;
		String found=null;
		switch (name.length()) {
		case 3:
			switch (name.charAt(0)) {
			case 'U':
				found="URL";
				property_id = Field_URL;
				break;
			case 'S':
				found="SRC";
				property_id = Field_SRC;
				break;
			case 'a':
				found="all";
				property_id = Field_all;
				break;
			}
			break;
		case 4:
			switch (name.charAt(0)) {
			case 'b':
				found="body";
				property_id = Field_body;
				break;
			case 'h':
				found="head";
				property_id = Field_head;
				break;
			case 'm':
				found="maps";
				property_id = Field_maps;
				break;
			case 'o':
				found="open";
				property_id = Method_open;
				break;
			case 'l':
				found="load";
				property_id = Method_load;
				break;
			}
			break;
		case 5:
			switch (name.charAt(2)) {
			case 'n':
				found="links";
				property_id = Field_links;
				break;
			case 't':
				found="title";
				property_id = Field_title;
				break;
			case 'y':
				found="async";
				property_id = Field_async;
				break;
			case 'd':
				found="width";
				property_id = Field_width;
				break;
			case 'r':
				found="forms";
				property_id = Field_forms;
				break;

			case 'i':
				found="write";
				property_id = Method_write;
				break;
			case 'o':
				found="close";
				property_id = Method_close;
				break;
			case 'e':
				found="clear";
				property_id = Method_clear;
				break;
			}
			break;
		case 6:
			switch (name.charAt(0)) {
			case 'i':
				found="images";
				property_id = Field_images;
				break;
			case 'r':
				found="reason";
				property_id = Field_reason;
				break;
			case 'c':
				found="cookie";
				property_id = Field_cookie;
				break;
			case 'f':
				found="frames";
				property_id = Field_frames;
				break;
			case 'd':
				found="domain";
				property_id = Field_domain;
				break;
			case 'h':
				found="height";
				property_id = Field_height;
				break;
			}
			break;
		case 7:
			switch (name.charAt(0)) {
			case 'a':
				switch (name.charAt(1)) {
				case 'p':
					found="applets";
					property_id = Field_applets;
					break;
				case 'n':
					found="anchors";
					property_id = Field_anchors;
					break;
				}
				break;
			case 'b':
				found="bgColor";
				property_id = Field_bgColor;
				break;
			case 'f':
				found="fgColor";
				property_id = Field_fgColor;
				break;
			case 'w':
				found="writeln";
				property_id = Method_writeln;
				break;
			case 'l':
				found="loadXML";
				property_id = Method_loadXML;
				break;
			case 'd':
				found="doctype";
				property_id = Field_doctype;
				break;
			}
			break;
		case 8:
			// For length 8 the fifth character differs: location has 't', nodeName 'N', nodeType
			// 'T' and referrer 'r'.
			switch (name.charAt(4)) {
			case 't':
				found="location";
				property_id = Field_location; 
				// handled by the window's location
				break;
			case 'N':
				found="nodeName";
				property_id = Field_nodeName;
				break;
			case 'T':
				found="nodeType";
				property_id = Field_nodeType;
				break;

			case 'r':
				found="referrer";
				property_id = Field_referrer;
				break;
			}
			break;
		case 9:
			switch (name.charAt(0)) {
			case 'e':
				found="errorCode";
				property_id = Field_errorCode;
				break;
			case 's':
				found="selection";
				property_id = Field_selection; 
				// MSIE DOM property document.selection
				break;
			case 'l':
				found="linkColor";
				property_id = Field_linkColor;
				break;
			}
			break;
		case 10:
			switch (name.charAt(0)) {
			case 'a':
				found="alinkColor";
				property_id = Field_alinkColor;
				break;
			case 'i':
				found="importNode";
				property_id = Method_importNode;
				break;
			case 'p':
				found="parseError";
				property_id = Field_parseError;
				break;
			case 'r':
				// The two 10-character names starting with r are told apart by their last
				// character.
				switch (name.charAt(9)) {
				case 'L':
					found="resolveURL";
					property_id = Method_resolveURL;
					break;
				case 'e':
					found="readyState";
					property_id = Field_readyState;
					break;
				}
				break;
			case 'v':
				found="vlinkColor";
				property_id = Field_vlinkColor;
				break;
			}

			break;
		case 11:
			switch (name.charAt(0)) {
			case 'd':
				found="defaultView";
				property_id = Field_defaultView; 

				break;
			case 'c':
				found="createEvent";
				property_id = Method_createEvent;
				break;
			case 's':
				found="styleSheets";
				property_id = Field_styleSheets;
				break;
			}

			break;
		case 12:
			switch (name.charAt(0)) {
			case 'l':
				found="lastModified";
				property_id = Field_lastModified;
				break;
			}
			break;
		case 13:
			// Index 6 separates the four 13-character names.
			switch (name.charAt(6)) {
			case 'l':
				found="addStyleSheet";
				property_id = Method_addStyleSheet;

				break;
			case 'E':
				found="createElement";
				property_id = Method_createElement;
				break;
			case 'C':
				found="createComment";
				property_id = Method_createComment;
				break;
			case 'o':
				found="transformNode";
				property_id = Method_transformNode;
				break;
			}

			break;
		case 14:
				switch (name.charAt(0)) {
				case 'g':
					found="getElementById";
					property_id = Method_getElementById;
					
					break;
				case 'c':
					found="createTextNode";
					property_id = Method_createTextNode;
					break;
				case 'd':
					found="defaultCharset";
					property_id = Field_defaultCharset; 
					break;
				case 'i':
					found="implementation";
					property_id = Field_implementation;
					break;
				}

				break;


		case 15:
			switch (name.charAt(6)) {
			case 'n':
				found="documentElement";
				property_id = Field_documentElement; 

				break;
			case 'E':
				found="createElementNS";
				property_id = Method_createElementNS;
				break;
			case 'A':
				found="createAttribute";
				property_id = Method_createAttribute;
				break;
			}
			break;
		case 16:
			// Lengths with a single candidate, such as 16 or 20, skip the character test and rely
			// on the final check.
			found="removeStyleSheet";
			property_id = Method_removeStyleSheet; 
			break;
		case 17:
			switch (name.charAt(0)) {
			case 'g':
				found="getElementsByName";
				property_id = Method_getElementsByName;
				break;
			case 'c':
				found="createAttributeNS";
				property_id = Method_createAttributeNS;
				break;
			}
			break;
		case 18:
			found="createCDATASection";
			property_id = Method_createCDATASection;
			break;
		case 20:
			found="getElementsByTagName";
			property_id = Method_getElementsByTagName;
			break;
		case 21:
			switch (name.charAt(0)) {
			case 'c':
				found="createEntityReference";
				property_id = Method_createEntityReference;
				break;
			case 't':
				found="transformNodeToObject";
				property_id = Method_transformNodeToObject;
				break;
			}

			break;
		case 22:
			switch (name.charAt(0)) {
			case 'g':
				found="getElementsByTagNameNS";
				property_id = Method_getElementsByTagNameNS;
				break;
			case 'c':
				found="createDocumentFragment";
				property_id = Method_createDocumentFragment;
				break;
			}
			break;
		case 26:
			found="createElementWithNameSpace"; 
			property_id = Method_createElementWithNameSpace;
			break;
		case 27:
			found="createProcessingInstruction"; 
			property_id = Method_createProcessingInstruction;
			break;
		}
		// found != name is a quick identity test before equals; a name that never set found keeps
		// id 0.
		if (found!=null && found!=name && !found.equals(name)){
			property_id =0;
		}

		return property_id;
	}
}
