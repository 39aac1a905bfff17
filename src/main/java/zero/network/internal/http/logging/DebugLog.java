/*
 * Marker interface with no methods; DisabledLogger implements it alongside AccessLog.
 */
package zero.network.internal.http.logging;

public interface DebugLog {
}
