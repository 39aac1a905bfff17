package zero.core.fileserver;

/**
 * File name helpers of the file server.
 */
public class FileUtils {

    /** The extension with its dot (".html"), or null when the name has none. */
    public static String getFileExtension(String name) {
        if (name == null) {
            return null;
        }
        // The dot must come after the last separator and not first in the name. "a/.bashrc" and
        // "dir.v1/file" give null; "a.b.html" gives ".html".
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        return dot > slash + 1 ? name.substring(dot) : null;
    }
}
