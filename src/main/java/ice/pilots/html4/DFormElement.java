/*
 * Implements an HTML form: it gathers its controls, resets them, submits their data and answers
 * script property lookups. The control list is a DFormList built on first use and rebuilt whenever
 * the document's mutation counter changes. That list takes descendants owned by this form plus
 * controls registered through addHackElement, which may sit elsewhere in the tree. Submission
 * fires a cancelable event, then either loads a query-string URL or posts through a ContentLoader.
 * Script names pass through toDynamicId, which maps them to positive field ids, negative method
 * ids, or zero for anything left to the superclass.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.Pilot;
import ice.util.alg.HashArray;

import java.net.URL;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

public class DFormElement extends DElement implements HTMLFormElement {

    private int mutation = 0;

    private DFormList formList;

    /**
     * Controls assigned to this form that are not necessarily its
     * descendants.
     */
    Vector hackedControls = null; // lazy alloc

    /**
     * Positive ids name script-readable properties. Zero stays free because toDynamicId returns it
     * for unknown names.
     */
    private static final int
        Field_acceptCharset=1,
        Field_action=2,
        Field_elements=3,
        Field_enctype=4,
        Field_length=5,
        Field_method=6,
        Field_target=7 ;

    /**
     * Methods take negative ids so callers can tell them from fields by sign alone.
     */
    private static final int
        Method_reset=-1,
        Method_submit=-2;

    protected DFormElement(DDocument doc_, int tag) {
        super(doc_, tag);
    }

    /**
     * Walks from node up through its ancestors, node itself included, and returns the first form
     * element found. Returns null when the walk reaches the root without finding one.
     */
    static DFormElement parentForm(DNode node) {
        while (node != null) {
            if (node.tagId == 32 && node instanceof DFormElement) {
                return (DFormElement) node;
            }
            node = node.parent;
        }
        return null;
    }

    void addHackElement(DElement element) {
        // remember: hackedControls contains orphans and is not necessarily
        // a strict subset of elements contained by this DFormElement
        if (hackedControls == null) {
            hackedControls = new Vector();
        }
        // A repeated registration is ignored, so the control is listed once.
        if (!hackedControls.contains(element)) {
            hackedControls.addElement(element);
        }
        // Form-type controls are also told about this form through setHackForm.
        if (element instanceof FormTypeElement) {
            FormTypeElement fte = (FormTypeElement) element;
            fte.setHackForm(this);
        }
    }

    /**
     * Creates the list only once; the list itself decides when its contents must be rebuilt.
     */
    private DFormList getFormList() {
        if (formList == null) {
            formList = new DFormList(this);
        }
        return (formList);
    }

    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -
    // - o - R U N T I M E - D O M - M E T H O D S - - - - - - - - - - - - - -
    // - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    public HTMLCollection getElements() {
        return getFormList();
    }

    public int getLength() {
        return getFormList().getLength();
    }

    /**
     * DFormList calls this while rebuilding. It adds each registered control that is still
     * attached to the document and drops any that are not, so the registry is pruned as it is
     * read.
     */
    void recordHackedControls(HashArray named, Vector v) {
        if (hackedControls == null) {
            return; // optimized: no orphans so no control list
        }
        // eliminate from hackedControls if not reachable from doc
        for (int i = 0; i < hackedControls.size(); i++) {
            DNode n = (DNode) hackedControls.elementAt(i);
            // Climbs parents until it reaches the document or a null parent; ending at the
            // document means the control is still in the tree.
            while (n != doc && n != null) {
                n = n.getParentDNode();
            }
            if (n != null) {
                // reachable, record as a form control
                getFormList().recordFormControl(
                        (DNode) hackedControls.elementAt(i), named, v);
            } else {
                // not reachable, remove from list so we don't bother in
                // the future
                hackedControls.removeElementAt(i);
                // removeElementAt shifts later entries left by one, so the index steps back to
                // visit the control that moved into slot i.
                i--;
            }
        }
    }

    public String getAcceptCharset() {
        return null;
    }

    public void setAcceptCharset(String acceptCharset) {
    }

    public String getAction() {
    	 return getAttribute(5);
    }

    public void setAction(String action) {
        setAttribute(5, action);
    }

    /**
     * Falls back to URL-encoded form data when the attribute is absent, so callers never get null.
     */
    public String getEnctype() {
        final String enctype = getAttribute(39);
        if (enctype != null) {
            return enctype;
        }
        return "application/x-www-form-urlencoded";
    }

    public void setEnctype(String enctype) {
    }

    public String getMethod() {
        return getAttribute(61);
    }

    public void setMethod(String method) {
        setAttribute(61, method);
    }

    public String getTarget() {
        return getAttribute(108);
    }

    public void setTarget(String target) {
        setAttribute(108, target);
    }

    /**
     * Returns true as soon as one control's type attribute is file, compared without case.
     * DFormList holds only form-type elements, so the cast holds.
     */
    boolean isFilePost() {
        DFormList fl = getFormList();
        for (int i = 0; i < fl.getLength(); i++) {
            FormTypeElement fe = (FormTypeElement) fl.item(i);
            String type = fe.getAttribute(111);
            if ("file".equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides what pressing the submit key does. Text and password inputs are counted, stopping at
     * two. With none nothing happens; with exactly one the form is submitted with its submit
     * event; with more, the first enabled image or submit input is clicked. Example: a login form
     * with a user field, a password field and a submit button reaches two and clicks the button.
     * The return value tells whether anything was done.
     */
    boolean submitUsingSubmitkey() {
        final HTMLCollection c = getElements();
        if (c == null) {
            return false;
        }
        if (c.getLength() == 0) {
            return false;
        }

        int numTextInput = 0;
        for (int i = 0; i < c.getLength(); i++) {
            DNode n = (DNode) c.item(i);
            if (n.getNameId() == 47) {
                DInputElement ie = (DInputElement) n;
                if ("text".equalsIgnoreCase(ie.getType())
                        || "password".equalsIgnoreCase(ie.getType())) {
                    if (++numTextInput > 1) {
                        break;
                    }
                }
            }
        }
        if (numTextInput == 0) {
            return false;
        }
        if (numTextInput == 1) {
            this.submit(true);
            return true;
        } else {
            for (int i = 0; i < c.getLength(); i++) {
                DNode n = (DNode) c.item(i);
                if (n.getNameId() == 47) {
                    DInputElement ie = (DInputElement) n;
                    if ("image".equalsIgnoreCase(ie.getType())
                            || "submit".equalsIgnoreCase(ie.getType())) {
                        if (!ie.getDisabled()) {
                            ie.click();
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public void submit() {
        submit(false);
    }

    /**
     * Defers the submit to a later turn of the event thread so the calling script finishes first.
     * This path does not fire the submit event.
     */
    void script_submit() {
        Runnable r = new Runnable() {
            public void run() {
                submit(false);
            }
        };
        doc.pilot.runOnEventThreadLater(r, 0);
    }

    /**
     * A cancelled submit event stops everything before any data is gathered. Without a pilot there
     * is nowhere to load the result.
     */
    public void submit(boolean fireEvent) {
        if (fireEvent) {
            DOMEvent event = new DOMEvent(DOMEvent.SUBMIT, this);

            doc.processEvent(event);
            if (event.cancelDefault) {
                return;
            }
        };

        Pilot p = getPilot();
        if (p == null) {
            return;
        }

        FormSubmitData fsd;
        // Multipart encoding is used when a file input is present or when the enctype asks for it
        // explicitly.
        boolean containsFilePost = isFilePost();
        if (!containsFilePost) {
            String enctype = getEnctype();
            if ("multipart/form-data".equalsIgnoreCase(enctype)) {
                containsFilePost = true;
            }
        }

        String method = getAttribute(61);
        // Only a method of POST, in any case, posts; a missing or different method is sent as a
        // query string.
        boolean postInfo = (method != null && method
                .equalsIgnoreCase("POST"));

        String target = getAttribute(108);
        if (target == null) {
            target = doc.getBaseTarget();
        }

        String action = getAttribute(5);
        if (action == null) {
            action = ""; // empty means current location
        } else if (!postInfo) {
            // non-POST submission replaces the query part of the action
            int qi = action.indexOf('?');
            if (qi >= 0) {
                action = action.substring(0, qi);
            }
        }
        
        // When a scripter handles the action location, the action itself is rendered and no form
        // data is gathered.
        if (null != p.getScripterForCodeLocation(action)) {
            p.renderContent(action, null, target);
            return;
        }
        
        URL url = doc.resolveURL(action);
        fsd = new FormSubmitData(containsFilePost);
        fillSubmitData(fsd);
        String href;
        // An action that cannot be resolved goes down the query-string path even for POST, using
        // the raw action text. Example: a GET to search.cgi?old=1 drops the old query and loads
        // search.cgi with a question mark and the form's own data.
        if (!postInfo || url == null) {
            if (url != null) {
                href = url.toExternalForm();
            } else {
                href = action;
            }
            href += '?' + fsd.toLocationSearchPart();
            p.renderContent(href, null, target);
        } else {
            // POST sends the encoded data through a ContentLoader and passes the current location
            // as the referer.
            ContentLoader cl = new ContentLoader(url, null);
            fsd.prepareContentLoader(cl);
            String referer = doc.getCurrentLocation();
            cl.setReferer(referer);
            p.renderContent(cl, target);
        }

    }

    /**
     * Fires a cancelable reset event, then resets each control whose name id and class both match
     * one of the handled kinds. The instanceof checks skip controls of other classes that share an
     * id.
     */
    public void reset() {
        DOMEvent event = new DOMEvent(DOMEvent.RESET, this);
        doc.processEvent(event);
        if (event.cancelDefault) {
            return;
        }

        HTMLCollection c = getElements();
        for (int i = 0; i < c.getLength(); i++) {
            DNode n = (DNode) c.item(i);
            switch (n.getNameId()) {
            case 15:
            case 47:
                if (n instanceof DInputElement) {
                    ((DInputElement) n).reset();
                }
                break;
            case 71:
                if (n instanceof DSelectElement) {
                    ((DSelectElement) n).reset();
                }
                break;
            case 82:
                if (n instanceof DTextAreaElement) {
                    ((DTextAreaElement) n).reset();
                }
                break;
            }
        }
    }

    private void fillSubmitData(FormSubmitData fsd) {
        DFormList dfl = getFormList();
        // Adding a control through addHackElement does not change doc.mutation. A list shorter
        // than hackedControls may therefore be stale, so it is rebuilt before reading.
        if (hackedControls != null && dfl.getLength() < hackedControls.size()) {
            dfl.record(); // ensure form list
        }
        for (int i = 0; i < dfl.getLength(); i++) {
            FormTypeElement fe = (FormTypeElement) dfl.item(i);
            fe.recordData(fsd);
        }
    }

    /* Dynamic Dispatch Methods */

    public Object getSlot(int index, DynEnv asker) {
        // Numeric indexes reach controls first; an index beyond the list falls through to the
        // superclass.
        Node item = getFormList().item(index);
        if (item != null) {
            return item;
        }
        return super.getSlot(index, asker);
    }

    public Object getDynamicValue(String propertyName, DynEnv asker) {
        // The lookup order is controls by name or id, then images inside the form by name, then
        // the form's own properties and methods, then the superclass. A control named action
        // therefore hides the action property.
        Object named = getFormList().script_namedItem(propertyName, asker);
        if (named == null) {
            // fall back to images inside the form looked up by name
            named = (new DNodeList(this, "img")).namedItem(propertyName);
        }
        if (named != null) {
            return named;
        }
        int fid = toDynamicId(propertyName);
        if (fid < 0) {
            return asker.wrapMethod(this, propertyName);
        }
        if (fid > 0) {
            return getDynamicValue(fid, asker);
        }
        return super.getDynamicValue(propertyName, asker);
    }

    public int setDynamicValue(String propertyName, Object value, DynEnv asker) {
        // Assigning to reset or submit is ignored, and known fields go to the id-based setter.
        int fid = toDynamicId(propertyName);
        if (fid < 0) {
            return SETD_IGNORE;
        }
        if (fid > 0) {
            return setDynamicValue(fid, value, asker);
        }
        return super.setDynamicValue(propertyName, value, asker);
    }

    public Object execDynamicMethod(String methodName, Object[] args,
            DynEnv asker) {
        // Only negative ids, the methods, are handled here; fields and unknown names go to the
        // superclass.
        int fid = toDynamicId(methodName);
        if (fid < 0) {
            return execDynamicMethod(fid, args, asker);
        }
        return super.execDynamicMethod(methodName, args, asker);
    }

    private Object getDynamicValue(int fid, DynEnv asker) {
        switch (fid) {
        case Field_acceptCharset:
            return getAcceptCharset();
        case Field_action:
            return getAction();
        case Field_elements:
            return getElements();
        case Field_enctype:
            return getEnctype();
        case Field_length:
            return asker.wrapInt( getLength() );
        case Field_method:
            return getMethod();
        case Field_target:
            return getTarget();
        }
        return null;
    }

    private int setDynamicValue(int fid, Object value, DynEnv asker) {
        // elements and length have no case here, so writes to them are ignored.
        switch (fid) {
        case Field_acceptCharset:
            setAcceptCharset(asker.toStr(value));
            return SETD_OK;
        case Field_action:
            setAction(asker.toStr(value));
            return SETD_OK;
        case Field_enctype:
            setEnctype(asker.toStr(value));
            return SETD_OK;
        case Field_method:
            setMethod(asker.toStr(value));
            return SETD_OK;
        case Field_target:
            setTarget(asker.toStr(value));
            return SETD_OK;
        }
        return SETD_IGNORE;
    }

    Object execDynamicMethod(int fid, Object[] args, DynEnv asker) {
        switch (fid) {
        case Method_reset:
            reset();
            break;
        case Method_submit:
            script_submit();
            break;
        }
        return asker.wrapVoid();
    }

    /**
     * Picks a single candidate from the name's length, and for six-letter names also from the
     * first letter, then confirms it with an identity or equals check. Example: "alerts" has six
     * letters and starts with a, so it is tested against action, fails, and gives 0.
     */
    private static int toDynamicId(String propertyName) {
        int id = 0;
        String test = null;
        switch (propertyName.length()) {
        case 5:
            test = "reset";
            id = Method_reset;
            break;
        case 6:
            switch (propertyName.charAt(0)) {
            case 'a':
                test = "action";    id = Field_action;
                break;
            case 'l':
                test = "length";    id = Field_length;
                break;
            case 'm':
                test = "method";    id = Field_method;
                break;
            case 's':
                test = "submit";    id = Method_submit;
                break;
            case 't':
                test = "target";    id = Field_target;
                break;
            }
            break;
        case 7:
            test = "enctype";
            id = Field_enctype;
            break;
        case 8:
            test = "elements";
            id = Field_elements;
            break;
        case 13:
            test = "acceptCharset";
            id = Field_acceptCharset;
            break;
        }
        if (test != null) { // valid
            if (test == propertyName
                    || test.equals(propertyName)) {
                return id;
            }
        }
        return 0;
    }
}
