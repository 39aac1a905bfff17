/*
 * Keeps a fixed usage text for each task name in a map filled once by the static initializer, and
 * prints it to standard output. printCommand shows the text of a single task and falls back to the
 * full listing; printUsage prints a general line, then every task's text in the order it was
 * added.
 */
package zero.cli.tasks.commands;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prints the usage of the command line and of its tasks.
 */
public class Help {

    /**
     * LinkedHashMap keeps insertion order, so printUsage lists the tasks in the order of the put
     * calls below; the keys are the names printCommand looks up.
     */
    private static final Map<String, String> USAGE = new LinkedHashMap<String, String>();
    static {
        USAGE.put("run", "zero run                      runs the application in this process");
        // Continuation lines start with "\n" plus space padding so the descriptions line up in one
        // column.
        USAGE.put("start", "zero start [-fg] [-force] [-jvmarg=<arg>]... [-arg=<arg>]... [-pretaskarg=<arg>]...\n"
                + "           [-G=<key>=<value>]... [-loglevel=<level>]... [-d] [-v]\n"
                + "                              starts the application under the supervisor");
        USAGE.put("stop", "zero stop [-force]            stops the application");
        USAGE.put("status", "zero status [-pidonly]        prints STARTED or STOPPED (exit 0 or 3)");
        USAGE.put("stats", "zero stats                    prints the request and resource statistics");
        USAGE.put("install", "zero install -dir <dir> <name>\n"
                + "                              copies module <name> from /config/install/repository to <dir>");
        USAGE.put("recycle", "zero recycle                  restarts the server process");
        USAGE.put("modproxy", "zero modproxy generate -o=<file>\n"
                + "zero modproxy merge [-balancer] -o=<file> <apache conf>...\n"
                + "                              writes an Apache mod_proxy configuration");
    }

    /** Prints the usage of one task, or of all tasks if the name is unknown. */
    public void printCommand(String command) {
        // A null or unknown name leaves usage null, which selects the full listing.
        String usage = command == null ? null : USAGE.get(command);
        if (usage != null) {
            System.out.println("Usage: " + usage);
        } else {
            printUsage();
        }
    }

    /** Prints the usage of all tasks. */
    public void printUsage() {
        System.out.println("Usage: zero [-loglevel=<level>] [-G=<key>=<value>] <task> [args]");
        System.out.println("Tasks:");
        for (String u : USAGE.values()) {
            // Indents each continuation line by the same two spaces as the first line, so a
            // multi-line entry such as modproxy stays aligned.
            System.out.println("  " + u.replace("\n", "\n  "));
        }
    }
}
