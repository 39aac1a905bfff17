package zero.management.tasks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.cli.tasks.utils.ToolsUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.nativ.process.CreationParams;
import zero.management.nativ.process.EnvUtil;
import zero.management.nativ.process.ProcessFactory;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.resource.MessagesConstants;
import zero.management.zso.ZsoConstants;
import zero.management.zso.configbuilder.Builder;

/**
 * cli task start
 *
 * This class is responsible for starting the runtime zso process.
 * The runTask method orchestrates, at a high level, the tasks necessary
 * to fire up the runtime zso process.
 */
public class Start extends ZeroBaseTask {

    private static final String CLASS_NAME = Start.class.getName();
    private static final Logger logger = Logger
            .getLogger(CLASS_NAME, "zero.management.resource.messages");

    public static final String TASK_NAME = "start";

    public static final String OPTION_FOREGROUND = "-fg";
    public static final String OPTION_JVMARG = "-jvmarg";
    public static final String OPTION_PRETASKARG = "-pretaskarg";
    public static final String OPTION_TASKARG = "-arg";

    // pre task arguments
    public static final String OPTION_CONFIG_OVERRIDE = "-G";
    public static final String OPTION_FORCE = "-force";
    public static final String OPTION_LOGLEVEL = "-loglevel";
    public static final String OPTION_DEBUG = "-d";
    public static final String OPTION_VERBOSE = "-v";

    /**
     * The trailing "=" is part of the prefix, so a match covers the whole variable name and not
     * just a name that begins with JAVA_HOME.
     */
    public static final String JAVA_HOME_ENV = "JAVA_HOME=";

    /**
     * The path is resolved from GlobalContext when the class loads, so /config/appLogDir must
     * already be set by then.
     */
    public static final File LOG_DIRECTORY =
            new File( (String)GlobalContext.zget("/config/appLogDir"));
    public static final File ZSO_EXIT_LOG_FILE =
            new File(LOG_DIRECTORY, "zsoExit.log");
    public static final File ZSO_STD_OUT_FILE =
            new File(LOG_DIRECTORY, "zsostdout.log");
    public static final File ZSO_STD_ERR_FILE =
            new File(LOG_DIRECTORY, "zsostderr.log");

    /**
     * returns the command for this task
     * @return start
     */
    public String getCommand() {
        return MessagesConstants.getString("zero.management.StartCmd.name"); //$NON-NLS-1$
    }

