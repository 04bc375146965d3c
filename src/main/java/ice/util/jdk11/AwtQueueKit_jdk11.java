/*
 * Hands invokeLater to one ProxyComponent and treats a thread as the dispatch thread when its
 * class is java.awt.EventDispatchThread or it is the thread that component recorded.
 */
package ice.util.jdk11;

import ice.util.awt.AwtQueueKit;

public final
class AwtQueueKit_jdk11 extends AwtQueueKit {
    private AwtQueueKit_jdk11$ProxyComponent proxy = new AwtQueueKit_jdk11$ProxyComponent ();
    public void invokeLater (Runnable run) {
	proxy.invokeLater (run);
    }
    /**
     * 该调用将检查当前线程是否是事件调度线程。 如果它可以看到ProxyComponent的dispatchThread，它是。
     */
    public boolean isDispatchThread () {
	Thread t = Thread.currentThread ();
	if (t.getClass ().getName ().equals ("java.awt.EventDispatchThread"))
	    return true;
	if (t != proxy.dispatchThread)
	    return false;
	return true;
    }
}
