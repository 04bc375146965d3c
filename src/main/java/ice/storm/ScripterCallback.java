/*
 * Declares what script running asks of the client, per viewport: a time limit and whether to stop
 * a long script, leave to close a window, error reports, and the prompt, confirm, alert and print
 * dialogs.
 */
package ice.storm;

/**
 * Client side of scripting: dialogs, error reports and limits for running scripts.
 */
public interface ScripterCallback {
	long getMaxScriptRunningTime();

	boolean interruptLongRunningScript(Viewport vp, long runningTime);

	boolean allowScriptClose(Viewport vp, boolean createdViaStorm);

	void reportScriptError(Viewport vp, boolean justWarning, String errorMessage, String url,
			int lineNumber, String lineSource, int lineOffset);

	String scriptPrompt(Viewport vp, String message, String defaultValue);

	boolean scriptConfirm(Viewport vp, String message);

	void scriptAlert(Viewport vp, String message);

	void scriptPrint(Viewport vp);
}
