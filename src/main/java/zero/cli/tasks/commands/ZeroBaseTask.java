package zero.cli.tasks.commands;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import zero.cli.tasks.CliException;
import zero.core.context.GlobalContext;

/**
 * Base of the command line tasks. The launcher fires "cliTask"; the handler registered for the
 * task name is a subclass, whose onCliTask() reads /event/args and calls runTask.
 */
public abstract class ZeroBaseTask {

    /** Name of the task, as typed on the command line. */
    public abstract String getCommand();

    /** Runs the task with its (mutable) argument list. */
    public abstract void runTask(List<String> args) throws CliException;

    /** Event entry point of the cliTask event. */
    public void onCliTask() {
        // A copy, so runTask may change its list without touching the event data.
        List<String> args = GlobalContext.zget("/event/args");
        List<String> copy = args == null ? new ArrayList<String>() : new ArrayList<String>(args);
        try {
            runTask(copy);
        } catch (CliException e) {
            // A task error prints its message and the usage, sets exit code 1, and skips the
            // success message.
            System.err.println(e.getMessage());
            new Help().printCommand(getCommand());
            GlobalContext.zput("/config/exitCode", 1);
            return;
        }
        Object noMessage = GlobalContext.zget("/tmp/task/noMessage");
        Object exitCode = GlobalContext.zget("/config/exitCode");
        // The message is printed only when nothing set noMessage and the exit code is absent or 0.
        if (!Boolean.TRUE.equals(noMessage)
                && (exitCode == null || ((Number) exitCode).intValue() == 0)) {
            displaySuccessMessage();
        }
    }

    /** Prints the closing message of a successful task. */
    protected void displaySuccessMessage() {
        System.out.println("Command " + getCommand() + " was successful.");
    }

    /** The application root the task works on (/config/root). */
    public static File getResolvedAppRoot() {
        Object root = GlobalContext.zget("/config/root");
        // Without /config/root the current directory is used.
        File dir = new File(root == null ? System.getProperty("user.dir") : root.toString());
        try {
            return dir.getCanonicalFile();
        } catch (IOException e) {
            // The canonical path may fail; the absolute path is the fallback.
            return dir.getAbsoluteFile();
        }
    }
}
