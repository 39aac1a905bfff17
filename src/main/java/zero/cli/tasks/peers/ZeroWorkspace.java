package zero.cli.tasks.peers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A directory whose subdirectories are projects. The subdirectories are listed anew on each call,
 * so added and deleted projects are seen.
 */
public abstract class ZeroWorkspace {

    /**
     * Shared by all workspaces; ConcurrentHashMap rejects null keys and values, so putWorkspace
     * with either throws.
     */
    private static final Map<String, ZeroWorkspace> workspaces = new ConcurrentHashMap<String, ZeroWorkspace>();

    protected final File root;

    protected ZeroWorkspace(File root) {
        this.root = root;
    }

    public static ZeroWorkspace getWorkspace(String key) {
        return workspaces.get(key);
    }

    public static void putWorkspace(String key, ZeroWorkspace workspace) {
        workspaces.put(key, workspace);
    }

    /** Makes the project for a project directory. */
    protected abstract ZeroProject createProject(File dir);

    /** The project of that name, or null if there is no such directory. */
    public ZeroProject getProject(String name) {
        // Names with separators, "." or ".." are refused, so the result is always a direct child
        // of root.
        if (name == null || name.length() == 0 || name.contains("/") || name.contains(File.separator)
                || name.equals(".") || name.equals("..")) {
            return null;
        }
        File dir = new File(root, name);
        return dir.isDirectory() ? createProject(dir) : null;
    }

    public List<ZeroProject> getProjects() {
        List<ZeroProject> result = new ArrayList<ZeroProject>();
        // Null when root is not a readable directory, which yields an empty list.
        File[] dirs = root.listFiles();
        if (dirs != null) {
            // Sorted by path, so the order is the same on each call.
            Arrays.sort(dirs);
            for (File dir : dirs) {
                // Hidden directories are skipped; projects that createProject refuses (null) are
                // dropped.
                ZeroProject project = dir.isDirectory() && !dir.isHidden() ? createProject(dir) : null;
                if (project != null) {
                    result.add(project);
                }
            }
        }
        return result;
    }
}
