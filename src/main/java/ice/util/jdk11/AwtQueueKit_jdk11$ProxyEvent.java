/*
 * Wraps a Runnable as an AWT event whose id lies above RESERVED_ID_MAX; next links events queued
 * without a system queue.
 */
package ice.util.jdk11;

import java.awt.AWTEvent;

/**
 *
 * 一个Runnable对象的事件包装
 */
final
class AwtQueueKit_jdk11$ProxyEvent extends AWTEvent {
    Runnable runnable;
    AwtQueueKit_jdk11$ProxyEvent next;

    AwtQueueKit_jdk11$ProxyEvent (AwtQueueKit_jdk11$ProxyComponent c, Runnable run) {
	super (c, RESERVED_ID_MAX + 1);
	runnable = run;
    }
}
