/*
 * Runs Runnables on the AWT event dispatch thread through a hidden component. When a system event
 * queue is available, each Runnable becomes a ProxyEvent posted there, and processEvent runs it.
 * Without a queue, Runnables are appended to a linked list, and a visibility toggle provokes an
 * event whose processing drains the whole list. The constructor queues the component itself, so
 * run records the dispatch thread for isDispatchThread.
 */
package ice.util.jdk11;

import ice.debug.Debug;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;

/**
 * 事件容器处理所有Awt事件调度线程的调用。 它包含一个禁用的awt组件来接收事件并调用可执行的对象
 */
final
class AwtQueueKit_jdk11$ProxyComponent extends Component
  implements Runnable
{
    Thread dispatchThread;

    private EventQueue queue;
    /*
     * Runnable的列表将在稍后时间（必要时）用于事件调度线程
     */
    private AwtQueueKit_jdk11$ProxyEvent head, tail;


    /*
     * 如果AWT的系统事件队列可用,则使用系统队列来注册ProxyEvents.
     */
    AwtQueueKit_jdk11$ProxyComponent () {
	// All event mask bits are set, so component events such as those from the visibility toggle
	// reach processEvent.
	enableEvents (-1L);
	try {
	    queue = Toolkit.getDefaultToolkit ().getSystemEventQueue ();
	} catch (RuntimeException e) {
	    if (Debug.ex)
		Debug.ex (e);
	}
	invokeLater (this);
    }


    /*
      * Record the event dispatch thread
      */
    public
    void run () {
	dispatchThread = Thread.currentThread ();
    }


    protected
    void processEvent (AWTEvent e) {
	if (queue == null) {
	    /*
	     * Take the actions accumulated so far and run them.
	     */
	    AwtQueueKit_jdk11$ProxyEvent current;
	    // The list is detached under the lock, so Runnables added while it drains start a new list
	    // instead of being lost or run twice.
	    synchronized (this) {
		current = head;
		tail = null;
		head = null;
	    }
	    while (current != null) {
		try {
		    current.runnable.run ();
		} catch (RuntimeException ex) {
		    if (Debug.ex)
			Debug.ex (ex);
		}
		current = current.next;
	    }
	}

	else if (e instanceof AwtQueueKit_jdk11$ProxyEvent) {
	    try {
		((AwtQueueKit_jdk11$ProxyEvent) e).runnable.run ();
	    } catch (RuntimeException ex) {
		if (Debug.ex)
		    Debug.ex (ex);
	    }
	}
    }


    void invokeLater (Runnable run) {
	AwtQueueKit_jdk11$ProxyEvent current = new AwtQueueKit_jdk11$ProxyEvent (this, run);
	if (queue != null)
	    queue.postEvent (current);
	else {
	    synchronized (this) {
		if (tail == null)
		    tail = head = current;
		else
		    tail = tail.next = current;
	    }
	    /*
	     * Toggle visibility to provoke an event that runs the queued
	     * actions.
	     */
	    setVisible (true);
	    setVisible (false);
	}
    }


}
