/*
 * Holds one HTTP header name as a fixed value, which both getName and toString return.
 */
package zero.network.vendor.http.channel.values;

/**
 * A named HTTP header.
 */
public class HttpHeaderKeys {
    private final String name;

    public HttpHeaderKeys(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
