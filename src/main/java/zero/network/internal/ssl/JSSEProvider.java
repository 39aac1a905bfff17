/*
 * Contract for building a TLS context or socket factory from an SSLConfig property set, with a
 * connection-info map passed on every call.
 */
package zero.network.internal.ssl;

import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import zero.network.internal.ssl.config.SSLConfig;

/**
 * Builds SSL contexts and socket factories from an SSLConfig.
 */
public interface JSSEProvider {

    SSLContext getSSLContext(Map<String, String> connectionInfo, SSLConfig config) throws Exception;

    SSLSocketFactory getSSLSocketFactory(Map<String, String> connectionInfo, SSLConfig config) throws Exception;
}
