package zero.core.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * The virtual directory of an application: the union of its own directory and those of its
 * dependencies. A relative path is looked up in each root of /config/dependencies in order (the
 * application first), so the application overrides what its dependencies ship.
 */
public class VDirectory {

    /**
     * Returns the first existing file (or directory) for relPath in the dependency roots, or null.
     */
    public static File getVFile(String relPath) {
        // Roots come in the order of /config/dependencies, and the first hit wins.
        for (File root : getRoots()) {
            File f = new File(root, relPath);
            // exists(), so a directory matches too.
            if (f.exists()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the first existing file named relPath plus one of the extensions (".groovy" etc.).
     * Roots are searched outermost, so any match in the application beats one in a dependency.
     */
    public static File getVFile(String relPath, List<String> extensions) {
        // No extensions is treated like no match.
        if (extensions == null) {
            return null;
        }
        // Roots are the outer loop: with [".groovy", ".gsp"], the application's "x.gsp" beats a
        // dependency's "x.groovy".
        for (File root : getRoots()) {
            for (String ext : extensions) {
                File f = new File(root, relPath + ext);
                // Only regular files match; a directory named "x.groovy" is skipped.
                if (f.isFile()) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Lists the entries of directory relPath merged over all dependency roots; where a name exists
     * in several roots, the first root's entry is given. Empty when no root has the directory.
     */
    public static List<File> listFiles(String relPath) {
        // Insertion order keeps the earlier roots' entries first in the result.
        Map<String, File> entries = new LinkedHashMap<String, File>();
        for (File root : getRoots()) {
            // Null when the root lacks the directory or it is not one; that root is skipped.
            File[] files = new File(root, relPath).listFiles();
            if (files != null) {
                for (File f : files) {
                    // Names are compared exactly, so entries differing only in case are both kept.
                    if (!entries.containsKey(f.getName())) {
                        entries.put(f.getName(), f);
                    }
                }
            }
        }
        return new ArrayList<File>(entries.values());
    }

    private static List<File> getRoots() {
        List<File> roots = new ArrayList<File>();
        // The list gives dependency names; each name's directory is at
        // /config/dependencies/<name>.
        List<String> dependencies = GlobalContext.zget("/config/dependencies");
        if (dependencies != null) {
            for (String dependency : dependencies) {
                String dir = GlobalContext.zget("/config/dependencies/" + dependency);
                // A name without a directory adds no root.
                if (dir != null) {
                    roots.add(new File(dir));
                }
            }
        }
        // Empty when /config/dependencies is unset, so every lookup then finds nothing.
        return roots;
    }
}
