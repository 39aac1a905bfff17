package zero.cli.tasks.peers;

import java.io.File;

/**
 * A project (application directory) of a workspace.
 */
public class ZeroProject {

    /**
     * Null until a subclass sets it.
     */
    protected File rootDir;

    public File getRootDir() {
        return rootDir;
    }
}
