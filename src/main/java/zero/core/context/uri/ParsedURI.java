/*
 * Splits a global context URI once, in the constructor, into zone, zone-relative path and the
 * optional value path after '#'. The original string is kept for getUri and toString.
 */
package zero.core.context.uri;

/**
 * A global context URI of the form /zone[/path][#valuePath]. The path is relative to the zone,
 * without a leading slash; it is "" for the zone itself.
 */
public class ParsedURI {

    private final String uri;
    private final String zone;
    private final String path;
    private final String valuePath;

    public ParsedURI(String uri) {
        if (uri == null || !uri.startsWith("/")) {
            throw new IllegalArgumentException("Invalid global context URI: " + uri);
        }
        this.uri = uri;
        String location = uri;
        // Only the first '#' splits, so a further '#' stays in the value path; a URI ending in '#'
        // gives value path "".
        int hash = uri.indexOf('#');
        if (hash >= 0) {
            valuePath = uri.substring(hash + 1);
            location = uri.substring(0, hash);
        } else {
            valuePath = null;
        }
        // Trailing slashes are trimmed, but a lone "/" stays and yields zone "" and path "". The
        // search starts at index 1 to skip the leading slash, so "/app" gives zone "app" and path
        // "".
        while (location.length() > 1 && location.endsWith("/")) {
            location = location.substring(0, location.length() - 1);
        }
        int slash = location.indexOf('/', 1);
        if (slash < 0) {
            zone = location.substring(1);
            path = "";
        } else {
            zone = location.substring(1, slash);
            path = location.substring(slash + 1);
        }
    }

    public String getUri() {
        return uri;
    }

    public String getZone() {
        return zone;
    }

    public String getPath() {
        return path;
    }

    public String getValuePath() {
        return valuePath;
    }

    @Override
    public String toString() {
        return uri;
    }
}
