package zero.core.utils;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * Builds absolute and browser-relative URIs from the current request and the configured context
 * root.
 */
public class URIUtils {
    /**
     *
     * @param path The relative or absolute form of the path
     * @return The absolute form of path to be used for external clients
     */
    public static String getAbsoluteUri(String path) {
        return getAbsoluteUri(path, true);
    }

    /**
     *
     * @param path path The relative or absolute form of the path (already encoded if needed)
     * @param params query parameters as Strings (these will be encoded)
     * @return The absolute form of path to be used for external clients
     */
    public static String getAbsoluteUri(String path, Map<String,String> params) {
        String absPath = getAbsoluteUri(path, false);
        String queryString = constructQuery(params);

        URI u = null;
        try {
            // The multi-argument URI constructor quotes illegal characters, and the percent sign
            // always; so only the path goes through it and the URL-encoded query is appended as is.
            u = new URI(null, null, absPath, null, null);
        } catch (URISyntaxException e) {
            //Should never occur
            throw new RuntimeException(e);
        }
        // normalize removes "." and ".." segments, e.g. "/a/./b/../c" becomes "/a/c".
        u = u.normalize();
        return u.toASCIIString() + "?" + queryString;
    }

    /**
     *
     * @param path path The relative or absolute form of the path (already encoded if needed)
     * @param params query parameters as Strings (these will be encoded)
     * @param fragment this is a fragment identifier not encoded (and should not already be encoded!)
     * @return The absolute form of path to be used for external clients
     */
    public static String getAbsoluteUri(String path, Map<String,String> params, String fragment) {
        String absPath = getAbsoluteUri(path, false);
        String queryString = constructQuery(params);

        URI u = null;
        String fragmentPart = "";
        try {
            u = new URI(null, null, absPath, null, null);
            if (fragment != null)
                fragmentPart = new URI(null, null, fragment).toASCIIString();
        } catch (URISyntaxException e) {
            //Should never occur
            throw new RuntimeException(e);
        }
        u = u.normalize();
        return u.toASCIIString() + "?" + queryString + fragmentPart;
    }

    /**
     * Get the absolute form of the URI to be used by external clients
     *
     * @param path the relative form of the path
     * @param process Check to see if the processed path needs to be returned or raw path
     * @return The absolute form of path to be used for external clients
     */
    public static String getAbsoluteUri(String path, boolean process) {
        // A configured external prefix replaces scheme, host and port, such as when the server is
        // reached through a proxy.
        String prefix = (String) GlobalContext.zget("/config/externalUriPrefix", null);

        if (prefix == null) {
            prefix = GlobalContext.zget("/request/scheme") + "://" + GlobalContext.zget("/request/serverName")
            + ":" + GlobalContext.zget("/request/serverPort");
        }
        // The context root stays encoded when process is true, since the path is re-encoded below;
        // passing the decoded root in that case would be encoded a second time.
        prefix = prefix + getContextRoot(!process);

        String newPath = null;

        if (path.startsWith("/")) {
            newPath = path;
        } else {
            String requestPath = (String) GlobalContext.zget("/request/path");

            //Special handling of request/path for root request
            if (requestPath.equals("")) {
                requestPath = "/";
            }

            if (requestPath.lastIndexOf('/') >= 0) {
                // Drops the last segment, e.g. "/a/b" plus "c.html" gives "/a/c.html".
                requestPath = requestPath.substring(0, requestPath.lastIndexOf('/'));
            }
            newPath = requestPath + "/" + path;
        }

        // We would check for process here in order to avoid normalization on
        // URI strings that has already been normalized.
        if (process) {
            // Encoding here turns an unencoded path into ASCII; callers with already encoded paths
            // pass false to avoid double encoding.
            URI u = null;
            try {
                u = new URI(null, null, newPath, null);
            } catch (URISyntaxException e) {
                //Should never occur
                throw new RuntimeException(e);
            }
            u = u.normalize();
            newPath = u.toASCIIString();
        }
        return prefix + newPath;
    }

    /**
     * Get the absolute form of the URI for the currently requested resource
     *
     * @param includeQueryString Whether to include the query string or not
     * @return The absolute form of the currently requested URI
     */
    public static String getRequestedUri(boolean includeQueryString) {
        String prefix = GlobalContext.zget("/request/scheme") + "://" + GlobalContext.zget("/request/serverName")
            + ":" + GlobalContext.zget("/request/serverPort");
        if (includeQueryString) {
            // /request/uri is assumed to already contain the context root and query string.
            return prefix + GlobalContext.zget("/request/uri");
        } else {
            String contextRoot = getContextRoot(true);
            return prefix + contextRoot + GlobalContext.zget("/request/path");
        }
    }

    /**
     * Get the absolute form of the URI for the currently requested resource minus the query string
     *
     * @return The absolute form of the currently requested URI minus the query string
     */
    public static String getRequestedUri() {
        return getRequestedUri(false);
    }

    /**
     *
     * @param path The relative or absolute form of the path
     * @return The relative form of path to be used for internal processing
     */
    public static String getRelativeUri(String path) {
        return getRelativeUri(path, true);
    }

