/*
 * Default viewport and scripter callbacks that log through Debug and give fixed answers. Prompts
 * return their default, confirms return false, closes are allowed only for windows created via
 * storm, and scripts are interrupted after 5000 ms. createTopLevelContainer throws, so a subclass
 * must supply the container, and registerWith installs one object as both callbacks of a
 * StormBase. OldCallbackWrap routes a StormCallback through this interface, and the box_ factories
 * package any single callback call into a BoxedCode whose run() performs it.
 */
package ice.storm;

import ice.debug.Debug;
import ice.util.security.BoxedCode;

import java.awt.Container;

public class CallbackAdapter implements ViewportCallback, ScripterCallback {
  /**
   * Forwards the container and dialog calls to the wrapped StormCallback, sending scriptAlert to
   * its message method; every other call keeps the adapter default.
   */
  static class OldCallbackWrap extends CallbackAdapter {
    StormCallback oldCallback;
    OldCallbackWrap(StormCallback callback) {
      oldCallback = callback;
    }
    public void init(StormBase storm) {
      oldCallback.init(storm);
    }
    public Container createTopLevelContainer(Viewport vp) {
      return oldCallback.createTopLevelContainer(vp);
    }
    public void disposeTopLevelContainer(Viewport vp) {
      oldCallback.disposeTopLevelContainer(vp);
    }
    public String scriptPrompt(Viewport vp, String msg, String defVal) {
      return oldCallback.prompt(vp, msg, defVal);
    }
    public boolean scriptConfirm(Viewport vp, String msg) {
      return oldCallback.confirm(vp, msg);
    }
    public void scriptAlert(Viewport vp, String msg) {
      oldCallback.message(vp, msg);
    }
  }

  public void init(StormBase storm) {
  }
  public Container createTopLevelContainer(Viewport vp) {
    if (Debug.trace) {
      Debug.trace("ERROR: NO TOP LEVEL CONTAINER FOR "+vp);
    }
    // Thrown every time, so a viewport gets a container only if this method is overridden.
    throw new RuntimeException(
     "ice.storm.CallbackAdapter.createTopLevelContainer should be overwritten "+
     "to return viewport container");
  }
  public void disposeTopLevelContainer(Viewport vp) {
    if (Debug.trace) {
      Debug.trace("WARNING: IGNORING FOR "+vp);
    }
  }
  public void processViewportMessage(
  		Viewport vp, String name, Object oldValue, Object newValue) {
  }
  public long getMaxScriptRunningTime() {
    // this is 5 seconds
    return 5000;
  }
  public boolean interruptLongRunningScript(Viewport vp, long t) {
    // kill the script
    if (Debug.trace) Debug.trace(
			"Interrupting too long ("+t+" ms) running script");
    return true;
  }

  /* Protect top level windows from scripter-driven closures.
   */
  public boolean allowScriptClose(Viewport vp, boolean createdViaStorm) {
    if (createdViaStorm) {
      // allow if the window has been created directly by the scripter
      return true;
    }
    if (Debug.trace) {
      Debug.trace("Attempt to close top level window "+vp+" by script");
    }
    return false;
  }
  public void reportScriptError(
  		Viewport vp,
		boolean justWarning,
		String errorMessage,
		String url,
		int lineNumber,
		String lineSource,
		int lineOffset)
  {
    // The text is built only when tracing is on, e.g. "SCRIPT ERROR: page.html:5:3: msg" followed
    // by the source line and a marker line.
    if (Debug.trace) {
      StringBuffer sb = new StringBuffer();
      sb.append(justWarning
		    ? "script warning: "
		    : "SCRIPT ERROR: ");
      sb.append(url); sb.append(':'); sb.append(lineNumber+1);
      sb.append(':'); sb.append(lineOffset); sb.append(": ");
      sb.append(errorMessage);
      if (lineSource != null) {
        sb.append('\n'); sb.append(lineSource); sb.append('\n');
	// lineOffset-1 dots put the caret in column lineOffset counting from 1: offset 3 gives "..^",
	// and offset 0 or 1 gives just "^".
	for (int n = 0; n < lineOffset-1; ++n)
	  sb.append('.');
	sb.append('^');
      }
      Debug.trace(sb.toString());
    }
  }
  public String scriptPrompt(
    Viewport vp, String message, String defaultValue)
  {
      if (Debug.trace) {
          Debug.trace("Script prompt call, window="+vp+
		     ", message="+message+" default="+defaultValue);
      }
      // No one is asked; the caller gets the default value back unchanged.
      return defaultValue;
  }
  public boolean scriptConfirm(Viewport vp, String message) {
      if (Debug.trace) {
          Debug.trace("Script confirm call, window="+vp+
		  	   ", message="+message);
      }
      // Confirmations are declined by default.
      return false;
  }
  public void scriptAlert(Viewport vp, String message) {
      if (Debug.trace) {
          Debug.trace("Script alert call, window="+vp+
		  	   ", message="+message);
      }
  }
  public void scriptPrint(Viewport vp) {
      if (Debug.trace) {
          Debug.trace("Script print call, window="+vp);
      }
  }
  /**
   * Being final keeps one object serving as both the viewport and scripter callback in every
   * subclass.
   */
  public final void registerWith(StormBase storm) {
    storm.setViewportCallback(this);
    storm.setScripterCallback(this);
  }
  /**
   * One class serves every callback: id selects the call in run(), and each factory fills only the
   * fields that call reads, leaving the rest at their defaults.
   */
  private final static class BoxedCallback implements BoxedCode {
    private final static int
      Id_createTopLevelContainer = 1,
      Id_disposeTopLevelContainer = 2,
      Id_getMaxScriptRunningTime = 3,
      Id_interruptLongRunningScript = 4,
      Id_allowScriptClose = 5,
      Id_reportScriptError = 6,
      Id_scriptPrompt = 7,
      Id_scriptConfirm = 8,
      Id_scriptAlert = 9,
      Id_scriptPrint = 10;
    /**
     * One of the Id_ constants; an unknown id reaches the default branch, which calls
     * Debug.unreachable when Debug.chk is set, and run then returns null.
     */
    int id;
    ViewportCallback viewportCallback;
    ScripterCallback scripterCallback;
    Viewport vp;
    long scriptRunTime;
    boolean openedByScript;
    boolean justWarning;
    String errorMessage;
    String url;
    int lineNumber;
    String lineSource;
    int lineOffset;
    String msg, defVal;
    /**
     * Primitive results are boxed, a long as Long and a boolean as Boolean.TRUE or FALSE, and void
     * calls return null, so callers cast the Object to the type they expect.
     */
    public Object run() {
      switch (id) {
        case Id_createTopLevelContainer:
	  return viewportCallback.createTopLevelContainer(vp);
        case Id_disposeTopLevelContainer:
	  viewportCallback.disposeTopLevelContainer(vp);
	  break;
        case Id_getMaxScriptRunningTime:
	  return new Long(scripterCallback.getMaxScriptRunningTime());
        case Id_interruptLongRunningScript:
	  return scripterCallback.interruptLongRunningScript(vp,scriptRunTime) ?
            Boolean.TRUE : Boolean.FALSE;
        case Id_allowScriptClose:
	  return scripterCallback.allowScriptClose(vp,openedByScript) ?
            Boolean.TRUE : Boolean.FALSE;
        case Id_reportScriptError:
	  scripterCallback.reportScriptError(vp,justWarning, errorMessage,
		                             url,lineNumber,lineSource,lineOffset);
	  break;
        case Id_scriptPrompt:
          return scripterCallback.scriptPrompt(vp,msg,defVal);
        case Id_scriptConfirm:
          return scripterCallback.scriptConfirm(vp,msg) ?
          Boolean.TRUE : Boolean.FALSE;
        case Id_scriptAlert:
          scripterCallback.scriptAlert(vp,msg);
	  break;
        case Id_scriptPrint:
          scripterCallback.scriptPrint(vp);
	  break;
	default:
	  if (Debug.chk) Debug.unreachable();
      }
      return null;
    }
  }
  
