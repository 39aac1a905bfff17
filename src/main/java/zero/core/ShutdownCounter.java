package zero.core;

/**
 * Counts the parts that are still shutting down after the stop event, so the daemon waits for
 * them before it exits.
 */
public class ShutdownCounter {

    /**
     * Raised by startShutdown and lowered by shutdownFinished; each start needs exactly one
     * finish.
     */
    private static int pending = 0;

    public static synchronized void startShutdown() {
        pending++;
    }

    public static synchronized void shutdownFinished() {
        pending--;
        // Wakes waitForShutdown so it can recheck the count.
        ShutdownCounter.class.notifyAll();
    }

    /**
     * Waits until every started shutdown has finished, or the timeout (ms) has passed. Returns
     * whether all finished.
     */
    public static synchronized boolean waitForShutdown(long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        // The loop also covers early wakeups, which recheck the count and the time left.
        while (pending > 0) {
            long left = end - System.currentTimeMillis();
            // Checked before waiting, since wait(0) would block without a limit; a timeout of 0
            // returns at once.
            if (left <= 0) {
                return false;
            }
            ShutdownCounter.class.wait(left);
        }
        return true;
    }
}
