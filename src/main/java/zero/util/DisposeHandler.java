package zero.util;

/**
 * Interface implemented by classes interested in a thread disposal callback by the ThreadDisposer.
 * 
 */
public interface DisposeHandler {
    /**
     * Perform actions when a thread is being disposed.
     */
    public void onDispose();
}
