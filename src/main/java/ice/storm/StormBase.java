package ice.storm;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JVMCapabilities;
import ice.util.alg.HashArray;
import ice.util.awt.TimedAWTExecutor;
import ice.util.memory.MemoryManager;
import ice.util.security.SecurityKit;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * <p>Initiates, loads and unloads the page, then distributes default messages.
 */
public class
  StormBase
{
  public final static String VERSION = "v5_1_2";
  public final static String DATE = "19th February 2001";

  static {
    if (Defs.sysPropertyBoolean("ice.browser.verbose", true)) {
      System.out.println("ICEbrowser "+ VERSION);
      System.out.println("(c) Example Software, Inc.");
    }

    try{
      //setup the HTTP User-Agent string
      Properties props = System.getProperties();
      // The ice.browser.http.agent property, when set, overrides the built-in agent. Otherwise the
      // agent reads like "ICE Browser/<VERSION> (Java <java.version>; <os.name> <os.version>
      // <os.arch>)".
      String http_agent_prop = props.getProperty("ice.browser.http.agent");
      String useragent = null;
      if (http_agent_prop != null) {
	useragent = http_agent_prop;
      } else {
	useragent = "ICE Browser/"+VERSION
	  +" (Java "+props.getProperty("java.version")+"; "
	  +props.getProperty("os.name")+" "+props.getProperty("os.version")+" "
	  +props.getProperty("os.arch") + ")";
      }
      props.put("http.agent", useragent);
    }catch(RuntimeException rte){
      if (Debug.ex) {
	Debug.ex(rte);
      }
    }
  }

  private final static Object staticDataLock = new Object();
  /**
   * Counts live instances. Shared unload methods run only when the last instance is disposed.
   */
  private static int refCounter = 0;
  private static HashArray unloadMethodsHash;

  // shared objects and boolean checks
  private final Object viewportTreeLock = new Object();

  //Pluggable-extension objects
  private HistoryManager historyManager;
  private PilotFactory pilotFactory;
  private ScripterFactory scripterFactory;
  private URLClassLoaderFactory classLoaderFactory;
  private String componentToolkitName = "awt";

  //Top level content objects
  private Container container;
  private ViewportCallback viewportCallback;
  private ScripterCallback scripterCallback;

  //Internal objects
  private Hashtable scripters = new Hashtable();
  private Vector viewports = new Vector();
  private Viewport activeViewport;
  private Object[] globalListeners;
  private Hashtable disabledMimeTypes = new Hashtable();
  private TimedAWTExecutor timedAWTExecutor;
  private Long recursiveTimestamp = new Long (0);
  private Method clearAllMethod = null;

  public
  StormBase()
  {
    // Matched by the decrement in dispose.
    synchronized (staticDataLock) {
      refCounter ++;
    }

    setupMemoryCheck();

    //default pluggable-extension objects
    DynamicFactory factory = new DynamicFactory();
    pilotFactory = factory;
    scripterFactory = factory;
    classLoaderFactory = factory;
    setHistoryManager(new PseudoHistoryManager(this));
    // Registered with a null viewport name, so the history manager hears property changes from
    // every viewport.
    addPropertyChangeListener(getHistoryManager(), null);
    // Looked up by reflection; stopLoading calls it only when this lookup returned a method.
    clearAllMethod = JVMCapabilities.getMethod("ice.net.ConnectionManager",
					       "clearAll", null);
  }

  // initialize the memoryCheck if a positive
  // 'ice.browser.memoryCheck.period' is defined
  private MemoryCheck memoryCheck;
  private void
  setupMemoryCheck()
  {
    String prop_str = Defs.sysProperty("ice.browser.memoryCheck.period");
    if (prop_str != null) {
      // A value that does not parse leaves prop at 0, and zero or negative values start no thread.
      // For example, "5000" checks every 5000 ms.
      long prop = 0;
      try {
	prop = Long.parseLong(prop_str);
      } catch (RuntimeException rte) {
	if (Debug.ex) {
	  Debug.ex(rte);
	}
      }
      if (prop > 0) memoryCheck = new MemoryCheck(prop);
    }
  }

  class
  MemoryCheck
    implements Runnable
  {
    volatile boolean shouldStop;
    long check_interval;
    MemoryManager memory_manager;

    MemoryCheck(long interval) {
      memory_manager = MemoryManager.getInstance();
      check_interval = interval;
      Thread t = new Thread(this, "Memory Check");
      // Daemon, so this thread never keeps the JVM running on its own.
      t.setDaemon(true);
      int priority = t.getPriority();
      // Lower the priority by one step, but never below MIN_PRIORITY. setPriority may throw a
      // SecurityException.
      if (priority > Thread.MIN_PRIORITY) {
	try {
	  t.setPriority(priority-1);
	} catch (RuntimeException rte) {
	  if (Debug.ex) {
	    Debug.ex(rte);
	  }
	}
      }
      t.start();
    }

    public void
    run() {
      while (! shouldStop) {
	try {
	  Thread.sleep(check_interval);
	} catch (InterruptedException ie) {
	  if (Debug.ex) {
	    Debug.ex(ie);
	  }
	}
	checkMemory();
      }
    }

    private void
    checkMemory()
    {
      if (memory_manager.isLowMemory()) {
	onLowMemory();
      }
    }
  }

  void
  onLowMemory()
  {
    Vector viewports = this.viewports;
    // Goes over the top-level viewports from last to first.
    for (int ii = viewports.size(); ii-- != 0; ) {
      Viewport view = (Viewport)viewports.elementAt(ii);
      onLowMemory_r(view);
    }
  }

  private void
  onLowMemory_r(Viewport view)
  {
    // call for all kids
    for(Viewport ch = view.getFirstChild(); ch != null; ch=ch.getNextSibling() ) {
      onLowMemory_r(ch);
    }
    Pilot pilot = view.getPilot();
    if (pilot != null) {
      pilot.onLowMemory();
    }
  }

  public final void
  setHistoryManager(HistoryManager hm)
  {
    historyManager = hm;
  }

  public final HistoryManager
  getHistoryManager()
  {
    return historyManager;
  }

  public final void
  setPilotFactory(PilotFactory factory)
  {
    pilotFactory = factory;
  }

  public final PilotFactory
  getPilotFactory()
  {
    return pilotFactory;
  }

  public final void
  setScripterFactory(ScripterFactory factory)
  {
    scripterFactory = factory;
  }

  public final ScripterFactory
  getScripterFactory()
  {
    return scripterFactory;
  }

  public final void
  setURLClassLoaderFactory(URLClassLoaderFactory factory)
  {
    classLoaderFactory = factory;
  }

  public final URLClassLoaderFactory
  getURLClassLoaderFactory()
  {
    return classLoaderFactory;
  }

  /**
   * Sets the component toolkit name used for viewport and component
   * creation. The default is "awt".
   * @param cts value of toolkit
   */
  public final void
  setComponentToolkitName(String cts)
  {
    componentToolkitName = cts;
  }

  /**
   * Returns the component toolkit name.
   * @return String the component toolkit name
   */
  public final String
  getComponentToolkitName()
  {
    return componentToolkitName;
  }

  public final void
  setContainer(Container cont, String name)
  {
    // A container and a viewport callback exclude each other; the first one set wins and later
    // calls are ignored.
    if (viewportCallback != null || container != null)
    {
      return;
    }
    container = cont;
    configureViewport(new Viewport(name), null);
  }

    /** Returns the AWT container associated with this.
     * @return Container the AWT container
     */
  public final Container
  getContainer(Container dummy)
  {
    return container;
  }

  public final void
  setCallback(StormCallback cb)
  {
    // Wraps an old-style callback; getCallback can return it later.
    new CallbackAdapter.OldCallbackWrap(cb).registerWith(this);
  }

  public final StormCallback
  getCallback()
  {
    if (viewportCallback instanceof CallbackAdapter.OldCallbackWrap) {
      return ((CallbackAdapter.OldCallbackWrap)viewportCallback).oldCallback;
    } else {
      return null;
    }
  }

  /**
   * Returns the callback object.
   * @return ViewportCallback the callback object
   */
  public final ViewportCallback
  getViewportCallback()
  {
    return viewportCallback;
  }

  /**
   * Registers a callback object.
   * The callback is not allowed if there is already
   * an AWT container associated with this.
   * @param vc the callback object to register
   */
  public final void
  setViewportCallback(ViewportCallback vc)
  {
    // Ignored when a container is already set. vc must not be null, because init is called on it.
    if (container != null) {
      return;
    }
    viewportCallback = vc;
    viewportCallback.init(this);
  }

  /**
   * Returns the callback used by all scripters.
   * @return ScripterCallback the callback object
   */
  public final ScripterCallback
  getScripterCallback()
  {
    return scripterCallback;
  }

  /**
   * Sets the callback object for all scripters.
   * @param sc the callback object
   */
  public final void
  setScripterCallback(ScripterCallback sc)
  {
    scripterCallback = sc;
  }

  public void
  setActiveViewport(Viewport view)
  {
    activeViewport = view;
  }

  public Viewport
  getActiveViewport()
  {
    return activeViewport;
  }

  /**
   * Adds a property change listener to the specified viewport.
   * If the viewport is not found, nothing is done.
   * If the viewport name is null, the listener is treated as global
   * and gets notified of all changes in all viewports.
   * @param l the listener to add
   * @param viewportname name of the viewport to watch, null is all
   */
  public void
  addPropertyChangeListener(PropertyChangeListener l, String viewportname)
  {
    if (viewportname == null) {
      synchronized (viewportTreeLock) {
	//add a global viewer here
	globalListeners = ListenerKit.add(globalListeners, l);
      }
    } else {
      Viewport view = findViewportByName(viewportname);
      if (view != null) {
	view.addPropertyChangeListener(l);
      }
    }
  }

  /**
   * Removes a property change listener from the specified viewport.
   * If the viewport name is null, l is removed from the global listeners.
   * @param l the listener to remove
   * @param viewportname name of the viewport to watch, null is all
   */
  public void
  removePropertyChangeListener(PropertyChangeListener l, String viewportname)
  {
    if (viewportname == null) {
      synchronized (viewportTreeLock) {
	globalListeners = ListenerKit.remove(globalListeners, l);
      }
    } else {
      Viewport view = findViewportByName(viewportname);
      if (view != null) {
	view.removePropertyChangeListener(l);
      }
    }
  }

  boolean
  sendViewportMessage(Viewport v, String pname, Object oldval, Object newval)
  {
    if (Debug.chk) {
      Debug.chk(v != null);
    }
    boolean done = true;

    // The callback goes first and acts as a veto: if it throws, no listener is told and false is
    // returned.
    if (viewportCallback != null) {
      try{
	viewportCallback.processViewportMessage(v, pname, oldval, newval);
      } catch (RuntimeException rte) {
	if (Debug.ex) {
	  Debug.ex(rte);
	}
	return false;
      } catch (OutOfMemoryError oome) {
	if (Debug.ex) {
	  Debug.ex(oome);
	}
	return false;
      }
    }
    PropertyChangeEvent pe = null;
    Viewport currv = v;
    // Walk from the viewport up through its parents, and finally to the global listeners (currv ==
    // null), so a listener on a frameset also hears about its frames. Every level gets the same
    // event, whose source is always the original viewport v.
    do {
      Object[] list;
      if (currv == null) {
	list = globalListeners;
      } else {
	list = currv.getPropertyListeners();
      }
      if (list != null) {
	if (pe == null) {
	  pe = new PropertyChangeEvent(v, pname, oldval, newval);
	}
	// An OutOfMemoryError ends only the current list; the levels above are still notified, but the
	// overall result becomes false.
	done &= firePropertyChangeEvent(list, pe);
      }
      if (currv == null) {
          break;
      }
      currv = currv.getParent();
    } while(true);

    return done;
  }

  private static boolean
  firePropertyChangeEvent(Object[] list, PropertyChangeEvent pe)
  {
    boolean done = true;
    // Entries that are not PropertyChangeListeners, such as empty slots, are skipped.
    for(int i = 0, sz = list.length; i != sz; i++) {
      Object l = list[i];
      if (l instanceof PropertyChangeListener) {
	PropertyChangeListener pcl = (PropertyChangeListener) l;

	try {
	  pcl.propertyChange(pe);
	} catch (OutOfMemoryError oome) {
	  if (Debug.ex) {
	    Debug.ex(oome);
	  }
	  return false;
	} catch (RuntimeException rte) {
	  if (Debug.ex) {
	    Debug.ex(rte);
	  }
	  done = false;
	}
      }
    }
    return done;
  }

  public boolean
  isMimeTypeEnabled(String type)
  {
    // The disabled set wins. Otherwise a type is enabled only if some pilot supports it, and it is
    // never enabled without a factory.
    if (disabledMimeTypes.containsKey(type)) {
      return false;
    }
    PilotFactory factory = getPilotFactory();
    if (factory != null) {
      Enumeration els = factory.getAllPilotInfos();
      if (els != null) {
	while (els.hasMoreElements()) {
	  PilotInfo pi = (PilotInfo) els.nextElement();
	  if (pi.isSupportedContentType(type)) {
	    return true;
	  }
	}
      }
    }
    return false;
  }

  public void
  setMimeTypeEnabled(String mimetype, boolean status)
  {
    // The Hashtable is used as a set with key equal to value; mimetype must not be null, since
    // Hashtable rejects null keys.
    Object o = disabledMimeTypes.get(mimetype);
    if (o != null && status == true) {
      disabledMimeTypes.remove(mimetype);
    } else if (o == null && status == false) {
      disabledMimeTypes.put(mimetype, mimetype);
    }
  }

  public void
  renderContent(String location, String contentType, String viewportName)
  {
    Viewport view = prepare_viewport(viewportName);
    if (view == null) {
      if (Debug.trace) {
        Debug.trace("Failed: no view for "+ viewportName);
      }
      return;
    }

    if (Debug.trace) {
      Debug.trace(location +" in "+ view);
    }

    // A location whose text before the first ':' names a scripter is evaluated in the viewport
    // instead of being loaded.
    Scripter scripter = getScripterForCodeLocation(location);
    if (scripter != null) {
      scripter.evalCodeLocation(view, location);
      return;
    }

    synchronized (viewportTreeLock) {
      URL baseurl = null;
      ContentLoader loader = null;
      try {
	// The base URL and the referer come from the pilot currently shown, so relative locations
	// resolve against the current page.
	Pilot pilot = view.getPilot();
	if (pilot != null) {
	  baseurl = pilot.getBaseLocation();
	}
	loader = new ContentLoader(baseurl, location, contentType);
	if (pilot != null) {
	  loader.setReferer(pilot.getCurrentLocation());
	}
      }
      catch (Exception ex) {
	if (Debug.ex) {
	  Debug.ex(ex, "Could not open "+ location +" in "+ view.getName());
	}
	// If the loader cannot be built, nothing is queued and no "ready" message is sent.
	return;
      }

      // A POST is always resubmitted, even when the anchor jump alone would have been enough.
      if (checkForAnchors(loader, view)) {
	if (loader.getPostData() == null) {
	  return;
	}
      }
      // Stop the running load before queueing the new one, so the two do not both write into the
      // viewport.
      stopLoading(viewportName);
      view.pilotContext.queueRenderContent(loader);
    }
    sendViewportMessage(view, "viewport", null, "ready");
  }

  /*
   * Returns true if goto was done and loader can be _discarded_.
   * Returns false if the loader parameter was modifed and should be loaded.
   */
  private boolean
  checkForAnchors(ContentLoader loader, Viewport view)
  {
    URL url = loader.getURL();
    if (url == null) {
      return false;
    }
    String ref = url.getRef();
    if (ref != null) {
      Pilot pilot = view.getPilot();
      if (pilot != null) {
	URL baseurl = pilot.getBaseLocation();
	if (baseurl != null) {
	  if (sameFile(url, baseurl)) {
	    if (pilot.refExists(ref)) {
	      // Only a same-document jump with an existing ref is handled by scrolling. If gotoRef
	      // throws, false is returned and the full load goes ahead.
	      try {
		getHistoryManager().goingSomewhere(loader, view.getId());
		pilot.gotoRef(ref);
		return true;
	      } catch (RuntimeException rte) {
		if (Debug.ex) {
		  Debug.ex(rte);
		}
	      }
	    } else {
	      //Don't say a ref is unknown if its bogus, clear it from client
	      try {
		URL nurl = new URL(url.getProtocol(), url.getHost(),
				   url.getPort(), url.getFile());
		loader.setURL(nurl);
	      }catch(Exception ex2){}
	    }
	  }
	}
      }
    }
    return false;
  }

  private boolean
  sameFile(URL url1, URL url2)
  {
    boolean same = false;
    same = url1.getProtocol().equals(url2.getProtocol());
    if (!same) return false;
    String host1 = url1.getHost(), host2 = url2.getHost();
    if (host1 != null && host2 != null) {
      same = host1.equals(host2);
    } else {
      same = (host1 == host2);
    }
    if (!same) return false;

    int pt1 = url1.getPort(), pt2 = url2.getPort();
    same = (pt1 == pt2);
    if (!same) return false;
    String pth1 = url1.getFile(), pth2 = url2.getFile();
    if (pth1 != null && pth2 != null) {
      same = pth1.equals(pth2);
    } else {
      same = (pth1 == pth2);
    }
    if (!same) return false;
    return same;
  }

  public void
  renderContent(ContentLoader loader, String viewportName)
  {
    Viewport view = prepare_viewport(viewportName);
    if (view == null) {
      if (Debug.trace) {
        Debug.trace("Failed: no view for "+ viewportName);
      }
      return;
    }

    if (Debug.trace) {
      Debug.trace("loader="+ loader +" view="+ view);
    }
    synchronized (viewportTreeLock) {
      if (checkForAnchors(loader, view)) {
	if (loader.getPostData() == null) {
	  return;
	}
      }
      stopLoading(viewportName);
      view.pilotContext.queueRenderContent(loader);
    }
    sendViewportMessage(view, "viewport", null, "ready");
  }

  public void
  renderContentFully(ContentLoader loader, String viewportName)
  {
    Viewport view = prepare_viewport(viewportName);
    if (view == null) {
      if (Debug.trace) {
        Debug.trace("Failed: no view for "+ viewportName +" to render "+ loader);
      }
      return;
    }

    if (Debug.trace) {
      Debug.trace("loader="+ loader +" view="+ view);
    }
    synchronized (viewportTreeLock) {
      if (checkForAnchors(loader, view)) {
	if (loader.getPostData() == null) {
	  return;
	}
      }
      stopLoading(viewportName);
      // Unlike renderContent, this renders on the calling thread while holding viewportTreeLock.
      do_render_content(loader, view);
    }
    sendViewportMessage(view, "viewport", null, "ready");
  }

  public void
  clearContent(String contentType, String viewportName)
  {
    if (Debug.trace) {
      Debug.trace("contentType="+ contentType +" viewport="+ viewportName);
    }
    // Stopping before prepare_viewport means a viewport created here has nothing to stop.
    stopLoading(viewportName);
    Viewport view = prepare_viewport(viewportName);
    if (view == null) {
      return;
    }
    do_clear_content(null, contentType, view);
    sendViewportMessage(view, "viewport", null, "ready");
  }

  private Viewport
  prepare_viewport(String viewportName)
  {
    // The first name asked for before any viewport exists is recorded as
    // Viewport.initialViewportName.
    if (viewports.size() == 0) {
      Viewport.initialViewportName = viewportName;
    }
    /*
     * This method is called to clear, render, etc. on a given viewport.
     * If is is possible that the viewport (specified by 'name')
     * does not exist yet, and this method takes care of creating it.
     * However, it is possible that the caller request the '_blank' view,
     * in which case a new view must always be created.
     */
    Viewport view = null;
    synchronized (viewportTreeLock) {
      if (viewportName != null) {
	view = findViewportByName(viewportName);
      } else if (container != null && viewports.size() == 1) {
	view = (Viewport) viewports.elementAt(0);
      }
    }
    if (view == null){
      //no viewport exists with the desired name
      if ("_blank".equals(viewportName)) {
	//create a new vp with a dummy name instead
	viewportName = null;
      }
      //create the new viewport
      view = new Viewport(viewportName);
      // The new view is not in the tree yet, so looking up its own id normally finds no parent and
      // it is set up as a top-level viewport. Null is returned if it cannot be configured.
      if (!configureViewport(view, view.getId())) {
	return null;
      }
    }
    return view;
  }

  void
  do_clear_content(ContentLoader loader, String contentType, Viewport view)
  {
    // Read the disabled flag before anything changes, because contentType may be replaced with the
    // loader's type below.
    boolean mimeDisabled = disabledMimeTypes.containsKey(contentType);

    synchronized (viewportTreeLock) {
      view.disposeChildren();
    }

    Pilot pilot = view.getPilot();
    if (pilot != null) {
      // we can keep active pilot if content type not changed
      PilotFactory pilot_factory = getPilotFactory();
      // A pilot that still supports the new type is kept and only cleared. Otherwise it is
      // removed, unless a stop was requested, in which case the old pilot stays as it is.
      if (! pilot_factory.isContentTypeSupported(pilot, loader, contentType)) {
	if (view.isStopRequested()) {
	  return;
	}
	view.removePilot();
	pilot = null;
      } else {
	if (loader != null) {
	  contentType = loader.getContentType();
	}
	pilot.clear(contentType);
      }
    }

    synchronized (viewportTreeLock) {
      reqClearViewport(view);
    }

    if (pilot == null) {
      sendViewportMessage(view, "pilotLoading", null, "begin");
      if (mimeDisabled) {
        // Disabled types always get the "application/disabled" pilot, whatever the loader says.
        pilot = getPilotFactory().createPilot("application/disabled");
      } else if (loader != null) {
        pilot = getPilotFactory().createPilot(loader);
	contentType = loader.getContentType();
      } else {
        pilot = getPilotFactory().createPilot(contentType);
      }
      if (pilot == null) {
	sendViewportMessage(view, "pilotLoading", null, "error");
	return;
      }
      // Record the pilot class so its static unload method runs when the last instance is
      // disposed.
      registerUnloadable(pilot.getClass());
      // If a stop came in while the pilot was being created, it is never installed and "end" is
      // not sent.
      if (!view.isStopRequested()) {
	pilot.base = this;
	pilot.context = view.pilotContext;
	pilot.init(componentToolkitName);
	view.setPilot(pilot);
	pilot.clear(contentType);
	sendViewportMessage(view, "pilotLoading", null, "end");
      }
    }
  }

  void
  do_render_content(ContentLoader loader, Viewport view)
  {
    // The "request" message is a veto: if the callback or any listener fails, nothing is rendered.
    if (!sendViewportMessage(view, "contentLoading", loader, "request")) {
      return;
    }
    sendViewportMessage(view, "contentLoading", null, "connect");
    String contentType = loader.getContentType();
    // external content is not rendered here
    if (contentType.equals("application/external")) {
      return;
    }

    // The stop flag is checked after every step that can take time, so a stop request ends the
    // render at the next step.
    if (view.isStopRequested()) return;

    //  clear old tags
    do_clear_content(loader, loader.getContentType(), view);
    if (view.isStopRequested()) return;
    Exception ex = null;		// used to report errors
    Pilot pilot = view.getPilot();

    // History is recorded before parsing, so the entry exists even when parsing fails.
    getHistoryManager().goingSomewhere(loader, view.getId());
    if (view.isStopRequested()) return;

    //report connection errors
    if ((ex = loader.getException()) != null) {
      if (Debug.ex) {
	Debug.ex(ex);
      }
    } else {
      try {
	sendViewportMessage(view, "contentLoading", null, "begin");
	// A recursive load skips parsing, but the "end" message and parsingDone are still sent.
	if (!isRecursiveLoading(view, loader)) {
	  pilot.parse(loader);	// and render it
	}
	sendViewportMessage(view, "contentLoading", null, "end");
	pilot.parsingDone(); // inform the pilot that we are done
      } catch (Exception pilotex) {
	if (Debug.ex) {
	  Debug.ex(pilotex);		// report this error
	}
	ex = pilotex; // store the exception so we can mess with it later
	Exception dnlex = loader.getException();
	// A pilot exception replaces a download exception already on the loader only when it is an
	// ICEException.
	if (dnlex == null || pilotex instanceof ICEException) {
	  loader.setException(pilotex);	// set the exception for the client
	}
      }
    }
    if (ex != null) {
      sendViewportMessage(view, "contentLoading", loader, "error");
    }
  }

  private final boolean
  isRecursiveLoading(Viewport ignore_view, ContentLoader loader)
  {
    String location = loader.getLocation();
    if (location == null) {
      return false;
    }
    // Only two or more ancestors already showing the same location count as recursion. For
    // example, page A in a frame of A in a frame of A gives count 2.
    int count = 0;
    Viewport view = ignore_view.getParent();
    while (view != null) {
      Pilot pilot = view.getPilot();
      if (pilot != null) {
	String loc = pilot.getCurrentLocation();
	if (loc != null && location.equals(loc)) {
	  count++;
	  if (count > 1) {
	    // The timestamp is shared by all viewports of this instance. The first detection, or one
	    // more than 2000 ms after the previous one, is allowed. A detection within 2000 ms of the
	    // previous one is refused, and each detection restarts the clock.
	    synchronized (recursiveTimestamp) {
	      if (recursiveTimestamp.intValue() == 0) {
		recursiveTimestamp = new Long(System.currentTimeMillis());
		return false;
	      } else if ((System.currentTimeMillis() - recursiveTimestamp) > 2000) {
		recursiveTimestamp = new Long(System.currentTimeMillis());
		return false;
	      } else {
		recursiveTimestamp = new Long(System.currentTimeMillis());
		return true;
	      }
	    }
	  }
	}
      }
      view = view.getParent();
    }
    return false;
  }

  /**
   * Reloads the specified viewport.
   * @param viewportname name of the viewport to reload
   */
  public void
  reload(String viewportname)
  {
    getHistoryManager().reload(viewportname);
  }


  /**
   * Notifies the client to go back one step in the browser history
   * for the specified viewport.
   * @param viewportname name of the viewport to go back.
   */
  public void
  goBack(String viewportname)
  {
    getHistoryManager().goBack(viewportname);
  }

  /**
   * Checks for browser history for the specified viewport
   * to see if we can go back one step in it.
   * @param viewportname name of the viewport to move.
   * @return boolean true if the viewport has history, false otherwise
   */
  public boolean
  canGoBack(String viewportname)
  {
    return getHistoryManager().canGoBack(viewportname);
  }

  /**
   * Notifies the client to go forward one step in the browser history
   * for the specified viewport.
   * @param viewportname name of the viewport to go forward.
   */
  public void
  goForward(String viewportname)
  {
    getHistoryManager().goForward(viewportname);
  }

  /**
   * Checks for browser history for the specified viewport
   * to see if we can go forward one step in it.
   * @param viewportname name of the viewport to move.
   * @return boolean true if the viewport has history, false otherwise
   */
  public boolean
  canGoForward(String viewportname)
  {
    return getHistoryManager().canGoForward(viewportname);
  }

  /**
   * Configures the specified viewport.
   * Either set the container if the callback is null,
   * or tell the callback to create it.
   * @param viewport the logical representation of a viewport
   * @param parentID the name of a viewport to use as the parent
   * container, or null for a top-level view
   * @return boolean false if the viewport could not be configured
   */
  public boolean
  configureViewport(Viewport viewport, String parentID)
  {
    Viewport parent = null;

    // Any configuration resets the active viewport.
    synchronized (viewportTreeLock) {
      activeViewport = null;
      if (parentID != null) {
	parent = findViewportByName(parentID);
      }
    }

    // With a known parent, the parent takes over the frameset and the children of the given
    // viewport. The viewport itself is never added to the tree, and each adopted child gets a
    // fresh pilot context.
    if (parent != null) {
      parent.disposeChildren();
      synchronized (viewportTreeLock) {
	Enumeration children = viewport.getChildren();
	if (children != null) {
	  parent.copyFramesetAndChildrenFrom(viewport);
	  while(children.hasMoreElements()) {
	    Viewport child = (Viewport) children.nextElement();
	    process_new_viewport(child);
	  }
	}
      }
    } else if (viewportCallback != null) {
      synchronized (viewportTreeLock) {
	viewports.addElement(viewport);
      }
      Container container = (Container) SecurityKit.doPrivileged(
							    CallbackAdapter.box_createTopLevelContainer(viewportCallback, viewport));
      if (container == null) {
	if (Debug.trace) {
	  Debug.trace("Failed to create AWT container for "+ viewport);
	}
	synchronized (viewportTreeLock) {
	  viewports.removeElement(viewport);
	}
	return false;
      }
      // This check for a container shared by two viewports runs only when tracing is on.
      if (Debug.trace) {
	//verify that the container is unique!
	String errstr = null;
	Viewport other = null;
	synchronized (viewportTreeLock) {
	  Vector views = viewports;	// keep a stable reference
	  for (int ii = views.size(); ii-- != 0; ) {
	    other = (Viewport) views.elementAt(ii);
	    if (viewport != other) {
	      if (other.getContainer() == container) {
		// this is bad!!!
		errstr = "ERROR: got same AWT container for "+other
		  + " and " + viewport;
		break;
	      }
	    }
	  }
	}
	if (errstr != null) {
	  Debug.trace(errstr);
	}
      }
      viewport.setContainer(container);
      container.setLayout(new ViewportLayoutManager(viewport));
      synchronized (viewportTreeLock) {
	process_new_viewport(viewport);
      }
    } else if (container != null) {
      // only a single viewport is allowed in a set container
      if (viewports.size() > 0) {
	return false;
      }
      viewport.setContainer(container);
      container.setLayout(new ViewportLayoutManager(viewport));
      synchronized (viewportTreeLock) {
	viewports.addElement(viewport);
	process_new_viewport(viewport);
      }
    }
    // With neither a callback nor a container the viewport is not registered, yet true is still
    // returned.
    return true;
  }

  /**
   * Searches viewport by name, looking through all top level viewports
   * and their children.
   * @param viewportname name of the viewport to find
   * @return Viewport the requested viewport or null if not found
   */
  public Viewport
  findViewportByName(String viewportname)
  {
    synchronized (viewportTreeLock) {
      Viewport view = null;
      // The first match wins, searched in top-level order.
      for (int ii=0; ii < viewports.size() && view == null; ii++) {
	Viewport root = (Viewport) viewports.elementAt(ii);
	view = root.findViewportByName(viewportname);
      }
      return view;
    }
  }

  private boolean
  isTopLevelViewport(Viewport view)
  {
    synchronized (viewportTreeLock) {
      int count = viewports.size();
      for(int ii = 0; ii != count; ii++) {
	if (view == viewports.elementAt(ii)) {
	  return true;
	}
      }
      return false;
    }
  }

  boolean
  isKnownViewport(Viewport view)
  {
    Viewport root = view.getTopParent();
    return isTopLevelViewport(root);
  }

  /**
   * Searches viewport by history ID, looking through all top level viewports
   * and their children.
   * @param viewportHistoryId history ID of the viewport to find
   * @return Viewport the requested Viewport or null if not found
   */
  Viewport
  findViewportByHistoryId(String viewportHistoryId)
  {
    synchronized (viewportTreeLock) {
      Viewport view = null;
      for (int ii=0; ii < viewports.size() && view == null; ii++) {
	Viewport root = (Viewport) viewports.elementAt(ii);
	view = root.findViewportByHistoryId(viewportHistoryId);
      }
      return view;
    }
  }

  /**
   * Places all top level viewports and their children into a list.
   * @param viewports the list to add the viewports to
   */
  public void
  getAllViewports(Vector viewports)
  {
    synchronized (viewportTreeLock) {
      for (int ii = 0, sz = this.viewports.size(); ii != sz; ii++) {
	Viewport root = (Viewport) this.viewports.elementAt(ii);
	root.getViewAndAllChildren(viewports);
      }
    }
  }

  /**
   * Closes the viewport.
   * @param viewportname name of viewport to close
   */
  public void
  closeViewport(String viewportname)
  {
    Viewport current = null;
    synchronized (viewportTreeLock) {
      activeViewport = null;
      boolean found = false;
      // Only top-level viewports are closed, and either their id or their name may match.
      for(int ii=0; ii < viewports.size(); ii++) {
	current = (Viewport) viewports.elementAt(ii);
	if (current.getId().equals(viewportname)) {
	  found = true;
	} else if (current.getName().equals(viewportname)) {
	  found = true;
	}
	if (found) {
	  break;
	}
      }
      if (!found) {
	return;
      }
      viewports.removeElement(current);
    }
    // Disposed outside the lock, after it has been removed from the list.
    current.dispose();
    if (viewportCallback != null) {
      viewportCallback.disposeTopLevelContainer(current);
    }
  }

  public String
  getViewportState(String viewportname)
  {
    Viewport vp = findViewportByName(viewportname);
    if (vp == null) {
      return null;
    }
    DefaultPilotContext ctx = vp.pilotContext;
    return (ctx == null) ? null : ctx.state;
  }

  /**
   * Stops any loading.
   * @param viewportname name of viewport to stop
   */
  public void
  stopLoading(String viewportname)
  {
    // An unknown name does nothing, and the keepalive is not cleared either.
    Viewport view = findViewportByName(viewportname);
    if (view != null) {
      sendViewportMessage(view, "contentLoading", null, "stop");
      synchronized (viewportTreeLock) {
	process_stop_loading(view);
      }
      // cancel any plans of connection keepalive
      if (clearAllMethod != null) {
	/* lets be careful */
	try {
	  // Static method with no arguments. Anything it throws, errors included, is logged and
	  // ignored.
	  clearAllMethod.invoke(null, null);
	} catch (Throwable ex) {
	  if (Debug.ex) {
	    Debug.ex(ex);
	  }
	}
      }
    }
  }

  void
  process_stop_loading(Viewport view)
  {
    DefaultPilotContext ctx = view.pilotContext;
    // A viewport without a pilot context ends the descent, so its children are not visited.
    if (ctx == null) {
      return;
    }
    ctx.stopLoading();
    for (Viewport ch = view.getFirstChild(); ch != null; ch = ch.getNextSibling()) {
      process_stop_loading(ch);
    }
  }

  public void
  dispose()
  {
    // The memory check thread ends after its current sleep.
    if (memoryCheck != null) {
      memoryCheck.shouldStop = true;
    }
    // Scripters are disposed before the viewports they may still point to.
    Enumeration elements = scripters.elements();
    while (elements.hasMoreElements()) {
      Scripter scripter = (Scripter) elements.nextElement();
      scripter.dispose();
    }
    scripters.clear();

    synchronized (viewportTreeLock) {
      activeViewport = null;
      elements = viewports.elements();
      while (elements.hasMoreElements()) {
	Viewport vp = (Viewport) elements.nextElement();
	vp.dispose();
      }
      viewports.removeAllElements();
    }

    Method[] unloadMethods = null;
    synchronized (staticDataLock) {
      refCounter --;
      if (refCounter == 0) {
	unloadMethods = forgetUnloadMethods();
      }
    }
    // Unload methods run outside staticDataLock.
    if (unloadMethods != null) {
      invokeUnloadMethods(unloadMethods);
    }
  }

  /**
   * Invokes and forgets all registered unload methods.
   */
  public static void
  unload()
  {
    Method[] unloadMethods = null;
    synchronized (staticDataLock) {
      unloadMethods = forgetUnloadMethods();
    }
    if (unloadMethods != null) {
      invokeUnloadMethods(unloadMethods);
    }
  }

  private static void
  registerUnloadable(Class codeBaseClass)
  {
    // Method equality covers the declaring class, name and parameters, so a pilot class seen many
    // times is stored only once.
    Method unloadMethod = JVMCapabilities.getMethod(codeBaseClass, "unload", null);
    if (unloadMethod != null) {
      synchronized (staticDataLock) {
	if (unloadMethodsHash == null) {
	  // HashArray does no locking of its own; every access holds staticDataLock.
	  unloadMethodsHash = new HashArray(Defs.NO_SYNCHRONIZATION);
	}
	unloadMethodsHash.put(unloadMethod, Boolean.TRUE);
      }
    }
  }

  /**
   * The caller must hold staticDataLock. Clearing the table makes each registered method run at
   * most once.
   */
  private static Method[]
  forgetUnloadMethods()
  {
    Method[] unloadMethods = null;
    if (unloadMethodsHash != null) {
      unloadMethods = new Method[unloadMethodsHash.size()];
      unloadMethodsHash.getKeys(unloadMethods, 0);
      unloadMethodsHash = null;
    }
    return unloadMethods;
  }


  private static void
  invokeUnloadMethods(Method[] unloadMethods)
  {
    // Runs in reverse array order. Each method must be static, because it is invoked with a null
    // target. Only these two checked exceptions are caught.
    for (int ii = unloadMethods.length; ii-- != 0;) {
      try {
	unloadMethods[ii].invoke(null, null);
      } catch (InvocationTargetException ite) {
	if (Debug.ex) {
	  Debug.ex(ite);
	}
      } catch (IllegalAccessException iae) {
	if (Debug.ex) {
	  Debug.ex(iae);
	}
      }
    }
  }

  /**
   * Suspends execution of all scripters and viewports.
   */
  public void
  suspend()
  {
    Enumeration elements = scripters.elements();
    while (elements.hasMoreElements()) {
      Scripter scripter = (Scripter) elements.nextElement();
      scripter.suspend();
    }
    // Only the pilots of top-level viewports are suspended; child viewports are not visited.
    elements = viewports.elements();
    while (elements.hasMoreElements()) {
      Viewport vp = (Viewport) elements.nextElement();
      Pilot pilot = vp.getPilot();
      if (pilot != null) {
	pilot.suspend();
      }
    }
  }

  /**
   * Resumes execution of all scripters and viewports.
   */
  public void
  resume()
  {
    Enumeration elements = scripters.elements();
    while (elements.hasMoreElements()) {
      Scripter scripter = (Scripter) elements.nextElement();
      scripter.resume();
    }
    elements = viewports.elements();
    while (elements.hasMoreElements()) {
      Viewport vp = (Viewport) elements.nextElement();
      Pilot pilot = vp.getPilot();
      if (pilot != null) {
	pilot.resume();
      }
    }
  }

  /**
   * Returns the Scripter subclass for parsing a code location.
   * @param location the code location
   */
  public Scripter
  getScripterForCodeLocation(String location)
  {
    int ix = location.indexOf(':');
    // ix > 0 requires a non-empty prefix, so "abc:x" gives "abc" while ":x" or a location without
    // ':' gives null.
    if (ix > 0) {
      String scriptName = location.substring(0, ix);
      return getScripter(scriptName);
    }
    return null;
  }

  /**
   * Returns the Scripter subclass for parsing code/content.
   * @param scriptName the content type or code prefix
   */
  public Scripter
  getScripter(String scriptName)
  {
    synchronized (viewportTreeLock) {
      ScripterInfo info = getScripterFactory().getScripterInfo(scriptName);
      if (info == null) {
	return null;
      }
      // One scripter per ScripterInfo, created on first request and cached until disposed.
      Scripter scripter = (Scripter) scripters.get(info);
      if (scripter != null) {
	return scripter;
      }
      scripter = getScripterFactory().createScripter(scriptName);
      if (scripter == null) {
	return null;
      }
      scripters.put(info, scripter);
      scripter.init(this);
      return scripter;
    }
  }

  /**
   * Unloads all scripters and removes the dynamic scripting wrappers
   * of all viewports
   */
  public void
  unloadAllScripters()
  {
    synchronized (viewportTreeLock) {
      // Every ScripterInfo is disabled before the existing scripters are disposed.
      Enumeration els = getScripterFactory().getAllScripterInfos();
      while (els.hasMoreElements()) {
	ScripterInfo info = (ScripterInfo)els.nextElement();
	info.setEnabled(false);
      }
      els = scripters.elements();
      while (els.hasMoreElements()) {
	Scripter scripter = (Scripter)els.nextElement();
	scripter.dispose();
      }
      scripters.clear();
      for (int ii = viewports.size(); ii-- != 0;) {
	Viewport v = (Viewport) viewports.elementAt(ii);
	remove_viewport_dynwrapper_r(v);
      }
    }
  }

  private void
  remove_viewport_dynwrapper_r(Viewport view)
  {
    view.setDynamicWrapper(null);
    for (view = view.getFirstChild(); view != null; view = view.getNextSibling()) {
      remove_viewport_dynwrapper_r(view);
    }
  }

  private void
  process_new_viewport(Viewport view)
  {
    // Each viewport in the subtree gets its own fresh pilot context.
    view.setPilotContext(new DefaultPilotContext(this, view));
    for (Enumeration children = view.getChildren();
	 children != null && children.hasMoreElements();) {
      process_new_viewport((Viewport) children.nextElement());
    }
  }

  void
  unregisterViewport(Viewport view)
  {
    getHistoryManager().clearHistoryForViewport(view);
    view.removeAllPropertyChangeListeners();
    view.setDynamicWrapper(null);
  }

  //asks every scripter to clear the viewport
  private void
  reqClearViewport(Viewport view)
  {
    Enumeration enumeration = scripters.elements();
    while (enumeration.hasMoreElements()) {
      Scripter scripter = (Scripter) enumeration.nextElement();
      scripter.clearViewport(view);
    }
  }

  /**
   * Returns the instance of TimedAWTExecutor for this class.
   * @return TimedAWTExecutor the instance of TimedAWTExecutor
   */
  private TimedAWTExecutor
  getTimedAWTExecutor()
  {
    TimedAWTExecutor executor = timedAWTExecutor;
    if (executor == null) {
      // Created lazily on first use; the second check inside the lock keeps two threads from each
      // making one.
      synchronized (this) {
	executor = timedAWTExecutor;
	if (executor == null) {
	  executor = new TimedAWTExecutor();
	  timedAWTExecutor = executor;
	}
      }
    }
    return executor;
  }

  public void
  runOnEventThreadLater(Runnable code, long ms)
  {
    getTimedAWTExecutor().invokeLater(code, ms);
  }

  /**
   * Returns true if this is the AWT event thread.
   * @return boolean true if this is the AWT event thread
   */
  public boolean
  isEventThread()
  {
    return getTimedAWTExecutor().isEventThread();
  }
}
