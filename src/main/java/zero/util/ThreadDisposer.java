package zero.util;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Helper to register DisposeHandlers which will be notified when a thread is being disposed.
 */
public class ThreadDisposer implements Runnable {

    private static String CLASS_NAME = ThreadDisposer.class.getCanonicalName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Each thread has its own list. add and remove touch only the calling thread's list, and run
     * notifies only the handlers registered on the thread that calls it.
     */
    private static ThreadLocal<List<DisposeHandler>> threadLocal = new ThreadLocal<List<DisposeHandler>>();

    /**
     * Add a callback which will get notified before the thread is disposed.
     * 
     * @param dh The DisposeHandler to be notified on thread disposal.
     * @pre None.
     * @post The callback is registered to be notified on thread disposal.
     */
    public static void add(DisposeHandler dh) {
        List<DisposeHandler> handlers = threadLocal.get();
        if (handlers == null) {
            // The list is created on the first add, so threads that never register hold no list.
            handlers = new ArrayList(1);
            threadLocal.set(handlers);
        }
        // A handler equal to one already registered is ignored, so it is notified once.
        if (!handlers.contains(dh)) {
            handlers.add(dh);
        }
    }
    
    /**
     * Remove a DisposeHandler callback from notification on thread disposal.
     * 
     * @param dh The DisposeHandler to be removed from receiving thread disposal callbacks.
     * @pre The DisposeHandler was previously added through add().
     * @post The callback is no longer notified on thread disposal.
     * @return True if the DisposeHandler was found and unregistered.
     */
    public static boolean remove(DisposeHandler dh) {
        List<DisposeHandler> handlers = threadLocal.get();
        if (handlers != null) {
            return handlers.remove(dh);
        }
        return false;
    }
    
    @Override
    public void run() {
        List<DisposeHandler> handlers= threadLocal.get();
        if (handlers != null) {
            // A copy is walked, so a handler may add or remove handlers of this thread.
            for (DisposeHandler h: new ArrayList<DisposeHandler>(handlers)) {
                // Each handler is isolated. One that throws is logged, and the remaining handlers
                // still run.
                try {
                    h.onDispose();
                }
                catch(Throwable t) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "Exception thrown from {0}", h, t);
                }
            }
        }
    }
}
