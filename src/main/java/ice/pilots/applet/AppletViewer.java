/*
 * Runs one applet's lifecycle for its pilot. loadApplet works out the document base and code base,
 * then builds or shares a class loader and creates the applet on the calling thread. Last, it
 * starts a handler thread that takes lifecycle events from a linked FIFO queue. doStart and doStop
 * only add events, so init, start, stop, destroy and dispose always run in queue order on that one
 * thread. The status flags decide which steps are allowed. The same object also serves as the
 * applet's stub and context, and as a silent fallback audio clip.
 */
package ice.pilots.applet;

import ice.debug.Debug;
import ice.pilots.html4.DAppletElement;
import ice.pilots.html4.DElement;
import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.Viewport;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

class AppletViewer implements AppletContext, AppletStub, AudioClip {

    private Thread handlerThread;   // event queue handler thread
    /**
     * Guards the queue head and tail, and is the monitor that getNextEvent waits on and queueEvent
     * notifies.
     */
    private final Object eventQueueLock = new Object();
    /**
     * Singly linked through AppletEvent.next, with First as the head and Last as the tail; both
     * are null when the queue is empty.
     */
    private AppletEvent eventQueueFirst;
    private AppletEvent eventQueueLast;

    /**
     * Applet lifecycle event codes.
     */
    private final static int disposeEvent   = 0;          // dispose of applet
    private final static int loadEvent      = 1;          // load applet
    /**
     * In run_handler, initEvent falls through into the startEvent case, so one initEvent both
     * initializes and starts the applet.
     */
    private final static int initEvent      = 2;          // initialize applet
    private final static int startEvent     = 3;          // start applet
    private final static int stopEvent      = 4;          // stop applet
    private final static int destroyEvent   = 5;          // destroy applet
    private final static int quitEvent      = 6;          // quit event handler thread
    private final static int errorEvent     = 7;          // error event
    private final static int resizeEvent    = 8;          // resize event
    private final static int appletLoaded   = 9;          // applet loaded
    private final static int appletUrlEvent = 10;         // show_document event

    /**
     * These flags gate the lifecycle: start needs status_inited, destroy needs status_inited, and
     * dispose ends the handler only once status_destroyed is set.
     */
    private boolean status_loaded;	// applet loaded
    private boolean status_inited;	// init method called
    private boolean status_running;	// start method called
    private boolean status_destroyed;	// destroy method called
    private boolean status_disposed;	// focus transferred away

    /**
     * Keys are lowercased by addParam and looked up lowercased by getParameter; loadApplet
     * replaces the whole table with the loader's params when those are non-null.
     */
    private Hashtable paramList = new Hashtable();  // Holds the list of applet <PARAM> tags

    /**
     * Package-visible so ThePilot.getAppletPilot can map an applet's context back to its pilot.
     */
    ThePilot pilot;

    private Container appletPanel; 	// applet panel
    private Applet applet;  // Applet instance
    private String apname; 	// Name of the Applet

    /**
     * The target frame used by showDocument(URL) when no frame is given.
     */
    private String baseTargetFrame = "_self";

    /**
     * May be shared with a sibling viewer; loader_urls keeps the exact URL list the loader was
     * built from, so other viewers can compare against it.
     */
    private ClassLoader loader=null;
    private URL[] loader_urls;
    /**
     * Static, so the search for a shareable loader and its creation are serialized across all
     * viewers, not just within one.
     */
    private static final Object loaderAccessLock = new Object();

    private URL docBase; 	// The document base
    private URL appletCodeBase; // The code base from 'codebase' tag
 
    /**
     * Creates AppletViewer instance.
     * <pre>
     * Parameters:
     *    pilot        - the pilot created.
     *    appletPanel  - the panel to hold the applet
     * </pre>
     */
    public AppletViewer(ThePilot pilot, Container appletPanel) {
	this.pilot = pilot;
	this.appletPanel = appletPanel;
    }

    /**
     * Return applet component
     */
    Applet getAppletComponent() {
	return applet;
    }

