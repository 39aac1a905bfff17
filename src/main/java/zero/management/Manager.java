package zero.management;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;
import zero.cli.tasks.peers.cli.CLIProject;
import zero.cli.tasks.peers.cli.CLIWorkspace;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;

/**
 * Static helpers that locate this application and its peers. Peers are the projects in the
 * workspace whose root is the parent directory of this application's root.
 */
public class Manager {
  private static final String CLASS_NAME = Manager.class.getName();
  private static final Logger logger = Logger.getLogger(CLASS_NAME,
      "zero.management.rest.resources.messages");

  /**
   * Prefers "/config/name". When that is absent, it reads the module of a CLI project rooted at
   * the self root. It returns null if that project cannot be set up, and the failure is logged
   * only at FINE.
   */
  protected static String getSelfName() {
    String result = (String) GlobalContext.zget("/config/name");
    if(result == null){
      //No name in global context, so create the app, and get name
      CLIProject project = new CLIProject();
      try{
        project.setRootDir(getSelfAppRoot());
        result = project.getModule();
      }catch(Exception ex){
        if(logger.isLoggable(Level.FINE)){
          LogHelper.log(logger, Level.FINE, CLASS_NAME, "getSelfName",
            "Could not create cli project for location {0}", getSelfAppRoot().getAbsolutePath(), ex);
        }
        //We couldn't create a CLI project at the expected root directory, so can't create the cliProject.
        //Can only fail and return null.
      }
    }
    return result;
  }

  /**
   * Get the application location for the currently running application
   *
   * @return self app root directory
   */
  protected static File getSelfAppRoot() {
    File result = null;
    String selfRoot = (String) GlobalContext.zget("/config/root");
    //If we didn't have a root, then we will pick the current working directory
    if (selfRoot == null) {
      result = new File(".");
    } else {
      result = new File(selfRoot);
    }
    try {
      // The canonical form makes "." and symlinked roots resolve to one real directory. If that
      // resolution fails, the absolute path is used instead.
      result = result.getCanonicalFile();
    } catch (IOException e) {
      //Couldn't resolve a canonical path, just return an absolute path
      result = result.getAbsoluteFile();
    }
    return result;
  }

  /**
   * Returns null when the workspace holds no project with that name.
   */
  protected static File getPeerAppRoot(String appName) {
    ZeroWorkspace workspace = getZeroWorkspace(getSelfAppRoot().getParentFile());
    ZeroProject app = workspace.getProject(appName);
    if (app != null) {
      return app.getRootDir();
    }
    return null;
  }

  /**
   * Projects for which Application.getApplication returns null are left out. The array never holds
   * nulls, may be shorter than the project list, and is empty when nothing resolves.
   */
  public static Application[] getAllPeerApplications() {
    ZeroWorkspace workspace = getZeroWorkspace(getSelfAppRoot().getParentFile());
    List<ZeroProject> projects = workspace.getProjects();
    List<Application> applications = new ArrayList<>(projects.size());
    for (int i = 0; i < projects.size(); i++) {
      Application app = Application.getApplication(projects.get(i).getRootDir());
      if (app != null) {
        applications.add(app);
      }
    }
    return applications.toArray(new Application[0]);
  }

  /**
   * Synchronized so that two threads asking for the same root cannot both create and register a
   * workspace. The key is the canonical path, so different spellings of one directory share a
   * single workspace.
   */
  protected static synchronized ZeroWorkspace getZeroWorkspace(File root) {
    String key = getPath(root);
    ZeroWorkspace workspace = ZeroWorkspace.getWorkspace(key);
    if (workspace == null) {
      workspace = new CLIWorkspace(root, true, false);
      ZeroWorkspace.putWorkspace(key, workspace);
    }
    return workspace;
  }

  /**
   * Falls back to the absolute path when canonicalization fails, so this always returns a usable
   * key.
   */
  private static String getPath(File f) {
    String path = f.getAbsolutePath();
    try {
      path = f.getCanonicalPath();
    } catch (IOException ex) {
    }
    return path;
  }

}
