package zero.network.internal.http.logging;

/**
 * Registered with the framework to replace the HTTP channel's own access log.
 */
public interface HTTPLoggingService {
    AccessLog getAccessLog();

    DebugLog getDebugLog();

    /**
     * Has the AccessLog type, so the same log and stop calls apply.
     */
    AccessLog getFRCALog();
}