    /**
     * Loads the applet and starts the event handler thread.
     */
    void loadApplet(ContentLoader loader) {
        Hashtable params = loader.getParams();
	if (params != null) paramList = params;
	apname = loader.getLocation();
	int index = apname.lastIndexOf('/');
	if (index > 0) {
	    apname = apname.substring(index + 1);
	}

	/* get the document base address from the optional "docbase" tag */
	if (params != null) {
	    // A malformed docbase value is dropped silently, and the document base then falls back to
	    // the loader's URL.
	    String docbase = (String)params.get("docbase");
	    if (docbase != null) {
		try {
		    docBase = new URL(docbase);
		} catch (Exception e) {}
	    }
	}
	if (docBase == null) {
	    docBase = loader.getURL();
	}

	// Cuts at the last dot, so a.b.Foo.class becomes a.b.Foo.
	if (apname.endsWith(".class") || apname.endsWith(".CLASS")) {      
            apname = apname.substring(0,apname.lastIndexOf('.'));
        }

	/* find the code base - either from "url" or the "codebase" tag */
	if (params != null) {
	    String codebase = (String)params.get("codebase");
            if (codebase != null) {
                if (!codebase.endsWith("/")) {
                    codebase = codebase + "/";
                }
		try {
		    appletCodeBase = new URL(docBase, codebase);
		} catch (MalformedURLException e) {
		    appletCodeBase = null;
		}
	    }
	}

	// Without a usable codebase, the code base is the document's directory.
	if (appletCodeBase == null) {
	    appletCodeBase = docBase;
	    /*
	      if docbase is "http://foo/bar/dance/duke", remove "duke"
	      */
	    String path = appletCodeBase.getFile();
	    if (!path.endsWith("/")) {
		int i = path.lastIndexOf('/');
		if (i >= 0) {
		    String file = path.substring(0, i + 1);
		    try {
			appletCodeBase = new URL(appletCodeBase, file);
		    } catch (MalformedURLException e){
			if (Debug.ex) {
			    Debug.ex(e);
			} 
		    }
		} 
	    }
	}

	// Loading runs synchronously before the handler thread exists, so any appletLoaded events it
	// queues wait in the queue until the handler starts.
	runLoader();
	initHandler();
    }

    void doStart() {
	// Only initEvent is queued, because the init case falls through to start the applet as well.
	queueEvent(initEvent);
    }

    /**
     * The order matters: dispose only ends the handler once destroy has set status_destroyed, and
     * destroy needs the applet to have been initialized.
     */
    void doStop() {
	queueEvent(stopEvent);
	queueEvent(destroyEvent);               
	queueEvent(disposeEvent);
    }

    /**
     * Inits event queue despatcher thread
     */
    private void initHandler() {
	// The handler thread is named after the applet class so it can be told apart.
	if (status_inited) {
	    return;
	}
	handlerThread = new Thread(new Runnable() {
            public void run() {
                run_handler();
            }
        }, apname + "-handler");
	handlerThread.start();             
    }

    private void queueEvent(int id) {
        AppletEvent ev = new AppletEvent(id);
        queueEvent(ev);
    }

    /**
     * Appends at the tail and wakes the handler thread if it is waiting in getNextEvent.
     */
    private void queueEvent(AppletEvent ev) {
	synchronized (eventQueueLock) {
	    if (eventQueueLast == null) {
		eventQueueFirst = ev;
	    } else {
		eventQueueLast.next = ev;
	    }
	    eventQueueLast = ev;
	    eventQueueLock.notify();
	}
    }

    private AppletEvent getNextEvent() throws InterruptedException {
	synchronized (eventQueueLock) {
	    // The wait is bounded at 100 ms, so a disposal flagged by the loader, which queues no
	    // event of its own, is noticed quickly even when the queue is empty.
	    while (eventQueueLast == null) {
                if (status_disposed) {
                    return null;
                }
		eventQueueLock.wait(100);
	    }
            // Once disposed, pending events are left unread and the handler is told to stop.
            if (status_disposed) {
                return null;
            }
	    AppletEvent ev = eventQueueFirst;
	    // Unlinks the head; when the queue becomes empty the tail is cleared too, so the next
	    // queueEvent sets a new head.
	    eventQueueFirst = eventQueueFirst.next;
	    if (eventQueueFirst == null) {
		eventQueueLast = null;
	    }
	    return ev;
	}
    }

