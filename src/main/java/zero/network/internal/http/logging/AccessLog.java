/*
 * Contract for access loggers: log receives a finished request and its response with version,
 * user, remote address and byte count, and stop ends logging.
 */
package zero.network.internal.http.logging;

import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

/**
 * Writes one line per finished request.
 */
public interface AccessLog {
    byte[] CRLF = { '\r', '\n' };

    enum Format {
        COMMON, COMBINED
    }

    void log(HttpRequestMessage request, HttpResponseMessage response, String requestVersion, String userId,
            String remoteAddr, long numBytes);

    void stop();
}