    /**
     * run the start task
     * @param args
     * @throws CliException
     */
    public void runTask(List<String> args) throws CliException {

         // parse the command line to retrieve all of the arguments
        CommandLine parser = new CommandLine();
        List<String> options = new ArrayList<String>();
        options.add(OPTION_FOREGROUND);
        options.add(OPTION_JVMARG);
        options.add(OPTION_PRETASKARG);
        options.add(OPTION_TASKARG);
        options.add(OPTION_CONFIG_OVERRIDE);
        options.add(OPTION_LOGLEVEL);
        options.add(OPTION_DEBUG);
        options.add(OPTION_VERBOSE);
        options.add(OPTION_FORCE);
        // Every option here is declared valid. Parsing happens before any application lookup, so a
        // bad option stops the task first.
        parser.setValidOptions(options, 0);
        parser.parse(args);

        File appHome = this.getResolvedAppRoot();

        boolean foreground = parser.hasOption(OPTION_FOREGROUND);
        // -force makes runnability skip the stopped-status check.
        boolean ignoreStatus = parser.hasOption(OPTION_FORCE);
        ManagedApplication managedApp =
                this.getRunnableManagedApp(appHome, ignoreStatus);
        // Exit code 1 is recorded in GlobalContext, and runTask returns normally instead of
        // throwing.
        if( managedApp == null ) {
            // do not need to log an error message - the call above does
            GlobalContext.zput("/config/exitCode", 1);
            return;
        }

        // Try to retrieve the zso executable
        File zsoExecutable = this.findZso();
        if( zsoExecutable == null ) {
            // do not need to log an error message - the call above does
             GlobalContext.zput("/config/exitCode", 1);
            return;
        }

        // cleanup left over files from previous deployments
        performCleanup(managedApp.getAppHome());

        // The boolean result is ignored, and launch goes ahead even if config generation reported
        // errors. Builder logs its own failures.
        generateConfigFiles(managedApp,
                parser.getOptionList(OPTION_JVMARG),
                this.getAllPreTaskArgs(parser),
                parser.getOptionList(OPTION_TASKARG),
                foreground);

        try {
            int launchResult =
                    this.launchZso(this.getFileString(zsoExecutable),
                             this.getFileString(appHome),
                             foreground);

            // A zero result prints one success line with whichever base URLs exist. If neither URL
            // exists, nothing is printed.
            if(launchResult == 0) {
                URL httpURL = managedApp.getBaseURL("http");
                URL httpsURL = managedApp.getBaseURL("https");

                if( (httpURL != null) && (httpsURL!= null) ) {
                    StringBuilder sb = new StringBuilder().append(httpURL).append(" ").append(httpsURL);
                    System.out.println(MessagesConstants.getString("zero.management.StartCmd.success", sb.toString())); //$NON-NLS-1$
                } else if(httpURL != null) {
                    System.out.println(MessagesConstants.getString("zero.management.StartCmd.success", httpURL)); //$NON-NLS-1$
                } else if(httpsURL != null) {
                    System.out.println(MessagesConstants.getString("zero.management.StartCmd.success", httpsURL)); //$NON-NLS-1$
                }
            } else {
                logZsoError(managedApp, launchResult);
                System.out.println(MessagesConstants.getString("zero.management.StartCmd.failed", launchResult));
                GlobalContext.zput("/config/exitCode", 1);
            }
        } catch (ProcessOpException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", //$NON-NLS-1$
                    "ZSO_COULD_NOT_BE_STARTED", e, e); //$NON-NLS-1$
            GlobalContext.zput("/config/exitCode", 1);
        }
    }

    /**
     * This method creates the ZSO configuration property files.
     *
     * @return true if no errors, otherwise false.
     */
    private boolean generateConfigFiles(Application app,
                                        List<String> jvmArgs,
                                        List<String> preTaskArgs,
                                        List<String> taskArgs,
                                        boolean foreground) {

        // The foreground flag is stored only when it is true. A value set earlier in the same
        // GlobalContext is not cleared.
        if (foreground) GlobalContext.zput("/config/zso/foreground", foreground);
        // The effective level is resolved up the logger tree, so zso receives a concrete level
        // even when this logger has none set.
        GlobalContext.zput("/config/zso/loggingLevel", getLoggingLevel(logger));

        // Builder.createConfigFiles will log any error encountered
        return Builder.createConfigFiles(app, jvmArgs, preTaskArgs, taskArgs);
    }

    /**
     * Launches a process of the given executable inside the specified working
     * directory, and waits for it to finish starting.
     *
     * @param exe            - the zso executable to launch.
     * @param appHome        - the root application directory.
     * @param foreground     - true if start up needs to be in foreground mode
     *                         (that is the java stdout and stderr need to be
     *                         inherited)
     *
     * @return the exit value of the zso executable process.
     *
     * @throws ProcessOpException - if an error or exception occurred.
     */
    private int launchZso(String  exe,
                          String  appHome,
                          boolean foreground) throws ProcessOpException {

        CreationParams createParams = new CreationParams();
        createParams.setExecutable(exe);
        createParams.setWorkingDirectory(appHome);
        // The application directory is passed both as the working directory and as the only
        // argument to zso.
        createParams.setCommandLineArgs(new String[] {appHome});

        if (foreground) {
            // In foreground mode the process stays attached and shares this console's streams.
            createParams.setDetachProcess(false);
            createParams.setInheritParentStreams(true);
         } else {
            createParams.setDetachProcess(true);
            createParams.setInheritParentStreams(false);
            // stdout and stderr files are set only for detached launches at FINE level. Otherwise
            // a detached zso's output is not captured here.
            if (logger.isLoggable(Level.FINE)) {
                // If debug is set, capture std err/out so we can check
                // to see if there are permissions problems.
                createParams.setStdFileName(1, this.getFileString(ZSO_STD_OUT_FILE));
                createParams.setStdFileName(2, this.getFileString(ZSO_STD_ERR_FILE));
            }
         }

        EnvUtil envUtil = ProcessFactory.getEnvUtil();
        String[] environment = envUtil.getEnvironment();
        environment = addJavaHome(environment);
        createParams.setEnvironment(environment);

        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "launchZso",
                    "launching process with " +  createParams);
        }

        zero.management.nativ.process.Process process = ProcessFactory.create(createParams);

        if (foreground) {
            // In foreground mode this call blocks until zso ends, and its exit code becomes the
            // launch result.
            process.waitForTermination();
            return process.getExitCode();
        } else {
            // In background mode, success means zso wrote its pid within 10 seconds, not that the
            // process has ended. Otherwise the code reported in zsoExit.log is returned, or -1 if
            // none can be parsed.
            if (this.didZSOStart(appHome, process, 10000L)) {
                return 0;
            } else {
                // on error return the exit code of the zso start
                // process
                return getZsoExitCode(new File(appHome));
            }
        }
    }

    /**
     * Appends all the necessary command line flag options to be passed to the
     * pretask handler of the ZSO.
     *
     * @param parser - the command line parser
     *
     * @return all the pretask command line flag options in a list; null if
     *         there are none.
     */
    private List<String> getAllPreTaskArgs(CommandLine parser) {

        ArrayList<String> result = new ArrayList<String>();
        List<String> args = null;

        // Order matters for the pretask handler: raw pretask args come first, then -G overrides,
        // then log levels, then -d and -v.
        args = parser.getOptionList(OPTION_PRETASKARG);
        if (args != null) result.addAll(args);

        args = parser.getOptionList(OPTION_CONFIG_OVERRIDE);
        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                String arg = args.get(i);
                // Each override is rewritten as "-G=value", so "a=b" becomes "-G=a=b".
                arg = OPTION_CONFIG_OVERRIDE + "=" + arg;
                // The list returned by the parser is updated in place as well as being copied into
                // the result.
                args.set(i, arg);
            }
            result.addAll(args);
        }

        args = parser.getOptionList(OPTION_LOGLEVEL);
        if (args != null) {
            for (int i = 0; i < args.size(); i++) {
                // The log levels in the command line:
                // -loglevel=ROOT:level
                // -loglevel=level
                // need to be transformed into:
                // -loglevel=root=ROOT:level
                // -loglevel:level
                String arg = args.get(i);
                // Values with no "=" become "-loglevel=value". Values that already contain "=" are
                // joined with ":" instead.
                if (arg.indexOf("=") == -1) {
                    arg = OPTION_LOGLEVEL + "=" + arg;
                } else {
                    arg = OPTION_LOGLEVEL + ":" + arg;
                }
                args.set(i, arg);
            }
            result.addAll(args);
        }

        if (parser.hasOption(OPTION_DEBUG)) result.add(OPTION_DEBUG);
        if (parser.hasOption(OPTION_VERBOSE)) result.add(OPTION_VERBOSE);

        // An empty set of arguments is reported as null rather than as an empty list.
        return (result.size() == 0) ? null : result;
    }

    /**
     * Looks for the zso package in the directory specified by the dependency
     * configuration item. Also, this method uses the operating system
     * information to determine the exact location of the executable.
     *
     * @return the zso executable, or null if it was not found.
     *
     */
    private File findZso() throws CliException {
        File result = null;
        String osName = null;
        String archName = null;
        try {
            osName = ToolsUtils.getOsName();
            archName = ToolsUtils.getOsArch();
        } catch (IOException ex) {
            // A failure to detect the OS or architecture aborts the task with a CliException
            // instead of returning null.
            throw new CliException(ex);
        }

        String zsoPackagePath = (String) GlobalContext.zget("/config/dependencies/zero.management.zso");

        // The path is built as <zso package>/lib/<arch>/<os>. On Windows the file is zso.exe, and
        // on every other OS it is zso.
        String directory = zsoPackagePath + '/' + "lib" + '/' + archName +'/'+ osName;
        File dirFile = new File(directory);
        File tempExecutable = null;

        if (osName.equals("windows")) {
            tempExecutable = new File(dirFile, "zso.exe");
        } else {
            tempExecutable = new File(dirFile, "zso");
        }

        // isFile rejects a directory that happens to be named zso. The file is not checked for
        // execute permission.
        if (tempExecutable.isFile()) {
            result = tempExecutable;

            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "runTask", //$NON-NLS-1$
                            "Found ZSO executable == " + result);
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "runTask", //$NON-NLS-1$
                        "Could not find ZSO executable at == " + tempExecutable);
            }
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask",  //$NON-NLS-1$
                    "ZSO_NOT_FOUND", new Object[] {osName, archName}); //$NON-NLS

        }

        return result;
    }

    /**
     * Returns the String value of the given file.
     *
     * @param file - the file to convert to string.
     *
     * @return the file value as a string. It is either the canonical path
     *         or, it is the absolute path of the file if an I/O exception
     *         occurs.
     */
    private String getFileString(File file) {
        // The absolute path is the fallback if canonicalization throws, so this method never
        // returns null for a non-null file.
        String result = file.getAbsolutePath();
        try {
            result = file.getCanonicalPath();
        } catch (IOException ioex) {}

        return result;
    }

    /**
     * adds the java.home setting to the environment, replacing any existing
     * JAVA_HOME entry
     *
     * @param environment  - String array of environment
     *
     * @return updated String array of environment includes java.home setting
     */
    private String[] addJavaHome (String[] environment) {

        // The child gets the java.home of the JVM running this task, so zso uses the same Java
        // installation.
        String javaHome = System.getProperty("java.home");
        for (int i = 0; i < environment.length; i++) {
            String entry = environment[i];
            // The name is matched case-insensitively, which also catches "java_home=". The first
            // match is overwritten in place, so the caller's array is modified.
            if (entry.toUpperCase().startsWith(JAVA_HOME_ENV)) {
                String newJavaHome = JAVA_HOME_ENV + javaHome;
                environment[i] = newJavaHome;
                return environment;
            }
        }
        // When no JAVA_HOME entry exists, a new array one slot longer is returned with the entry
        // appended at the end.
        String[] newEnvironment = new String[environment.length + 1];
        System.arraycopy(environment, 0, newEnvironment, 0, environment.length);
        newEnvironment[newEnvironment.length - 1] = JAVA_HOME_ENV + javaHome;
        return newEnvironment;
}


    /**
     * This method checks whether or not zso started. It blocks up to the
     * timeout to ask the ZSO if it started.
     *
     * @param appHome - the handle to the home directory of the application.
     * @param p - handle to the runtime zso process.
     * @param timeout - the maximum interval time to wait.
     *
     * @return true if the startup was successful, false if the timeout expired.
     */
    private boolean didZSOStart(String appHome, zero.management.nativ.process.Process p, long timeout) {
        boolean started = false;
        long currentTime = System.currentTimeMillis();
        // The relative timeout is turned into an absolute deadline here. For example, a 10000 ms
        // timeout at time 1000 gives a deadline of 11000, and polling every 500 ms allows about 20
        // checks.
        timeout = currentTime + timeout;
        String pidFromFile = null;

        File zsoPid = new File(GlobalContext.zget("/config/root")
                                + File.separator + ".zero"
                                + File.separator + "private"
                                + File.separator + "zso"
                                + File.separator + "zso.pid" );
        try {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "didZSOStart",
                    "Waiting for ZSO to start:  Need " + zsoPid + " to have " + p.id() + " written to it");
            }
            // The loop ends in one of three ways: the pid file holds this process's id, the
            // deadline passes, or the process is no longer alive. A zso that exits early therefore
            // fails fast instead of waiting out the full timeout.
            while (timeout > currentTime && p.isAlive()) {
                pidFromFile = readFile(zsoPid);
                // readFile returns an empty string while the pid file is missing or unreadable, so
                // this comparison is false until zso writes its own id. A pid file left over from
                // an earlier run does not count as a start, because its id differs from p.id().
                if ( pidFromFile.equals(p.id())) {
                    started = true;
                    break;
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {}
                }
                // The time is refreshed after each sleep so the final log entry can report whether
                // the deadline had passed.
                currentTime = System.currentTimeMillis();
            }
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "didZSOStart",
                        "Dropping out of did ZSO start: "
                        + "started = " + started
                        + ": isAlive = " + p.isAlive()
                        + ": timeout occurred = " + (timeout <= currentTime));
            }
        } catch (ProcessOpException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "didZSOStart",
                    "ZSO_CHECK_EXCEPTION", e, e); //$NON-NLS-1$
        }

        return started;
    }

    /**
     * This method reads the first line of the given file, trimmed.
     *
     * @param file the file to read.
     *
     * @return the first line of the file, or an empty string if it could not
     *         be read.
     */
    private String readFile(File file) {
        String result = "";

        // A missing file is the normal state while zso is still starting, so it is logged only at
        // FINE.
        if (file.exists()) {
            FileReader fr = null;
            BufferedReader br = null;
            try {
                fr = new FileReader(file);
                br = new BufferedReader(fr);
                // Only the first line is read, trimmed, and an empty file yields "".
                String line = br.readLine();
                if (line != null) result = line.trim();
            } catch (IOException ioex) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoPidFile",
                        "IOException occurred reading zso pid file: " + ioex, ioex);
                }
            } finally {
                // Both readers are closed separately, each in its own try, so a failure on one
                // does not skip the other.
                try {if (br != null) br.close();
                } catch (IOException ex) {}

                try {if (fr != null) fr.close();
                } catch (IOException ex) {}
            }
        } else {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoPidFile",
                    "zso pid file does not exist yet");
            }
        }

        return result;
    }

    /**
     * Returns the managed application object only if it is runnable.
     *
     * @param appHome - the application home directory
     * @param ignoreStatus - true to ignore checking the status of the app
     *
     * @return the handle to the application.
     */
    public static ManagedApplication getRunnableManagedApp(File appHome, boolean ignoreStatus) {
        ManagedApplication managedApp = null;
        Application app = Application.getApplication(appHome);
        // The cast is made only after isRunnable has confirmed the instance is a
        // ManagedApplication.
        if (isRunnable(app, appHome, ignoreStatus)) managedApp = (ManagedApplication) app;

        return managedApp;
    }

    /**
     * Checks to make sure the application object is valid based on several
     * checks.
     *
     * @param app - the application object.
     * @param appHome - the application home directory.
     * @param ignoreStatus - true if the status of the application does not
     *                       need to be checked.
     *
     * @return true if the application object is runnable.
     */
    public static boolean isRunnable(Application app, File appHome, boolean ignoreStatus) {
        boolean runnable = false;

        if (app != null ) {
            // The checks short-circuit in order: managed, then stopped unless ignoreStatus is set,
            // then context root. Only the first failing check logs a message.
            if (isAppManged(app, appHome)
                    && (ignoreStatus || isAppStopped(app, appHome))
                    && isContextRootValid(app.getContextRoot(), appHome)) {

                runnable = true;
            }
        }  else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isRunnable", //$NON-NLS-1$
                    "NOT_VALID_APPLICATION_DIR", appHome); //$NON-NLS-1$
        }

        return runnable;
    }

    /**
     * Checks to make sure the application is managed.
     *
     * @param app - the application to check.
     * @param appHome - the application home directory.
     *
     * @return true if the application is managed.
     */
    public static boolean isAppManged(Application app, File appHome) {
        boolean managed = false;
        if (app instanceof ManagedApplication) {
            managed = true;
        } else {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isAppManaged", //$NON-NLS-1$
                    "NOT_MANAGED_APPLICATION", appHome); //$NON-NLS-1$
        }

        return managed;
    }

    /**
     * Check to make sure the application is stopped.
     *
     * @param app the application to check its status.
     * @param appHome - the application home directory.
     *
     * @return true if the application status is stopped.
     */
    public static boolean isAppStopped(Application app, File appHome) {
        Application.Status status = app.getStatus();

        // Any status other than STOPPED makes the application non-runnable. Only STARTED and
        // UNKNOWN produce a warning.
        if (status == Application.Status.STOPPED) {
            return true;
        }
        if (status == Application.Status.STARTED) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "isAppStarted", //$NON-NLS-1$
                    "APPLICATION_ALREADY_STARTED", appHome); //$NON-NLS-1$
        }
        if (status == Application.Status.UNKNOWN) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "isAppStarted", //$NON-NLS-1$
                    "APPLICATION_CANNOT_START_UNKNOWN_STATE"); //$NON-NLS-1$
        }

        return false;
    }

    /**
     * Ensures that the context root has valid syntax.
     *
     * @param contextRoot -  the context root to check.
     * @param appHome     -  the application home directory.
     *
     * @return true if the context root is valid.
     */
    public static boolean isContextRootValid(String contextRoot, File appHome) {
        boolean valid = false;
        // No context root is taken as the empty one, which stands for "/".
        if (contextRoot == null) contextRoot = "";
        String trimCtxRoot = contextRoot.trim();
        if ( contextRoot != null &&
                trimCtxRoot.length() > 0 && !trimCtxRoot.startsWith("/")) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isContextRootValid", //$NON-NLS-1$
                    "CONTEXTROOT_INVALID", //$NON-NLS-1$
                    new String[] {appHome.getAbsolutePath(), contextRoot});
        } else {
            try {
                // Constructing a URI is used purely as a syntax check, and the object is
                // discarded.
                new URI(contextRoot);
                valid = true;
            } catch (URISyntaxException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "isContextRootValid", //$NON-NLS-1$
                        "CONTEXTROOT_NOT_URI", //$NON-NLS-1$
                        new String[] {appHome.getAbsolutePath(), contextRoot, e.getMessage()});
            }
        }
        return valid;
    }

    /**
     * This method removes old files from previous deployments.
     *
     * @param appHome - The current application home directory
     */
    private void performCleanup(File appHome) {
        resetZsoLogFile(appHome);
        CleanupUtil.cleanup(appHome);
    }


    /**
     * This method deletes the old ZSO exit log file and makes sure the logs
     * directory exists. This file will be used by the ZSO to write out the
     * exit code of the exit signal received.
     *
     * @param apphome  - the application home directory where the zso log is located.
     */
    private void resetZsoLogFile(File apphome) {
        // The exit log lives under the configured appLogDir, not under apphome, so the apphome
        // parameter is not used.
        File zsoLogFile = Start.ZSO_EXIT_LOG_FILE;
        File logsDir = zsoLogFile.getParentFile();

        if (zsoLogFile.isFile()) {
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", //$NON-NLS-1$
                        "old zso log file exists - deleting file"); //$NON-NLS-1$
            }

            boolean success = zsoLogFile.delete();

            if (success == false) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", //$NON-NLS-1$
                            "old zso log file could not be deleted"); //$NON-NLS-1$
                }
            }
        }

        if (logsDir != null && !logsDir.exists()) {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "resetZsoLogFile", "logs directory doesn't " //$NON-NLS-1$ //$NON-NLS-2$
                                                                + "exist -- creating it: " + logsDir); //$NON-NLS-1$
            }

            // mkdir creates only the last directory level. If a parent of appLogDir is missing,
            // creation fails and is logged only at FINE.
            if (!logsDir.mkdir() && logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "resetZsoLogFile", //$NON-NLS-1$
                        "attempt to create logs directory did not succeed"); //$NON-NLS-1$
            }
        }
    }


    /**
     * This method parses the zso log file contents to get the exit code.
     *
     * @param apphome  - the application home directory where the zso log is located.
     *
     * @return the zso exit code.
     */
    private int getZsoExitCode(File apphome) {
        // -1 matches no case in logZsoError, so it is logged as an unknown error.
        int result = -1;

        String zsoLogFileContents = readZsoLogFileContents(apphome);

        String exitcodeMarker = "ExitStatus:";

        // Only the text after the first "ExitStatus:" is parsed. For example, "ExitStatus: 22"
        // gives 22, while any trailing non-digit text makes parsing fail and the result stays -1.
        int index = zsoLogFileContents.indexOf(exitcodeMarker);

        if (index >= 0) {
            String subString = zsoLogFileContents.substring(index + exitcodeMarker.length());
            subString = subString.trim();
            try {
                result = Integer.parseInt(subString);
            } catch (NumberFormatException ex) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getZsoExitCode",
                        "COULD_NOT_PARSE_ZSO_EXIT_LOG",
                        subString, ex);
            }
        }

        return result;
    }


    /**
     * This method reads the contents of the zso exit log file.
     *
     * @param apphome  - the application home directory where the zso log is located.
     */
    private String readZsoLogFileContents(File apphome) {
        File zsoLogFile = Start.ZSO_EXIT_LOG_FILE;
        String zsoLogFileContents = readFile(zsoLogFile);
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "readZsoLogFileContents", //$NON-NLS-1$
                    "zsoExit.log contents: " + zsoLogFileContents); //$NON-NLS-1$
        }
        return zsoLogFileContents;
    }

    /**
     * This method returns the currently set logging level on the logger.
     * If the property is not set, then the parent loggers are checked for a
     * non-NULL value.
     *
     * @param logger the logger to check.
     *
     * @return the first non-NULL logging level value upward along the logger
     * name space; ALL if there are no non-NULL logging values.
     */
    private static Level getLoggingLevel(Logger logger) {
        Level result;
        // A level set directly on this logger wins. Otherwise the search walks up through the
        // parents.
        Level currentLoggersLevel = logger.getLevel();
        if (currentLoggersLevel != null) {
            result = currentLoggersLevel;
        } else {
            Logger parentLogger = logger.getParent();
            if (parentLogger != null) {
                // will not call with null, won't call with this param on the first call
                result = getLoggingLevel(parentLogger);
            } else {
                // only possible for a parentless-logger that is not set
                result = Level.ALL; // pass all messages to handles
            }
        }
        return result;
    }

    /** Logs an error message for the given ZSO error.
     *
     * @param app            - the application being started by the ZSO.
     * @param zsoExitCode    - the exit code of the ZSO process.
     *
     */
    private void logZsoError(Application app, int zsoExitCode) {

        // Each numeric zso exit code maps to one message key. Codes 11, 22 and 23 share the
        // bind-error message, with a port argument of -1, the HTTP port or the HTTPS port
        // respectively.
        switch(zsoExitCode) {
         case ZsoConstants.ZSO_EXIT_CODE_CLOSE_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_CLOSE_ERROR");
            break;
         case ZsoConstants.ZSO_EXIT_CODE_ALLOCATION_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_ALLOCATION_ERROR");
            break;
         case ZsoConstants.ZSO_EXIT_CODE_INVALID_HOME_DIR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_INVALID_HOME_DIR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_APP_HOME_DIR_EXPANSION_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_APP_HOME_DIR_EXPANSION_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_CHDIR_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_CHDIR_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_MKDIR_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_MKDIR_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_OPEN_DIR_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_OPEN_DIR_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_OPEN_FILE_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_OPEN_FILE_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_UNABLE_TO_FIND_JAVA:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_UNABLE_TO_FIND_JAVA");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_LAUNCH_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_LAUNCH_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_SOCKET_CREATION_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_SOCKET_CREATION_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_BIND_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_BIND_ERROR", Integer.valueOf(-1));
            break;
        case ZsoConstants.ZSO_EXIT_CODE_LISTEN_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_LISTEN_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_EXEC_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_EXEC_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_BAD_CHILD:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_BAD_CHILD");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_STATS_RETRIEVAL:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_STATS_RETRIEVAL");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_STRING_MANIPULATION_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_STRING_MANIPULATION_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_FILE_WRITE_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_FILE_WRITE_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_READ_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_READ_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_NETWORKING_STARTUP_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_NETWORKING_STARTUP_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_SOCKET_DUPPING_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_SOCKET_DUPPING_ERROR");
            break;
        case ZsoConstants.ZSO_EXIT_CODE_HTTP_BIND_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_BIND_ERROR", Long.toString(app.getHttpPort()));
            break;
        case ZsoConstants.ZSO_EXIT_CODE_HTTPS_BIND_ERROR:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_BIND_ERROR", Long.toString(app.getHttpsPort()));
            break;
        default:
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logZsoError",
                             "ZSO_EXIT_CODE_UNKNOWN_ERROR");
        }
    }

}
