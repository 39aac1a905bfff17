/*
 * Reads launcher options until the first argument that does not start with '-', which names the
 * task; all later arguments go to the task unchanged. It then makes a new Context the global one,
 * loads the application config into it, applies the -G overrides, initialises the event engine,
 * and fires cliTask with the task name and arguments through OneDispatcher. The result is
 * /config/exitCode, or 0 if it is unset; usage errors and config failures give 1. main passes the
 * result to System.exit, while run only returns it.
 */
package zero.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

/**
 * The command line: zero.core.Main -apphome=&lt;dir&gt; [-G=&lt;key&gt;=&lt;value&gt;]
 * [-loglevel=&lt;level&gt; | -loglevel:&lt;logger&gt;=&lt;level&gt;] [-d] [-v] &lt;task&gt; [args].
 * Loads the app's config, fires cliTask to the handler of the task, and exits with
 * /config/exitCode.
 */
public class Main {

    private static final String CLASS_NAME = Main.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.messages");

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /** Runs a task and returns its exit code. */
    public static int run(String[] args) {
        // If no -apphome is given, the application is the current directory.
        String appHome = System.getProperty("user.dir");
        List<String> overrides = new ArrayList<String>();
        String task = null;
        List<String> taskArgs = new ArrayList<String>();
        for (String arg : args) {
            // After the task name, option-like arguments belong to the task, e.g. "start -fg"
            // gives taskArgs ["-fg"].
            if (task != null) {
                taskArgs.add(arg);
            } else if (arg.startsWith("-apphome=")) {
                appHome = arg.substring("-apphome=".length());
            } else if (arg.startsWith("-G=")) {
                overrides.add(arg.substring("-G=".length()));
            } else if (arg.startsWith("-loglevel=")) {
                // The empty logger name is the root logger, so this sets the level for everything.
                if (!setLevel("", arg.substring("-loglevel=".length()))) {
                    return usage("Invalid log level in " + arg);
                }
            } else if (arg.startsWith("-loglevel:")) {
                String spec = arg.substring("-loglevel:".length());
                // "-loglevel:zero.core=FINE" gives logger "zero.core" and level "FINE"; splitting
                // at the last '=' leaves any earlier '=' in the logger name.
                int eq = spec.lastIndexOf('=');
                if (eq < 0 || !setLevel(spec.substring(0, eq), spec.substring(eq + 1))) {
                    return usage("Invalid option " + arg);
                }
            } else if (arg.equals("-d")) {
                // -d and -v ignore the result of setLevel because these level names are valid.
                setLevel("", "FINE");
            } else if (arg.equals("-v")) {
                setLevel("", "CONFIG");
            } else if (arg.startsWith("-")) {
                // Any other dash argument before the task name is rejected.
                return usage("Invalid option " + arg);
            } else {
                task = arg;
            }
        }
        if (task == null) {
            return usage("No task given");
        }
        try {
            Context ctx = new Context();
            GlobalContext.setContext(ctx);
            // The canonical path can throw IOException, which the catch below reports as a config
            // failure.
            ConfigLoader.initialize(new File(appHome).getCanonicalPath(), ctx);
            // Applied after the config is loaded, so they replace file values; for a repeated key
            // the last -G wins.
            for (String override : overrides) {
                int eq = override.indexOf('=');
                // eq <= 0 rejects both a missing '=' and an empty key such as "=x".
                if (eq <= 0) {
                    return usage("Invalid override -G=" + override);
                }
                String key = override.substring(0, eq);
                // A key without a leading '/' goes under /config, e.g. "-G=port=8080" stores the
                // parsed "8080" at /config/port.
                ctx.zput(key.startsWith("/") ? key : "/config/" + key, ConfigLoader.parseValue(override.substring(eq + 1), "-G"));
            }
            // Runs only once the config and overrides are in place.
            EventEngine.init();
        } catch (Exception e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "CONFIG_LOAD_FAILED", new Object[] { appHome, e.getMessage() }, e);
            return 1;
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put("task", task);
        data.put("args", taskArgs);
        try {
            EventEngine.fire("cliTask", data, OneDispatcher.INSTANCE);
        } catch (FileNotFoundException e) {
            // A FileNotFoundException means the task could not be dispatched; when its cause is a
            // ClassNotFoundException its own message is shown, otherwise "Unknown task".
            return usage(e.getCause() instanceof ClassNotFoundException ? e.getMessage() : "Unknown task: " + task);
        } catch (Throwable t) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "run", "TASK_FAILED", task, t);
            System.err.println("Task " + task + " failed: " + t);
            Number code = GlobalContext.zget("/config/exitCode");
            // Any other failure never returns 0: a non-zero exit code already set is kept,
            // otherwise 1.
            return code == null || code.intValue() == 0 ? 1 : code.intValue();
        }
        Number code = GlobalContext.zget("/config/exitCode");
        return code == null ? 0 : code.intValue();
    }

    private static int usage(String reason) {
        System.err.println(reason);
        System.err.println("Usage: zero.core.Main -apphome=<app dir> [-G=<key>=<value>] [-loglevel=<level>]"
                + " [-loglevel:<logger>=<level>] [-d] [-v] <task> [args]");
        return 1;
    }

    /** False when levelName is not a level. */
    private static boolean setLevel(String loggerName, String levelName) {
        Level level;
        try {
            // Upper-cased first so "fine" works; Level.parse also accepts a number such as "500".
            level = Level.parse(levelName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return false;
        }
        Logger.getLogger(loggerName).setLevel(level);
        for (Handler handler : Logger.getLogger("").getHandlers()) {
            // Root handlers are only lowered, never raised, so messages at the new level get past
            // their own filter.
            if (handler.getLevel().intValue() > level.intValue()) {
                handler.setLevel(level);
            }
        }
        return true;
    }
}
