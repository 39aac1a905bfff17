package zero.core.context;

/**
 * Helpers for global context URIs.
 */
public class GlobalContextURIs {

    /**
     * Returns uri relative to zoneUri, without a leading slash: ("/request", "/request/headers/in")
     * gives "headers/in" and ("", "/connection") gives "connection".
     */
    public static String getRelativeUri(String zoneUri, String uri) {
        // The test is a plain string prefix, so zoneUri should be exactly the zone part of uri.
        if (!uri.startsWith(zoneUri)) {
            throw new IllegalArgumentException(uri + " is not under " + zoneUri);
        }
        String rel = uri.substring(zoneUri.length());
        // Drops every leading slash, so "/request/" under "/request" gives "" rather than "/".
        while (rel.startsWith("/")) {
            rel = rel.substring(1);
        }
        return rel;
    }
}
