/*
 * Runs Runnables on the AWT event thread after a delay. Delayed tasks sit in a doubly linked list
 * sorted by delivery time, and a daemon scheduler thread started by the constructor waits on
 * queueMonitor until the head is due, unlinks it and hands it to the AwtQueueKit. The list and the
 * clock state used to stamp delivery times are only touched while holding queueMonitor. Clearing
 * scheduleThread in shutdown stops both the scheduler loops and new submissions.
 */
package ice.util.awt;

import ice.debug.Debug;

public class TimedAWTExecutor {
	private static final class QueueElem {
		QueueElem prev;
		QueueElem next;
		Runnable code;
		long deliveryTime;
	}

	private final AwtQueueKit awtKit;

	private final Object queueMonitor = new Object();

	/**
	 * Null once shutdown has run; volatile so the scheduler thread sees the change.
	 */
	private volatile Thread scheduleThread;

	private QueueElem queueFirst;
	private QueueElem queueLast;

	public TimedAWTExecutor() {
		awtKit = AwtQueueKit.newInstance();

		Thread t = new Thread("Timer queue for AWT thread") {
			public void run() {
				runScheduler();
			}
		};
		this.scheduleThread = t;
		t.setDaemon(true);
		t.start();
	}

	public boolean isEventThread() {
		return awtKit.isDispatchThread();
	}

	/**
	 * Clock state for currentTimeMillis, read and written only under queueMonitor.
	 */
	private long prev_sys_time = Long.MIN_VALUE;
	private long time_to_add = 0;


	/**
	 * Monotonic time: compensates for the system clock going backwards.
	 */
	private long currentTimeMillis() {

		long curr_sys_time = System.currentTimeMillis();
		// If the clock reads earlier than last time, it is read once more; if still earlier, the
		// gap is added to time_to_add for good. Example: prev 10000 and now 9000 adds 1000, so the
		// result stays 10000 instead of dropping.
		if (curr_sys_time < prev_sys_time) {
			if (Debug.trace)
				Debug.trace("TIME BUG");
			curr_sys_time = System.currentTimeMillis();
			if (curr_sys_time < prev_sys_time) {
				long negative_offset = prev_sys_time - curr_sys_time;
				time_to_add += negative_offset;
				if (Debug.trace)
					Debug.trace("!!!!!BAD System.currentTimeMillis, negative offset: "
							+ (negative_offset / 1000.0) + "s !!!!!");
			}
		}
		prev_sys_time = curr_sys_time;
		return curr_sys_time + time_to_add;
	}

	public void shutdown() {
		Thread t = scheduleThread;
		if (t != null) {
			// Cleared before interrupting, so the scheduler's loop checks fail once it wakes.
			scheduleThread = null;
			clearQueue();
			t.interrupt();
		}
	}

	/**
	 * Invokes code in the event dispatch thread after the given delay.
	 * A zero delay passes the code to the event queue immediately.
	 *
	 * @param code  code to invoke
	 * @param delay delay in milliseconds
	 */
	public void invokeLater(final Runnable code, long delay) {
		if (scheduleThread != null) {
			// Zero delay bypasses the queue and the clock; after shutdown any code is ignored,
			// whatever the delay.
			if (delay == 0) {
				awtKit.invokeLater(code);
			} else {
				QueueElem elem = new QueueElem();
				elem.code = code;
				synchronized (queueMonitor) {
					elem.deliveryTime = currentTimeMillis() + delay;
					insertElem(elem);
					// Wakes the scheduler so it recomputes its wait in case the new element became
					// the head.
					queueMonitor.notify();
				}
			}
		}
	}

	/**
	 * Removes all pending delayed invocations.
	 */
	public void clearQueue() {
		synchronized (queueMonitor) {
			QueueElem f = queueFirst;
			queueFirst = null;
			queueLast = null;
			while (f != null) {
				QueueElem n = f.next;
				f.prev = null;
				f.next = null;
				f = n;
			}
			queueMonitor.notify();
		}
	}

	private QueueElem nextElem() {
		synchronized (queueMonitor) {
			// Each pass rereads the head, since an insert or clearQueue may have changed it during
			// the wait; a timed wait that ends early simply loops.
			while (scheduleThread != null) {
				QueueElem elem = getEarliestElem();
				if (elem != null) {
					long curr = currentTimeMillis();
					long timeToWait = elem.deliveryTime - curr;
					if (timeToWait > 0) {
						try {
							queueMonitor.wait(timeToWait);
						} catch (InterruptedException e) {
						}
					} else {
						return removeEarliestElem();
					}
				} else if (scheduleThread != null) {
					try {
						queueMonitor.wait();
					} catch (InterruptedException e) {
					}
				} else {
					break;
				}
			}
			return null;
		}
	}

	/**
	 * Elements are unlinked before their code is posted, so the code runs outside queueMonitor.
	 */
	void runScheduler() {
		while (scheduleThread != null) {
			QueueElem elem = nextElem();
			if (elem != null) {
				awtKit.invokeLater(elem.code);
			} else {
				break;
			}
		}
	}

	// Keeps the queue sorted by delivery time; equal times stay in insertion order
	private void insertElem(QueueElem elem) {
		QueueElem last = queueLast;
		if (last == null) {
			queueFirst = queueLast = elem;
		} else {
			long dt = elem.deliveryTime;
			if (last.deliveryTime <= dt) {
				elem.prev = last;
				last.next = elem;
				queueLast = elem;
			} else {
				// Scans back from the tail, where most new times land. Example: times 100, 200,
				// 300 and new 150: the scan passes 200, stops at 100 and links the element between
				// 100 and 200.
				QueueElem temp = last.prev;
				while (temp != null && temp.deliveryTime > dt) temp = temp.prev;
				if (temp != null) {
					elem.next = temp.next;
					elem.prev = temp;
					temp.next.prev = elem;
					temp.next = elem;
				} else {
					// No earlier or equal time exists, so the element becomes the head.
					elem.next = queueFirst;
					queueFirst.prev = elem;
					queueFirst = elem;
				}
			}
		}
	}

	private QueueElem getEarliestElem() {
		return queueFirst;
	}

	private QueueElem removeEarliestElem() {
		QueueElem earliest = queueFirst;
		if (earliest != null) {
			queueFirst = earliest.next;
			if (queueFirst == null) {
				queueLast = null;
			} else {
				queueFirst.prev = null;
			}
			earliest.prev = earliest.next = null;
		}
		return earliest;
	}
}
