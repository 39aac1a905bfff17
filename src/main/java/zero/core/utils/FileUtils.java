package zero.core.utils;

import java.io.File;

import zero.core.context.GlobalContext;

/**
 * File helpers.
 */
public class FileUtils {

    /**
     * Deletes a directory with everything under it (or a single file).
     *
     * @return true if the directory no longer exists
     */
    public static boolean deleteDir(File dir) {
        // listFiles gives null for a plain file or on an I/O error; then only dir itself is
        // deleted.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // A symbolic link is removed itself; what it points to is left alone.
                if (child.isDirectory() && !java.nio.file.Files.isSymbolicLink(child.toPath())) {
                    deleteDir(child);
                } else {
                    // A failed delete here is not reported directly; it makes the delete of the
                    // parent fail in turn.
                    child.delete();
                }
            }
        }
        // A directory that is already gone counts as deleted.
        return dir.delete() || !dir.exists();
    }

    /**
     * Returns the extension of the last segment of a file name or path, with its leading dot
     * (".html" for "index.html"), as /config/fileserver/defaultExtensions spells them; null when
     * the name has none.
     */
    public static String getFileExtension(String name) {
        if (name == null) {
            return null;
        }
        // Both separators are checked so Unix and Windows paths work; a dot before the last
        // separator belongs to a directory, so "a.b/c" gives null.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        // A trailing dot ("name.") gives null; a leading one counts, so ".bashrc" gives ".bashrc".
        if (dot <= slash || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot);
    }

    /**
     * True for an absolute path; a path starting with a separator also counts, as it does not
     * depend on the working directory of the process.
     */
    public static boolean isAbsolute(File file) {
        String path = file.getPath();
        // On Windows "\\dir" is not absolute for File.isAbsolute, but it is counted here.
        return file.isAbsolute() || path.startsWith("/") || path.startsWith("\\");
    }

    /**
     * The path of a key or trust store: as is when absolute, else against the app directory.
     */
    public static String getStorePath(String path) {
        // Example: "keys/ks.jks" becomes "<config root>/keys/ks.jks"; null stays null.
        return path == null || isAbsolute(new File(path)) ? path : new File((String) GlobalContext.zget("/config/root"), path).toString();
    }
}
