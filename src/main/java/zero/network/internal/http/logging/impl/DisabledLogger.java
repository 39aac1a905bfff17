/*
 * Provides a no-op logger that serves as both access log and debug log. Callers share the single
 * instance from getRef, and log and stop do nothing.
 */
package zero.network.internal.http.logging.impl;

import zero.network.internal.http.logging.AccessLog;
import zero.network.internal.http.logging.DebugLog;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

/**
 * A log that writes nothing.
 */
public class DisabledLogger implements AccessLog, DebugLog {
    private static final DisabledLogger INSTANCE = new DisabledLogger();

    public static DisabledLogger getRef() {
        return INSTANCE;
    }

    /**
     * Ignores every argument, so no line is built and nothing is written.
     */
    public void log(HttpRequestMessage request, HttpResponseMessage response, String requestVersion, String userId,
            String remoteAddr, long numBytes) {
    }

    public void stop() {
    }
}