    /**
     * Event dispatcher thread routine
     */
    void run_handler() {
        // Exits on a null event, disposal, interrupt, quitEvent or a successful dispose; every
        // other event is handled and the loop goes on.
        while (true) {
            AppletEvent ev;
            try {
                ev = getNextEvent();
                if (ev == null) {
                    return;
                }
                if (status_disposed) {
                    return;
                }
            } catch (InterruptedException ex) {
                break;      // finish working thread
            }
            try {
                switch (ev.id) {
                case appletUrlEvent:
                    {
                        // Applet-requested navigation is rendered on this thread, with the target
                        // frame first mapped to a viewport id.
                        String viewportId = mapViewportName(ev.targetFrame);
                        pilot.renderContent(ev.url.toString(),null, viewportId);
                        break;
                    }
                case appletLoaded:
                    showStatus("Applet Loading Completed");
                    break;
                // Without a prior destroy, dispose only reports that and the handler keeps
                // running.
                case disposeEvent:
                    if (status_destroyed) {
                        status_loaded = false;
                        status_running = false;
                        status_disposed = true;
                        showStatus("Applet disposed.");
                        return;
                    } else {
                        showStatus("Dispose: applet not destroyed.");
                    }
                    break;
                case errorEvent:
                    break;
                case initEvent:
                    if (!status_inited) {
                        if (!status_loaded) {
                            showStatus("init: applet not loaded.");
                            break;
                        } else {
                            // The panel stays hidden while the applet is added and initialized;
                            // the start case makes it visible.
                            appletPanel.setVisible(false);
                            appletPanel.add(applet, BorderLayout.CENTER);
                            appletPanel.validate();
                            applet.init();
                            status_inited = true;
                            //there is no break here!
                        } 
                    } else {
                        break;
                    }
                case startEvent:
                    if (!status_inited) {              
                        showStatus("Start: applet <"+ apname + "> not initialized.");
                        break;
                    }
                    // Running again on an already running applet does nothing, so a repeated start
                    // is harmless.
                    if (!status_running) {
                        applet.start();
                        appletPanel.validate();
                        appletPanel.setVisible(true);
                        status_running = true;
                        showStatus("Applet <" + apname + "> started.");
                    }
                    break;
                case stopEvent:
                    stopApplet();
                    break;
                case destroyEvent:
                    if (!status_inited) {
                        showStatus("Destroy: applet not stopped.");
                    } else {
                        // Destroying also clears status_running and sets status_destroyed, which a
                        // later disposeEvent needs before it can end the handler.
                        applet.setVisible(false);
                        applet.destroy();
                        status_running = false;
                        status_destroyed = true;
                        showStatus("Applet destroyed.");
                    }
                    break;
                case quitEvent:
                    return;
               }
            } catch (Exception ex) {
                if (Debug.ex) {
                    Debug.ex(ex);
                }
            } catch (Throwable ex) {
                if (Debug.ex) {
                    Debug.ex(ex);
                }
            }
        }
    }

    /**
     * The applet's viewport is a child of the document's viewport. With root R, frame F and applet
     * A, _self (also used for null) gives F's id and _parent gives R's id; any other name is
     * returned unchanged.
     */
    private final String mapViewportName(String targetFrame) {
	if (targetFrame == null) {
	    targetFrame = "_self";
	}
	Viewport vp = pilot.getPilotViewport();
        if (vp == null) {
            return targetFrame;
        }
	Viewport parent = vp.getParent();
        if (parent == null) {
            return targetFrame;
        }
	if (targetFrame.equals("_self")) {
	    return parent.getId();
	}
	if (targetFrame.equals("_parent")) {
            if (parent.getParent() != null) {
                parent = parent.getParent();
            }
	    return parent.getId();
	}
	return targetFrame;
    }

    /**
     * A stop without a running applet only reports that and changes no state.
     */
    private void stopApplet() {
        if (!status_running) {
            showStatus("Stop: applet not running.");
	    return;
        }
	applet.setVisible(false);
	applet.stop();
	status_running = false;
	showStatus("Applet stopped.");
    }

