/*
 * Chooses a content type from a file extension by trying, in order, the config, a fixed table and
 * the JDK's guess.
 */
package zero.core.fileserver;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * Content types of static files by extension: /config/fileserver/mimeTypes/<.ext> first, then a
 * small table, then the JDK's guess, else application/octet-stream.
 */
public class MimeUtils {

    /**
     * Filled once in the static block and only read afterwards; its keys are lowercase and include
     * the dot.
     */
    private static final Map<String, String> TYPES = new HashMap<String, String>();
    static {
        String[][] t = { { ".html", "text/html" }, { ".htm", "text/html" }, { ".css", "text/css" },
                { ".js", "application/javascript" }, { ".json", "application/json" }, { ".txt", "text/plain" },
                { ".xml", "application/xml" }, { ".svg", "image/svg+xml" }, { ".png", "image/png" },
                { ".gif", "image/gif" }, { ".jpg", "image/jpeg" }, { ".jpeg", "image/jpeg" },
                { ".ico", "image/x-icon" }, { ".pdf", "application/pdf" }, { ".woff", "font/woff" },
                { ".woff2", "font/woff2" }, { ".zip", "application/zip" } };
        for (String[] e : t) {
            TYPES.put(e[0], e[1]);
        }
    }

    public static String getContentTypeForFileExtension(String extension) {
        if (extension == null) {
            return "application/octet-stream";
        }
        // The English locale keeps lowercasing the same whatever the default locale is, so ".PNG"
        // finds ".png".
        String ext = extension.toLowerCase(Locale.ENGLISH);
        // The config key keeps the dot, as in /config/fileserver/mimeTypes/.md, and a value there
        // overrides the table.
        String type = (String) GlobalContext.zget("/config/fileserver/mimeTypes/" + ext, null);
        if (type == null) {
            type = TYPES.get(ext);
        }
        if (type == null) {
            // guessContentTypeFromName needs a file name, so a placeholder name is built, for
            // example "f.mp3" from ".mp3".
            type = URLConnection.guessContentTypeFromName("f" + ext);
        }
        return type == null ? "application/octet-stream" : type;
    }
}
