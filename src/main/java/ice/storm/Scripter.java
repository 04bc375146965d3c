package ice.storm;

import ice.util.JVMCapabilities;

/**
 * This class represents a scripting engine.
 *
 */
public abstract class Scripter 
{
    /**
     * One frame per enterExecutionFrame call; nestingLevel counts how many frames lie beneath it
     * on this thread, starting at 0.
     */
    private static class FrameData {
        Viewport view;
        int nestingLevel;
    }

    /**
     * Key for the per-thread stack of execution frames, so each thread has its own context
     * viewport.
     */
    private static final Object FRAME_KEY = JVMCapabilities.createThreadLocalKey();

    /**
     * Returns a symbollic name (e.g. "ECMAScript", "JavaScript", "Rhino") for this scripter.
     * (@returns the name)
     */
    public abstract String scripterName();

    /**
     * (Re)Initialize the scripter to its pristine initial state.
     *
     */
    public abstract void init(StormBase base);

    /**
     * Frees all allocated resources.
     */
    public abstract void dispose();

    /**
     * Evaluate the code in the given viewport's context. The new
     * evaluation context will belong to that viewport as long 
     * as this code continues to execute.
     */
    public abstract Object eval(Viewport viewport, String code, String resourcename, int firstline);
    
    /**
     * Evaluate the code location in the given viewport's context. The new
     * evaluation context will belong to that viewport as long 
     * as this code continues to execute.
     */
    public Object evalCodeLocation(Viewport viewport, String codeLoc) {
        // Everything after the first colon is evaluated; with no colon, indexOf gives -1 and the
        // whole string is used.
        int index = codeLoc.indexOf(':');
        return eval(viewport, codeLoc.substring(index+1), "script-as-url", 0);
    }

    /**
     * Evaluate the event handler.
     *
     * @param viewport the target viewport in whose context the script is run
     * @param fn JavaScript function
     * @param event payload object
     */
    public abstract boolean evalEventHandler(Viewport viewport, DynamicObject fn, Object event, DynamicObject target);
    
    public abstract boolean evalTimerCode(Viewport viewport, Object code, Object[] args);

    /**
     * Remove all custom properties/variables from the viewport. This includes all
     * declared global variables and compiled scripts.
     *
     * @param viewport
     */
    public abstract void clearViewport(Viewport viewport);

    /**
     * Notification from the storm that script evaluation can be suspended.
     *
     */
    public abstract void suspend();

    /**
     * Notification from the storm that script evaluation can be resumed.
     */
    public abstract void resume();

    
    /**
     * Save the scripting context and set the given viewport as the current context.
     * @param viewport
     * @return a handle to the saved context
     */
    public final Object enterExecutionFrame(Viewport viewport) 
    {
        FrameData frameData = new FrameData();
        frameData.view = viewport;
        // The previous frame is returned as the handle, and exitExecutionFrame must get it back in
        // nested order to restore the right context.
        FrameData prev = (FrameData)JVMCapabilities.pushThreadLocal(FRAME_KEY, frameData);
        if (prev != null) {
            frameData.nestingLevel = prev.nestingLevel + 1;
        }
	    return prev;
    }

    /**
     * Restores the saved context.
     * @param context the context to restore
     */
    public final void exitExecutionFrame(Object context) 
    {
        JVMCapabilities.restoreThreadLocal(FRAME_KEY, context);
    }

    /**
     * Returns the thread-local viewport.
     * @return the thread-local viewport or null if no viewport has been set yet.
     */
    public static Viewport contextViewport() 
    {
	    // Returns null outside any execution frame on this thread.
	    FrameData frameData = (FrameData)JVMCapabilities.getThreadLocal(FRAME_KEY);
        return (frameData == null) ? null : frameData.view;
    }

    /**
     * Returns the nesting level of the current execution frame.
     */
    public static int executionNestingLevel() 
    {
	    FrameData frameData = (FrameData)JVMCapabilities.getThreadLocal(FRAME_KEY);
        return (frameData == null) ? 0 : frameData.nestingLevel;
    }
    
}
