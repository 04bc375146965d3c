package ice.storm;

import ice.debug.Debug;
import ice.util.security.SecurityKit;

/**
 * The loading worker of one viewport. Render requests are queued here and run one at a time on
 * the viewport's own thread, made on the first request. A newer request, stopLoading or dispose
 * asks the running one to stop; the state string tells where the viewport stands.
 */
class DefaultPilotContext implements Runnable {
	static final String IDLE = "idle", LOADING = "loading", DONE = "done", STOPPED = "stopped",
			ERROR = "error";

	StormBase base;
	Viewport view;
	volatile String state = IDLE;

	private final Object lock = new Object();
	private ContentLoader pending;
	private boolean running;
	private boolean stopRequested;
	private boolean disposed;
	private Thread thread;

	DefaultPilotContext(StormBase base, Viewport view) {
		this.base = base;
		this.view = view;
	}

	void queueRenderContent(ContentLoader loader) {
		synchronized (lock) {
			if (disposed) {
				return;
			}
			pending = loader;
			// A new request clears the stop flag. The running one still sees a stop through
			// pending in isStopRequested.
			stopRequested = false;
			if (thread == null) {
				// The thread is made inside doPrivileged, so its creation runs with this code's
				// own permissions.
				thread = (Thread) SecurityKit.doPrivileged(
						new PilotThreadCreator(this, "Pilot " + view.getId()));
				// As a daemon, the thread does not keep the JVM alive.
				thread.setDaemon(true);
				thread.start();
			} else {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Drops the queued request and asks the running one to stop. With nothing loading there is
	 * nothing to stop, so no flag is left behind.
	 */
	void stopLoading() {
		synchronized (lock) {
			if (running || pending != null) {
				stopRequested = true;
			}
			pending = null;
		}
		Pilot pilot = view.getPilot();
		if (pilot != null) {
			pilot.stopLoading();
		}
	}

	/** True when the running request was stopped or a newer one waits. */
	boolean isStopRequested() {
		synchronized (lock) {
			return stopRequested || disposed || pending != null;
		}
	}

	void dispose() {
		synchronized (lock) {
			disposed = true;
			pending = null;
			lock.notifyAll();
		}
	}

	public void run() {
		for (;;) {
			ContentLoader loader;
			synchronized (lock) {
				while (pending == null && !disposed) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
					}
				}
				if (disposed) {
					// The thread is cleared, but since disposed stays true, no new thread is ever
					// started.
					thread = null;
					return;
				}
				loader = pending;
				pending = null;
				running = true;
			}
			setState(LOADING);
			String end = DONE;
			try {
				base.do_render_content(loader, view);
				if (loader.getException() != null) {
					end = ERROR;
				}
			} catch (Throwable t) {
				if (Debug.ex) {
					Debug.ex(t);
				}
				end = ERROR;
			}
			boolean last;
			synchronized (lock) {
				if (stopRequested || disposed) {
					// A stop or dispose during the run reports STOPPED, even when the loader also
					// failed.
					end = STOPPED;
				}
				running = false;
				stopRequested = false;
				last = pending == null;
			}
			// When a newer request waits, the state stays LOADING, with no message in between.
			if (last && !disposed) {
				setState(end);
			}
		}
	}

	private void setState(String s) {
		String old = state;
		state = s;
		// A message goes out only on a change, so repeated LOADING states send one message.
		if (!s.equals(old)) {
			base.sendViewportMessage(view, "state", old, s);
		}
	}
}
