/*
 * Starts the application daemon from the command line, first clearing any stored exit code. Before
 * starting, it cleans the resolved application root, but only on a first run when recycling is not
 * supported.
 */
package zero.core.tasks;

import java.util.logging.Logger;

import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.DaemonManager;
import zero.core.context.GlobalContext;
import zero.management.tasks.CleanupUtil;

public class Run {

    private static final String CLASS_NAME    = Run.class.getName();
    private static final Logger logger        = Logger.getLogger(CLASS_NAME, "zero.core.resource.messages");

    /**
     * Entry point for Run task
     *
     * This task should only be called from command line.
     *
     */
    @SuppressWarnings("static-access")
    public void onCliTask() {

        // Removes an exit code left by an earlier task so it cannot be taken as this run's result.
        GlobalContext.zdelete("/config/exitCode");
        if (!DaemonManager.isRecycleSupported() && DaemonManager.isFirstRun()) {
            // Cleanup happens before start, so the daemon never starts on uncleaned state in this
            // case.
            CleanupUtil.cleanup(ZeroBaseTask.getResolvedAppRoot());
        }
        DaemonManager.start();
    }
}
