package zero.cli.tasks.peers.cli;

import java.io.File;
import java.io.IOException;

import zero.cli.tasks.peers.ZeroProject;

/**
 * A project on the file system; its module name is its directory name.
 */
public class CLIProject extends ZeroProject {

    public void setRootDir(File dir) throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException("Not a directory: " + dir);
        }
        // Canonical, so getModule gives the real directory name: a project opened as "." gets its
        // folder's name, not ".".
        rootDir = dir.getCanonicalFile();
    }

    public String getModule() {
        return rootDir == null ? null : rootDir.getName();
    }
}
