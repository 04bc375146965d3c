package ice.util.jdk12;

import ice.util.awt.AwtQueueKit;

import java.awt.EventQueue;

/**
 * Implementation of {@link ice.util.awt.AwtQueueKit} for Java 1.2
 */
public final class AwtQueueKit_jdk12 extends AwtQueueKit {

    public AwtQueueKit_jdk12() {
        // Do a pointless call now, to pre-load the class
        // and any associated native methods
        EventQueue.isDispatchThread();
    }

    /**
     * Runs the operation later on the AWT event dispatch thread.
     */
    public void invokeLater(Runnable operation) {
        EventQueue.invokeLater(operation);
    }
    public boolean isDispatchThread() {
        return EventQueue.isDispatchThread();
    }
}