    /**
     * At most two attempts: the first uses the resolved code base, and after a
     * ClassNotFoundException the second uses the document's directory with a new loader.
     */
    private void runLoader() {
        AppletEvent ev;

	// Skip if the applet is already loaded.
        if (status_loaded) {
            return;
        }

        status_disposed = false;
        status_destroyed = false;
	int tries = 0;
        
        while (tries < 2) {
            // Set up the context class loader
            try {
                String archive = null;
                if (paramList != null) {
                    archive = (String)paramList.get("archive");
                }
                // Archive entries from the archive parameter go in front of the code base in the
                // loader's search path.
                initAppletClassLoader(getCodeBase(), archive);
            } catch (IOException e) {
                // An IO failure disposes the viewer and still queues appletLoaded, so the handler
                // reports completion.
                status_disposed = true;
                showStatus("Error: IO Error creating ClassLoader");
                ev = new AppletEvent(appletLoaded); 
                queueEvent(ev);
                return;
            }
                    
            if (apname == null) {
                status_disposed = true;
            } else {
                // ValidateAppletName
                if (apname.endsWith(".class")) {
                    apname = apname.substring(0, apname.length() - 6).replace('/', '.');
                } else if (apname.endsWith(".java")) {
                    apname = apname.substring(0, apname.length() - 5).replace('/', '.');
                } else {
                    apname = apname.substring(0, apname.length()).replace('/', '.');
                }
            }

            // Now load the class and instantiate it
            try {
                // The class is instantiated through its no-argument constructor, then the
                // embedding element is told about the new applet.
                applet = (Applet)loader.loadClass(apname).newInstance();
                notifyAboutAppletCreation();
                // Thread.interrupted also clears the interrupt flag; an interrupted load throws
                // the new instance away.
                if  (Thread.interrupted()) {
                    status_disposed = true;
                    applet = null;
                    showStatus("killed");
                    return;
                }
                break;
            } catch (ClassNotFoundException e) {
                // tries only grows here, so other failures return at once without a retry.
                switch (++tries) {
                case 1:
                    appletCodeBase = docBase;
                    String path = appletCodeBase.getFile();
                    if (!path.endsWith("/")) {
                        int i = path.lastIndexOf('/');
                        if (i >= 0) {
                            String file = path.substring(0, i + 1);
                            try {
                                appletCodeBase = new URL(appletCodeBase, file);
                            } catch (Exception e2) {
                                if (Debug.ex) {
                                    Debug.ex(e2);
                                }
                            }
                        } 
                    }
                    // Clearing the loader makes the next pass build a loader from the new code
                    // base, or find a sibling whose URL list matches.
                    loader = null;
                    break;
                default:
                    status_disposed = true;
                    showStatus("load: class " + apname + " not found");
                    return;
                }
            } catch (Exception e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
                status_disposed = true;
                showStatus("load: error loading " + apname);
                return;
            } catch (ThreadDeath e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
                status_disposed = true;
                showStatus("load: killed");
                return;
            } catch (Throwable e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
                status_disposed = true;
                showStatus("load: error: " + e.getMessage());
                return;
            } finally {
                // report that this loading attempt has completed
                ev = new AppletEvent(appletLoaded);
                queueEvent(ev);
            }
	}
        // Reached only after the break that follows a successful instantiation; every failure path
        // returns earlier.
        applet.setStub(this);
	status_loaded = true;
    }


    /**
     * Hands the new applet to the DOM applet element holding this viewport, if that holder is an
     * applet element.
     */
    private void notifyAboutAppletCreation() {
        DElement holder = DElement.getEmbeddedViewHolder(pilot.getPilotViewport());
        if (holder instanceof DAppletElement) {
            DAppletElement appletElement = (DAppletElement)holder;
            if (appletElement != null) {
                appletElement.setApplet(applet);
            }
        }
    }

