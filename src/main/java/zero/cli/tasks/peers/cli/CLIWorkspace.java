package zero.cli.tasks.peers.cli;

import java.io.File;
import java.io.IOException;

import zero.cli.tasks.peers.ZeroProject;
import zero.cli.tasks.peers.ZeroWorkspace;

/**
 * The workspace of the command line: the projects are the subdirectories of a folder.
 */
public class CLIWorkspace extends ZeroWorkspace {

    /**
     * @param root the folder holding the projects
     * @param scan unused: projects are listed on each call
     * @param create unused
     */
    public CLIWorkspace(File root, boolean scan, boolean create) {
        super(root);
    }

    /**
     * Returns null when the path cannot be resolved; getProjects then skips the directory.
     */
    @Override
    protected ZeroProject createProject(File dir) {
        CLIProject project = new CLIProject();
        try {
            project.setRootDir(dir);
        } catch (IOException e) {
            return null;
        }
        return project;
    }
}
