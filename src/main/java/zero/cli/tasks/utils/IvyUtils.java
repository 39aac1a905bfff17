package zero.cli.tasks.utils;

/**
 * Revision matching in the dependency descriptor's syntax: a pattern ending in "+" matches any
 * revision starting with the text before it; "latest.*" matches any revision; else an exact match.
 */
public class IvyUtils {

    public static boolean isRevisionMatch(String revision, String pattern) {
        if (revision == null || pattern == null) {
            return false;
        }
        // Any "latest." pattern matches, e.g. "latest.integration" accepts every revision.
        if (pattern.startsWith("latest.")) {
            return true;
        }
        if (pattern.endsWith("+")) {
            // "1.0+" matches "1.0.3" and also "1.01"; a bare "+" matches any revision.
            return revision.startsWith(pattern.substring(0, pattern.length() - 1));
        }
        return revision.equals(pattern);
    }
}
