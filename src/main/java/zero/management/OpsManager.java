/*
 * Exposes static management operations (status, statistics, info, stop, recycle and start) over
 * the applications found beside the running one, and over the running application itself. The
 * inherited Manager helpers locate peers: getAllPeerApplications scans the workspace rooted at the
 * parent of this application's root, and getPeerAppRoot maps a name to a project directory that
 * Application.getApplication turns into an Application. Each per-name method resolves the
 * application, logs SEVERE and throws ManagementException when none exists, then hands off to the
 * overload taking an Application. The Self variants resolve from getSelfAppRoot instead. Results
 * are new HashMaps keyed by application name.
 */
package zero.management;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;

public class OpsManager extends Manager{

  private static final String CLASS_NAME = OpsManager.class.getName();
  /**
   * The upper-case message strings passed to LogHelper below are keys into the resource bundle
   * named here.
   */
  private static final Logger logger = Logger.getLogger(CLASS_NAME,
      "zero.management.rest.resources.messages");

  /**
   * Only applications that are both STARTED and a ManagedApplication contribute; all others are
   * skipped without error. Each value is that application's stats map stored under its name, so
   * two peers reporting the same name leave only the later one.
   */
  public static Map<String, Object> getAllStats() {
    Map<String, Object> jo = new HashMap<>();
    Application apps[] = getAllPeerApplications();
    for (Application app : apps) {
      if (app != null && app.getStatus() == Application.Status.STARTED) {
        if (app instanceof ManagedApplication) {
          jo.put(app.getName(), ((ManagedApplication) app).getStats());
        }
      }
    }
    return jo;

  }