    /**
     *
     * @param path path The relative or absolute form of the path (already encoded if needed)
     * @param queryParams query parameters as Strings (these will be encoded)
     * @return The relative form of path to be used for internal processing
     */
    public static String getRelativeUri(String path, Map<String,String> queryParams) {
        String relativePath = getRelativeUri(path, false);
        String queryString = constructQuery(queryParams);
        URI u = null;
        try {
            u = new URI(null, null, relativePath, null, null);
        } catch (URISyntaxException e) {
            //Should never occur
            throw new RuntimeException(e);
        }
        //do not normalize here
        return u.toASCIIString() + "?" + queryString;
    }

    /**
     *
     * @param path path The relative or absolute form of the path (already encoded if needed)
     * @param queryParams query parameters as Strings (these will be encoded)
     * @param fragment this is a fragment identifier not encoded (and should not already be encoded!)
     * @return The relative form of path to be used for internal processing
     */
    public static String getRelativeUri(String path, Map<String,String> queryParams, String fragment) {
        String relativePath = getRelativeUri(path, false);
        String queryString = constructQuery(queryParams);
        URI u = null;
        String fragmentPart = "";
        try {
            u = new URI(null, null, relativePath, null, null);
            if (fragment != null)
                fragmentPart = new URI(null, null, fragment).toASCIIString();
        } catch (URISyntaxException e) {
            //Should never occur
            throw new RuntimeException(e);
        }
        //do not normalize here
        return u.toASCIIString() + "?" + queryString + fragmentPart;
    }

    /**
     * @param collection The name of a resource collection, optionally followed by "/" and a member id
     * @return The relative form of /resources/&lt;collection&gt; for browser-based interactions
     */
    public static String getRelativeCollectionUri(String collection) {
        return getRelativeUri("/resources/" + collection);
    }

    /**
     * Get the relative form of the URI to be used for browser-based interactions
     *
     * @param path Either the relative or absolute form of the path
     * @param encode Indicates whether the resulting path requires encoding
     * @return The relative form of path to be used for browser-based interactions
     */
    public static String getRelativeUri(String path, boolean encode) {

        if (path == null) {
            return null;
        }

        // Absolute http and https URLs pass through untouched; other schemes are treated as paths.
        if (path.startsWith("http://") || path.startsWith("https://"))
            return path;

        String resultURI = null;

        if (path.startsWith("/")) {

            String requestPath = (String) GlobalContext.zget("/request/path", null);
            boolean emptyPath = false;
            // With no request path the context root stands in, and is appended again below since
            // the "../" chain climbs above it.
            if (requestPath == null || requestPath.length() == 0) {
                requestPath = getContextRoot(true);
                emptyPath = true;
            }
            // One "../" per directory level below the root, e.g. "/a/b/c" has 3 slashes and gives
            // "../../".
            int generation = getSlashCount(requestPath)-1;

            StringBuilder sb = getAncestorUri(generation);

            int len = sb.length();

            // Removes the trailing "/" so the absolute path's own leading slash joins on.
            if (len > 0)
                sb.setLength(len - 1);

            if (emptyPath) {
                sb.append(getContextRoot(true));
            }

            sb.append(path);

            if (generation == 0) {
                // At depth zero the builder holds just the leading "/", which is dropped to make
                // the path relative.
                resultURI = sb.substring(1);
            } else {
                resultURI = sb.toString();
            }

        } else {

            String requestPathInfo = (String) GlobalContext.zget("/event/pathInfo", null);
            if (requestPathInfo == null) {
                resultURI = path;
            } else {
                // Each slash in pathInfo adds one level to climb, so "/x/y" prefixes "../../".
                int generation = getSlashCount(requestPathInfo);
                resultURI = getAncestorUri(generation) + path;
            }
        }

        if (encode) {
            URI u = null;
            try {
                u = new URI(null, null, resultURI, null, null);
            } catch (URISyntaxException e) {
                //Should never occur
                throw new RuntimeException(e);
            }
            resultURI = u.toASCIIString();
        }

        return resultURI;
    }

    /**
     *
     * @param params Map of Strings to be used as values in a query string.
     * @return The constructed query String
     */
    private static String constructQuery(Map<String, String> params) {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        // Entries join in map iteration order; an empty map gives an empty string, which still
        // yields a trailing "?" in the builders.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            try {
                if (first) {
                    first = false;
                } else {
                    sb.append("&");
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                sb.append("=");
                sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                //Should never occur, but just in case
                throw new RuntimeException(e);
            }
        }

        return sb.toString();
    }

    private static int getSlashCount(String uri) {
        int cnt = 0;

        // idx++ moves past each found slash so indexOf cannot find the same one again.
        for (int idx = 0; (idx = uri.indexOf('/', idx)) != -1; idx++) {
            cnt++;
        }

        return cnt;
    }

    private static StringBuilder getAncestorUri(int generation) {
        StringBuilder buf = new StringBuilder(64);

        for (int i = 0; i < generation; i++) {
            buf.append("../");
        }

        return buf;
    }

    private static String getContextRoot(boolean decoded) {
        String contextRoot = (String) GlobalContext.zget("/config/contextRoot");
        if (decoded) {
            try {
                contextRoot = URLDecoder.decode(contextRoot, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
        }
        // A root of "/" becomes empty so joining it with a path that begins with "/" does not
        // produce "//".
        if (contextRoot.equals("/"))
            contextRoot = "";
        return contextRoot;
    }
}
