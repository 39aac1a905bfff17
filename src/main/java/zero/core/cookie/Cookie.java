/*
 * Holds the fields of an HTTP cookie; the name is fixed at construction, while value, path,
 * domain, max age and secure can be changed afterwards. clone gives a field-by-field copy, which
 * is complete since every field is a string, an int or a boolean.
 */
package zero.core.cookie;

/**
 * An HTTP cookie, as read from a request or sent with a response (see CookieUtils.toString).
 */
public class Cookie implements Cloneable {

    private final String name;
    private String value;
    private String path;
    private String domain;
    /** Seconds; negative means a session cookie (no Max-Age sent), 0 deletes it. */
    private int maxAge = -1;
    private boolean secure;

    public Cookie(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur because Cookie implements Cloneable; InternalError marks that case as
            // impossible.
            throw new InternalError(e);
        }
    }
}