    private void initAppletClassLoader(URL codebase, String archiveList) throws IOException {

	synchronized (loaderAccessLock) {

	    URL urls[];

            if (archiveList != null) {
                // Commas count as separators: archive a.jar, b.jar with code base cb gives the
                // URLs cb/a.jar, cb/b.jar, cb. A token that fails to parse leaves a null in its
                // slot.
                StringTokenizer st = new StringTokenizer(archiveList.replace(',', ' '));

                int curTok = 0;
                int numToks = st.countTokens();
                urls = new URL[numToks + 1];
                while (st.hasMoreTokens()) {
                    try {
                        urls[curTok] = new URL(codebase, st.nextToken());
                    } catch (Exception e) {}
                    curTok++;
                }
                urls[curTok] = codebase;
	    } else {
		urls = new URL[1];
		urls[0] = codebase;
	    }

	    /* Find any loader shared with another context of this type. If there is none, create a new one. */
	    String id = pilot.getViewportId();    // viewport
	    Viewport me = pilot.findViewportByName(id);
	    Enumeration children = siblings(me);
	// A sibling's loader is reused only when its URL list has the same length and equal elements
	// in the same order; the first mismatch moves on to the next sibling.
	LOOP:
	    while (children.hasMoreElements()) {
		Viewport viewport = (Viewport)children.nextElement();
		if (viewport != me) {  // exclude us
		    Pilot pilot = viewport.getPilot();
		    if (pilot instanceof ThePilot) {
			AppletViewer av = ((ThePilot)pilot).viewer;
			if (av != null) {
			    URL[] other_loader_urls = av.loader_urls;
			    if (other_loader_urls != null) {
				int n = urls.length;
				if (n == other_loader_urls.length) { // matching lengths
				    for (int i=0; i<n; i++) {  // URL's match
					if (!urls[i].equals(other_loader_urls[i])) {
					    continue LOOP;  
					} 
				    } 
				    loader = av.loader;   // share the loader
				    loader_urls = other_loader_urls;
				    break LOOP;
				} 
			    } 
			}
		    }
		}
	    } 

	    // A loader already held by this viewer is kept; a new one is built from the URLs only when
	    // neither that nor a sibling's loader is available.
	    if (loader == null) {
		loader = pilot.createURLClassLoader(urls);
		loader_urls = urls;
	    } 
	} 
    }


    /** The viewports of this applet's document: this one's siblings, or itself when it stands alone. */
    private static Enumeration siblings(Viewport me) {
        if (me.getParent() != null) return me.getParent().getChildren();
        Vector v = new Vector();
        v.addElement(me);
        return v.elements();
    }

    /**
     * Stop loading applet.
     */
    private synchronized void stopLoading() {
        // Only reports the interruption; it does not touch any thread.
        showStatus("Interrupting applet loader thread");
    }


    //------------------------------------------------------------
    /* Adds param defined in the <APPLET> tag. */
    void addParam(String key, String value) {
	// Parameters added after init are ignored; keys are trimmed and lowercased to match
	// getParameter.
	if (status_inited) {
	    return;
	}
	paramList.put(key.trim().toLowerCase(), value);
    }

    private boolean need_validate = true;
    private boolean in_resize = false;

    /* Applet reshaped */
    private void doResize() {
    }


    void setTargetFrame(String frame) {
	baseTargetFrame = frame;
    }
    
    // ------------------------------------------------------------------------------------
    // AppletStub implementation
    // ------------------------------------------------------------------------------------
    public boolean isActive() {
	// True from start until stop or destroy clears status_running.
	return status_running;
    }

    public URL getDocumentBase() {
	return docBase;
    }

    public URL getCodeBase() {
	return appletCodeBase;
    }

    public String getParameter(String name) {
        // Names are matched case-insensitively through lowercasing, and a value that is not a
        // String reads as null.
        Object value = paramList.get(name.toLowerCase());

        return (value instanceof String) ? (String)value : null;
    }

    public void appletResize(int w, int h) {
        // Besides the in_resize check, a resize request has no effect.
        if (in_resize) {
            return;
        }

   }

    //------------------------------------------------------------
    // AppletContext interface impl
    // ------------------------------------------------------------------------------------