  /**
   * Each box_ factory captures its arguments now; the callback runs only when run() is called on
   * the returned object.
   */
  public static BoxedCode box_createTopLevelContainer(
    ViewportCallback viewportCallback,
    Viewport vp)
  {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_createTopLevelContainer;
    rv.viewportCallback = viewportCallback;
    rv.vp = vp;
    return rv;
  }
  public static BoxedCode box_disposeTopLevelContainer(
    ViewportCallback viewportCallback,
    Viewport vp)
  {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_disposeTopLevelContainer;
    rv.viewportCallback = viewportCallback;
    rv.vp = vp;
    return rv;
  }
  public static BoxedCode box_getMaxScriptRunningTime(
    ScripterCallback scripterCallback)
   {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_getMaxScriptRunningTime;
    rv.scripterCallback = scripterCallback;
    return rv;
   }
  public static BoxedCode box_interruptLongRunningScript(
  		ScripterCallback scripterCallback,
		Viewport vp,
		long scriptRunTime)
   {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_interruptLongRunningScript;
    rv.scripterCallback = scripterCallback;
    rv.vp = vp;
    rv.scriptRunTime = scriptRunTime;
    return rv;
   }
  public static BoxedCode box_allowScriptClose(
  		ScripterCallback scripterCallback,
		Viewport vp,
		boolean openedByScript)
   {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_allowScriptClose;
    rv.scripterCallback = scripterCallback;
    rv.vp = vp;
    rv.openedByScript = openedByScript;
    return rv;
   }
  /**
   * All seven arguments after the callback are copied into fields, and run() passes them back in
   * the same order.
   */
  public static BoxedCode box_reportScriptError(
                ScripterCallback scripterCallback,
		Viewport vp,
		boolean justWarning,
		String errorMessage,
		String url,
		int lineNumber,
		String lineSource,
		int lineOffset)
   {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_reportScriptError;
    rv.scripterCallback = scripterCallback;
    rv.vp = vp;
    rv.justWarning = justWarning;
    rv.errorMessage = errorMessage;
    rv.url = url;
    rv.lineNumber = lineNumber;
    rv.lineSource = lineSource;
    rv.lineOffset = lineOffset;
    return rv;
   }
  public static BoxedCode box_scriptPrompt(
                ScripterCallback scripterCallback,
                Viewport vp,
                String msg,
                String defVal)
   {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_scriptPrompt;
    rv.scripterCallback = scripterCallback;
    rv.vp = vp;
    rv.msg = msg;
    rv.defVal = defVal;
    return rv;
   }
  public static BoxedCode box_scriptConfirm(
                ScripterCallback scripterCallback,
                Viewport vp,
		String msg)
   {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_scriptConfirm;
    rv.scripterCallback = scripterCallback;
    rv.vp = vp;
    rv.msg = msg;
    return rv;
   }
  public static BoxedCode box_scriptAlert(
                ScripterCallback scripterCallback,
                Viewport vp,
		String msg)
   {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_scriptAlert;
    rv.scripterCallback = scripterCallback;
    rv.vp = vp;
    rv.msg = msg;
    return rv;
   }
  public static BoxedCode box_scriptPrint(
                ScripterCallback scripterCallback,
                Viewport vp)
   {
    BoxedCallback rv = new BoxedCallback();
    rv.id = BoxedCallback.Id_scriptPrint;
    rv.scripterCallback = scripterCallback;
    rv.vp = vp;
    return rv;
   }
}
