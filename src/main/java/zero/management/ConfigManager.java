/*
 * Static management operations on peer applications and on the running application itself:
 * listing, installing, deleting, and reading or saving config files. Listing and reading return
 * maps for JSON output, with list entries as keys mapped to null. Name-based methods resolve the
 * app through getPeerAppRoot and Application.getApplication, and throw ManagementException when
 * the app is in the wrong state. Config reads and writes pass through checkConfigFileName first,
 * so only files the application itself lists are touched.
 */
package zero.management;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.process.ExternalProcessException;
import zero.cli.tasks.process.ExternalZeroProcess;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.utils.Utils;

public class ConfigManager extends Manager {
    private static final String CLASS_NAME = ConfigManager.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

    /**
     * Passed to waitForStatusToEqual as the limit for a stopping app to reach STOPPED.
     */
    public static final int ALLOWABLE_WAIT_TIMEOUT = 20000;

    /**
     * Names become keys with null values, so duplicate names collapse into one entry and the
     * HashMap gives no ordering.
     */
    public static Map<String, Object> getAppList() {
        Map<String, Object> jo = new HashMap<String, Object>();

        Application[] apps = getAllPeerApplications();
        for(int i = 0; i < apps.length; i++) {
            jo.put(apps[i].getName(), null);
        }
        return jo;
    }

    public static void install(String name) throws ManagementException {
        File appDir = getPeerAppRoot(name);
        Application app = Application.getApplication(appDir);
        // Installing is refused when an application is already recognised at the peer root.
        if(app != null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "install", "INSTALL_REQUESTED_WHEN_APP_ALREADY_EXISTS", new Object[]{name, appDir});
            throw new ManagementException("Application already exists:" + appDir);
        }