    /**
     * Returns this viewer as the applet context.
     */
    public AppletContext getAppletContext() {
	return this;
    }

    /**
     * A registered callback is asked first. Otherwise the JDK's internal applet clip class is
     * loaded by reflection, and if that fails this viewer is returned as a clip that plays
     * nothing.
     */
    public AudioClip getAudioClip(URL url) {
        AudioClipCallback f = ThePilot.getAudioClipCallback();
        if (f != null) {
            return f.getAudioClip(url);
        }
        try {
            Class classToLoad = Class.forName("sun.applet.AppletAudioClip");
            Class[] types = new Class[1];
            types[0] = URL.class;
            Constructor constructor = classToLoad.getConstructor(types);
            Object[] params = new Object[1];
            params[0] = url;
            return (AudioClip)constructor.newInstance(params);
        } catch (Exception ex) {
            if (Debug.ex) {
                Debug.ex(ex);
            } 
        }
        return this;
    }

    public Image getImage(URL url) {
	Image img = null;

	// Returns null until a class loader exists, that is, before loading has begun.
	if (loader != null) {
	    img = Toolkit.getDefaultToolkit().getImage(url);
	}
	return img;
    }

    /**
     * Finds and returns the applet in the document represented by this applet context with the given name.
     */
    public Applet getApplet(String name) {
        // A null name gives this viewer's own applet; otherwise the first sibling viewport whose
        // name property equals the name exactly, or null.
        if (name == null) {
            return getAppletComponent();
        } else {
            String id = pilot.getViewportId();
            Viewport me = pilot.findViewportByName(id);
            Enumeration children = siblings(me);
            while (children.hasMoreElements()) {
                Pilot p = ((Viewport)children.nextElement()).getPilot();
                if ((p != null) && (p instanceof ThePilot)) {
                    ThePilot tp = (ThePilot)p;
                    String frame_name = (String)tp.getViewportProperty("name");
                    if ((frame_name != null) && (frame_name.equals(name))) {
                        return tp.getApplet();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Finds all of the applets in the current document represented by this applet context.
     */
    public Enumeration getApplets() {
	Vector applets = new Vector();
        String id = pilot.getViewportId();    // viewport
        Viewport me = pilot.findViewportByName(id);
	// The siblings include this viewport, so this viewer's own applet is in the list once it
	// exists.
	Enumeration children = siblings(me);
	while (children.hasMoreElements()) {
	    Pilot p = ((Viewport)children.nextElement()).getPilot();
	    if ((p != null) && (p instanceof ThePilot)) {
		Applet a = ((ThePilot)p).getApplet();
		if (a != null) {
		    applets.addElement(a);
		}				    
	    }
	}
	return applets.elements();
    }


    /**
     * Shows the document at the specified URL in the browser.
     */
    public void showDocument(URL url) {
        showDocument(url, baseTargetFrame);
    }

    /**
     * Shows the document at the specified URL in the specified frame in the browser.
     */
    public void showDocument(URL url, String targetFrame) {
        // Queued rather than rendered here, so navigation happens on the handler thread in order
        // with the lifecycle events.
        AppletEvent ev = new AppletEvent(appletUrlEvent, url, targetFrame);
        queueEvent(ev);
    }

    /**
     * Shows the status string in the status line of the browser.
     */
    public void showStatus(String status) {
        // Published as a statusLine property change with null as the old value.
        pilot.firePropertyChange("statusLine", null, status);
    }

    //---------------------------------------
    // AudioClip methods
    //---------------------------------------   

    public void loop() {
    }

    /**
     * The silent clip returned by getAudioClip when no real clip can be made.
     */
    public void play() {
    }

    public void stop() {
    }

    public InputStream getStream(String key) {
        throw new UnsupportedOperationException("ice.pilots.applet.AppletViewer.getStream unimplemented");
    }

    public Iterator getStreamKeys() {
        throw new UnsupportedOperationException("ice.pilots.applet.AppletViewer.getStreamKeys unimplemented");
    }

    public void setStream(String key, InputStream stream) {
        throw new UnsupportedOperationException("ice.pilots.applet.AppletViewer.setStream unimplemented");
    }
}
