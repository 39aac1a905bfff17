/*
 * Maps the JVM's os.name and os.arch properties to short lower-case names; a missing property is
 * reported as an IOException.
 */
package zero.cli.tasks.utils;

import java.io.IOException;

/**
 * Names of the platform as used in the native package layout (lib/&lt;arch&gt;/&lt;os&gt;).
 */
public class ToolsUtils {

    /** "linux", "windows", "macosx", ... */
    public static String getOsName() throws IOException {
        String os = System.getProperty("os.name");
        if (os == null) {
            throw new IOException("os.name is not set");
        }
        // Lower-cased first, so "Windows 10" gives "windows" and "Mac OS X" gives "macosx".
        os = os.toLowerCase();
        if (os.startsWith("windows")) {
            return "windows";
        }
        if (os.startsWith("mac")) {
            return "macosx";
        }
        // Other names only lose their spaces, e.g. "Linux" gives "linux".
        return os.replace(" ", "");
    }

    /** "amd64", "x86", "aarch64", ... */
    public static String getOsArch() throws IOException {
        String arch = System.getProperty("os.arch");
        if (arch == null) {
            throw new IOException("os.arch is not set");
        }
        arch = arch.toLowerCase();
        // Two spellings of the 64-bit Intel architecture give the same name.
        if (arch.equals("x86_64")) {
            return "amd64";
        }
        // "i386" through "i686" all give "x86".
        if (arch.matches("i[3-6]86")) {
            return "x86";
        }
        return arch;
    }
}
