package zero.core.cookie;

/**
 * Formats cookies for HTTP headers.
 */
public class CookieUtils {

    /**
     * Returns the value of a Set-Cookie header for the cookie, e.g.
     * <code>name=value; Path=/; Domain=.example.com; Max-Age=0; Secure</code>. Attributes that are not
     * set are left out; a negative max age gives a session cookie.
     */
    public static String toString(Cookie cookie) {
        StringBuilder sb = new StringBuilder();
        // Name and value go out as given, with no quoting or encoding. A null value gives "name=".
        sb.append(cookie.getName()).append('=');
        if (cookie.getValue() != null) {
            sb.append(cookie.getValue());
        }
        if (cookie.getPath() != null) {
            sb.append("; Path=").append(cookie.getPath());
        }
        if (cookie.getDomain() != null) {
            sb.append("; Domain=").append(cookie.getDomain());
        }
        // 0 is sent, as Max-Age=0; only a negative value leaves the attribute out.
        if (cookie.getMaxAge() >= 0) {
            sb.append("; Max-Age=").append(cookie.getMaxAge());
        }
        if (cookie.isSecure()) {
            sb.append("; Secure");
        }
        return sb.toString();
    }
}