        // The target directory is rebuilt as a sibling of this application's root, named after the
        // app, and handed to the tool through -dir.
        appDir = new File(getSelfAppRoot().getParentFile(), name);
        ExternalZeroProcess toolProcess = null;
        try {
            toolProcess = new ExternalZeroProcess(getSelfAppRoot());
            // provide the application directory
            toolProcess.setCommandArgs(new String [] {
                "install",
                "-dir", appDir.getPath(),
                name
            });
            // Runs the external install tool. Each of the three failure types below is logged with
            // the app name and directory, then wrapped in ManagementException.
            toolProcess.execute();
        }
        catch(ExternalProcessException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "installApplication", "ERROR_RUNNING_INSTALL_CMD",
                    new Object[] {name, appDir, e}, e);
            throw new ManagementException("Error running command", e);
        }
        catch(CliException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "installApplication", "ERROR_RUNNING_INSTALL_CMD",
                    new Object[] {name, appDir, e}, e);
            throw new ManagementException("Error running command", e);
        }
        catch(IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "installApplication", "ERROR_RUNNING_INSTALL_CMD",
                    new Object[] {name, appDir, e}, e);
            throw new ManagementException("Error running command", e);
        }
    }

    public static void delete(String name) throws ManagementException {
        File appDir = getPeerAppRoot(name);
        Application app = Application.getApplication(appDir);
        // Checks run in order: exists, not self, known status, then stoppable if started. Any
        // failure throws before files are touched.
        if(app == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "DELETE_REQUESTED_FOR_NON_EXISTENT_APP", new Object[]{name, appDir});
            throw new ManagementException("Application does not exist:" + appDir);
        }

        // Blocks an application from removing its own directory while running.
        if(getSelfName().equals(name)) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "DELETE_REQUESTED_FOR_SELF_APP", new Object[]{name, appDir});
            throw new ManagementException("Application can not delete itself:" + appDir);
        }

        Application.Status appStatus = app.getStatus();
        // An UNKNOWN status cannot show whether the app is still running, so deletion is refused.
        if(appStatus == Application.Status.UNKNOWN) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "DELETE_REQUESTED_APP_IN_UNKNOWN_STATE", new Object[]{name, appDir});
            throw new ManagementException("Can not delete app in UNKNOWN state: " + appDir);
        }

        if(appStatus == Application.Status.STARTED) {
            // Only a managed application can be stopped from here, so a started unmanaged app
            // blocks deletion.
            if(!(app instanceof ManagedApplication)) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "DELETE_REQUESTED_UNMANAGED_APP_IN_STARTED_STATE", new Object[]{name, appDir});
                throw new ManagementException("Can not delete app unmanaged application in STARTED state: " + appDir);
            }

            // stopApp throws if the app does not reach STOPPED in time, leaving its directory in
            // place.
            stopApp((ManagedApplication)app);
        }

        // Reached only after every check passes and any running managed app has stopped.
        Utils.deleteTree(appDir);
    }

    public static Map<String, Object> getConfigFileList(String appName) throws ManagementException {
        // Resolves the peer app by name and fails if it does not exist, then delegates to the
        // Application overload.
        Application app = Application.getApplication(getPeerAppRoot(appName));
        if(app == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "GET_CONFIG_FILE_LIST_REQUESTED_FOR_NON_EXISTENT_APP", new Object[]{appName});
            throw new ManagementException("Application does not exist:" + appName);
        }
        return getConfigFileList(app);
    }

    public static Map<String, Object> getConfigFileList(Application app) throws ManagementException {
        Map<String, Object> jo = new HashMap<String, Object>();

        // The application's own list defines which files can be read or saved; each name becomes a
        // key mapped to null.
        String[] configFiles = app.getConfigFileList();
        for(int i = 0; i < configFiles.length; i++) {
            jo.put(configFiles[i], null);
        }

        return jo;
    }

    public static Map<String, Object> getSelfConfigFileList() throws ManagementException {
        return getConfigFileList(Application.getApplication(getSelfAppRoot()));
    }

    public static Map<String, Object> getConfigFile(String appName, String configFile) throws ManagementException {
        Application app = Application.getApplication(getPeerAppRoot(appName));
        if(app == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "GET_CONFIG_FILE_REQUESTED_FOR_NON_EXISTENT_APP", new Object[]{appName, configFile});
            throw new ManagementException("Application does not exist:" + appName);
        }
        return getConfigFile(app, configFile);
    }

    public static Map<String, Object> getConfigFile(Application app, String configFile) throws ManagementException {
        Map<String, Object> jo = new HashMap<String, Object>();

        // Validates the name against the app's list before reading, so arbitrary paths are
        // rejected.
        checkConfigFileName(app, configFile);

        String fileContents = null;
        try {
            fileContents = app.getConfigFile(configFile);
        }
        catch(IOException ex) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getConfigFile", "IOERROR_RETRIEVING_CONFIG_FILE", new Object[]{app.getName(), configFile, ex}, ex);
            throw new ManagementException(ex);
        }

        // Returns a single-entry map, file name to contents, e.g. {"a.config": "..."} for one
        // file.
        jo.put(configFile, fileContents);
        return jo;
    }

    public static Map<String, Object> getSelfConfigFile(String configFile) throws ManagementException {
        return getConfigFile(Application.getApplication(getSelfAppRoot()), configFile);
    }

    //
    // For these save operations the app and/or configFile must exist
    //

    public static void saveConfigFile(String appName, String configFile, String contents) throws ManagementException {
        Application app = Application.getApplication(getPeerAppRoot(appName));
        if(app == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "SAVE_CONFIG_FILE_REQUESTED_FOR_NON_EXISTENT_APP", new Object[]{appName, configFile});
            throw new ManagementException("Application does not exist:" + appName);
        }
        saveConfigFile(app, configFile, contents);
    }

    public static void saveConfigFile(Application app, String configFile, String contents) throws ManagementException {
        // Saving requires the file to be listed already, so this path cannot create new config
        // files.
        checkConfigFileName(app, configFile);
        try {
            app.saveConfigFile(configFile, contents);
        }
        catch(IOException ex) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getConfigFile", "IOERROR_SAVING_CONFIG_FILE", new Object[]{app.getAppHome(), configFile, ex}, ex);
            throw new ManagementException(ex);
        }
    }

    public static void saveSelfConfigFile(String configFile, String contents) throws ManagementException {
        saveConfigFile(Application.getApplication(getSelfAppRoot()), configFile, contents);
    }

    private static void checkConfigFileName(Application app, String configFile) throws ManagementException {
        String[] configFiles = app.getConfigFileList();
        // A null name, a null list, or a name not in the list all give the same "does not exist"
        // error.
        if(configFile == null || configFiles == null || !Arrays.asList(configFiles).contains(configFile)) {
            throw new ManagementException("Config file does not exist:" + configFile);
        }
    }

    private static void stopApp(ManagedApplication app) throws ManagementException {
        app.stop();
        // wait up to ALLOWABLE_WAIT_TIMEOUT for the app to reach STOPPED
        boolean success = app.waitForStatusToEqual(Application.Status.STOPPED, ALLOWABLE_WAIT_TIMEOUT);
        if(!success) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "delete", "APP_DID_NOT_STOP_IN_ACCEPTABLE_TIME", new Object[]{app.getName(), app.getAppHome()});
            throw new ManagementException("Application did not stop in acceptable time: " + app.getAppHome());
        }
    }
}
