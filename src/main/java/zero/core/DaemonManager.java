package zero.core;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.logging.Level;
import java.util.logging.Logger;

import sun.misc.Signal;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.logging.LogHelper;

/**
 * Runs the app as a daemon: fires start and startDaemon, waits until a stop or recycle is
 * requested (or the process gets SIGINT/SIGTERM), then fires stop and waits for the parts that
 * shut down in the background.
 */
public class DaemonManager {

    private static final String CLASS_NAME = DaemonManager.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.messages");

    /** The exit code that asks the supervisor to start the app again. */
    public static final int RECYCLE_EXIT_CODE = 99;

    /**
     * A fresh latch per start, so a stop requested before start() does not end the new run.
     */
    private static volatile CountDownLatch stopRequested = new CountDownLatch(1);
    private static volatile boolean recycle = false;

    public static boolean isRecycleSupported() {
        return Boolean.getBoolean("zero.recycle.supported");
    }

    /** False only when the supervisor says that this is a restart. */
    public static boolean isFirstRun() {
        String firstRun = System.getProperty("zero.firstrun");
        // Any value other than "true" (case ignored) counts as a restart.
        return firstRun == null || Boolean.parseBoolean(firstRun);
    }

    public static void requestStop() {
        stopRequested.countDown();
    }

    public static void requestRecycle() {
        if (GlobalContext.zget("/tmp/zso/recycle/reason") == null) {
            // A reason set earlier is kept; 3 is used only when none was given.
            GlobalContext.zput("/tmp/zso/recycle/reason", 3);
        }
        // Set before countDown, so the thread waking in start() sees it.
        recycle = true;
        stopRequested.countDown();
    }

    /**
     * Returns when the daemon has stopped; /config/exitCode tells how.
     */
    public static void start() {
        stopRequested = new CountDownLatch(1);
        recycle = false;
        // Ctrl-C and a kill ask for a normal stop, so the stop event still runs.
        Signal.handle(new Signal("INT"), signal -> requestStop());
        Signal.handle(new Signal("TERM"), signal -> requestStop());
        try {
            EventEngine.fire("start", null);
            EventEngine.fire("startDaemon", null);
        } catch (Throwable t) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "start", "DAEMON_START_FAILED", t);
            // A code set by the failing handler is kept; only 0 becomes 1.
            if (exitCode() == 0) {
                GlobalContext.zput("/config/exitCode", 1);
            }
        }
        // When startup failed the wait is skipped, but stop() still runs for the parts that did
        // start.
        if (exitCode() == 0) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "start", "DAEMON_STARTED", (String) GlobalContext.zget("/config/name"));
            try {
                stopRequested.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        stop();
        // A recycle only takes effect after a clean stop; an error code set meanwhile wins.
        if (recycle && exitCode() == 0) {
            LogHelper.log(logger, Level.INFO, CLASS_NAME, "start", "DAEMON_RECYCLING", (Object) GlobalContext.zget("/tmp/zso/recycle/reason"));
            GlobalContext.zput("/config/exitCode", RECYCLE_EXIT_CODE);
        }
    }

    private static void stop() {
        // Seconds; the default 60 gives handlers 60000 ms and the same time for ShutdownCounter.
        int timeout = ((Number) GlobalContext.zget("/config/maxStopTime", 60L)).intValue();
        Map<String, Object> data = new HashMap<String, Object>();
        // the stop handlers take the time they may use in milliseconds
        data.put("timeout", Integer.valueOf(timeout * 1000));
        try {
            // One failing stop handler does not keep the others from running.
            EventEngine.fire("stop", data, IgnoreExceptionsDispatcher.INSTANCE);
            if (!ShutdownCounter.waitForShutdown(timeout * 1000L)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "stop", "DAEMON_STOP_TIMEOUT", timeout);
            }
        } catch (Exception e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "stop", "DAEMON_STOP_FAILED", e);
        }
        LogHelper.log(logger, Level.INFO, CLASS_NAME, "stop", "DAEMON_STOPPED", (String) GlobalContext.zget("/config/name"));
    }

    private static int exitCode() {
        Number code = GlobalContext.zget("/config/exitCode");
        return code == null ? 0 : code.intValue();
    }
}
