/*
 * Holds shared HttpHeaderKeys for common headers and the chunked Transfer-Encoding value, all
 * built once when the class loads. The private constructor keeps it a holder of static constants
 * only.
 */
package zero.network.vendor.http.channel;

import zero.network.vendor.http.channel.values.HttpHeaderKeys;

public final class HttpConstants {
    public static final HttpHeaderKeys HDR_CONTENT_TYPE = new HttpHeaderKeys("Content-Type");
    public static final HttpHeaderKeys HDR_CONTENT_ENCODING = new HttpHeaderKeys("Content-Encoding");
    public static final HttpHeaderKeys HDR_ACCEPT_ENCODING = new HttpHeaderKeys("Accept-Encoding");
    public static final HttpHeaderKeys HDR_CACHE_CONTROL = new HttpHeaderKeys("Cache-Control");
    public static final HttpHeaderKeys HDR_SET_COOKIE = new HttpHeaderKeys("Set-Cookie");
    /** Transfer-Encoding value of a chunked outbound request. */
    public static final String TRANSFER_ENCODING_CHUNKED = "chunked";

    private HttpConstants() {
    }
}
