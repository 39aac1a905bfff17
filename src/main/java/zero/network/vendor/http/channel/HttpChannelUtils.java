/*
 * Static helper that encodes StringBuilder text as ISO-8859-1 bytes; characters outside that
 * charset become '?'.
 */
package zero.network.vendor.http.channel;

import java.nio.charset.StandardCharsets;

public final class HttpChannelUtils {
    private HttpChannelUtils() {
    }

    /** The ISO-8859-1 bytes of the text. */
    public static byte[] getBytes(StringBuilder text) {
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