  public static Map<String, Object> getStats(String name) throws ManagementException {
    // appDir is whatever getPeerAppRoot returns, which is null for a name with no project in the
    // workspace. The check below tests the Application lookup, and the exception message carries
    // that directory.
    File appDir = getPeerAppRoot(name);
    Application app = Application.getApplication(appDir);
    if (app == null) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getStats",
          "STATS_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] {name, appDir});
      throw new ManagementException("Application does not exist:" + appDir);
    }
    return getStats(app);
  }

  public static Map<String, Object> getStats(Application app)
      throws ManagementException {
    // Only ManagedApplication exposes getStats, so anything else is logged and rejected with
    // ManagementException rather than answered with an empty map.
    if (!(app instanceof ManagedApplication)) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getStats",
          "STATS_REQUESTED_FOR_NON_MANAGED_APP", new Object[] {app.getName(), app.getAppHome()});
      throw new ManagementException("Application not managed:"
          + app.getAppHome());
    }
    return ((ManagedApplication) app).getStats();
  }

  public static Map<String, Object> getSelfStats()
      throws ManagementException {
    // Looks up the running application by its own root directory and reuses the managed check in
    // getStats(Application).
    return getStats(Application.getApplication(getSelfAppRoot()));
  }

  /**
   * Each application adds two entries: its name maps to the status enum's string form, and its
   * name plus _STATUS_INFO maps to its info. For example, an app named blog yields the keys blog
   * and blog_STATUS_INFO. Unmanaged and stopped applications are included, unlike in getAllStats.
   */
  public static Map<String, Object> getAllStatus() {
    Map<String, Object> jo = new HashMap<>();
    Application apps[] = getAllPeerApplications();
    for (Application app : apps) {
      if (app != null) {
        jo.put(app.getName(), app.getStatus().toString());
        jo.put(app.getName() + "_STATUS_INFO", app.getInfo());
      }
    }
    return jo;
  }

  public static Map<String, Object> getStatus(String name) throws ManagementException {
    File appDir = getPeerAppRoot(name);
    Application app = Application.getApplication(appDir);
    if (app == null) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getStatus",
          "STATUS_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] {name, appDir});
      throw new ManagementException("Application does not exist:" + appDir);
    }
    return getStatus(app);
  }

  /**
   * Same two-entry shape as one pass of getAllStatus. No managed check is made, so any Application
   * is accepted.
   */
  public static Map<String, Object> getStatus(Application app)
      throws ManagementException {
    Map<String, Object> jo = new HashMap<>();
    jo.put(app.getName(), app.getStatus().toString());
    jo.put(app.getName() + "_STATUS_INFO", app.getInfo());
    return jo;
  }

  public static Map<String, Object> getSelfStatus() throws ManagementException {
    return getStatus(Application.getApplication(getSelfAppRoot()));
  }

  /**
   * One entry per application, mapping its name to getInfo(), with no status or type filter.
   */
  public static Map<String, Object> getAllInfo() {
    Map<String, Object> jo = new HashMap<>();
    Application apps[] = getAllPeerApplications();
    for (Application app : apps) {
      if (app != null) {
        jo.put(app.getName(), app.getInfo());
      }
    }
    return jo;
  }

  public static Map<String, Object> getInfo(String name) throws ManagementException {
    File appDir = getPeerAppRoot(name);
    Application app = Application.getApplication(appDir);
    if (app == null) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getInfo",
          "INFO_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] {name, appDir});
      throw new ManagementException("Application does not exist:" + appDir);
    }
    return getInfo(app);
  }

  public static Map<String, Object> getInfo(Application app)
      throws ManagementException {
    Map<String, Object> jo = new HashMap<>();
    jo.put(app.getName(), app.getInfo());
    return jo;
  }

  public static Map<String, Object> getSelfInfo() throws ManagementException {
    return getInfo(Application.getApplication(getSelfAppRoot()));
  }

  public static void stopAll() {
    // Non-managed peers are passed over silently here, whereas stop(Application) throws for them.
    Application apps[] = getAllPeerApplications();
    for (Application app : apps) {
      if (app instanceof ManagedApplication) {
        ((ManagedApplication) app).stop();
      }
    }
  }

  public static void stop(String name) throws ManagementException {
    File appDir = getPeerAppRoot(name);
    Application app = Application.getApplication(appDir);
    if (app == null) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "stop",
          "STOP_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] {name, appDir});
      throw new ManagementException("Application does not exist:" + appDir);
    }
    stop(app);
  }

  /**
   * Ask the application to stop.
   * Note that this may throw an exception if the application
   * exists, but cannot be stopped by zero.core ManagedApplication.
   */
  public static void stop(Application app) throws ManagementException {
    if (!(app instanceof ManagedApplication)) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "stop",
          "STOP_REQUESTED_FOR_NON_MANAGED_APP", new Object[] {app.getName(), app.getAppHome()});
      throw new ManagementException("Application not managed:"
          + app.getAppHome());
    }
    app.stop();

  }

  public static void stopSelf() throws ManagementException {
    stop(Application.getApplication(getSelfAppRoot()));
  }

  public static void recycleAll() {
    // Like stopAll, unmanaged peers are skipped and no exception is raised for them.
    Application apps[] = getAllPeerApplications();
    for (Application app : apps) {
      if (app instanceof ManagedApplication) {
        ((ManagedApplication) app).recycle();
      }
    }
  }

  public static void recycle(String name) throws ManagementException {
    File appDir = getPeerAppRoot(name);
    Application app = Application.getApplication(appDir);
    if (app == null) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "restart",
          "RESTART_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] {name, appDir});
      throw new ManagementException("Application does not exist:" + appDir);
    }
    recycle(app);
  }

  public static void recycle(Application app) throws ManagementException {
    if (!(app instanceof ManagedApplication)) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "restart",
          "RESTART_REQUESTED_FOR_NON_MANAGED_APP", new Object[] {app.getName(), app.getAppHome()});
      throw new ManagementException("Application not managed:"
          + app.getAppHome());
    }
    ((ManagedApplication) app).recycle();
  }

  public static void recycleSelf() throws ManagementException {
    recycle(Application.getApplication(getSelfAppRoot()));
  }

  public static void startAll() {
    // No managed or status filter applies here: start is called on every peer regardless of its
    // type or current status.
    Application apps[] = getAllPeerApplications();
    for (Application app : apps) {
      app.start();
    }
  }

  public static void start(String name) throws ManagementException {
    File appDir = getPeerAppRoot(name);
    Application app = Application.getApplication(appDir);
    if (app == null) {
      LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "start",
          "START_REQUESTED_FOR_NON_EXISTENT_APP", new Object[] {name, appDir});
      throw new ManagementException("Application does not exist:" + appDir);
    }
    // Unlike stop and recycle, there is no ManagedApplication check; once the application is
    // found, start is called on it directly.
    app.start();
  }

}
