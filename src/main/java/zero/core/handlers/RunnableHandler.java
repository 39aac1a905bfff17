package zero.core.handlers;

import zero.core.context.GlobalContext;

/**
 * Runs the Runnable registered as the handler's instance data "runnable".
 */
public class RunnableHandler {

    public void run() {
        // When no runnable is registered, nothing runs.
        Runnable runnable = GlobalContext.zget("/event/runnable");
        if (runnable != null) {
            runnable.run();
        }
    }
}
