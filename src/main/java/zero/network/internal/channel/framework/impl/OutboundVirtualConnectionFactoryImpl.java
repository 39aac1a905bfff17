/*
 * Creates outbound connections for one chain and shares one SSL socket factory among them, built
 * lazily. On the first createConnection for a chain with SSL properties, the non-null properties
 * are copied as strings into an SSLConfig. They are passed, with an outbound direction entry, to
 * the JSSE provider factory, and the result is kept for later calls. createConnection is
 * synchronized, so concurrent first calls build the factory only once.
 */
package zero.network.internal.channel.framework.impl;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import zero.network.internal.ssl.JSSEProviderFactory;
import zero.network.internal.ssl.config.SSLConfig;
import zero.network.vendor.channel.framework.OutboundVirtualConnection;
import zero.network.vendor.channel.framework.VirtualConnectionFactory;
import zero.network.vendor.channel.framework.exception.ChannelException;
import zero.network.vendor.channel.framework.exception.ChannelFrameworkException;

/**
 * Connection factory of an outbound HTTP chain (HTTP over TCP, or HTTP over SSL over TCP). The
 * SSL channel's com.ibm.ssl.* properties give the socket factory, built on first use.
 */
public class OutboundVirtualConnectionFactoryImpl implements VirtualConnectionFactory {

    private final String chainName;
    private final Map<String, ?> sslProperties;
    /**
     * Null until the first connection of an SSL chain, and it stays null for plain chains. A null
     * factory tells the connection to skip SSL.
     */
    private SSLSocketFactory sslSocketFactory;

    /**
     * @param sslProperties the SSL channel's properties, or null for a chain without SSL
     */
    public OutboundVirtualConnectionFactoryImpl(String chainName, Map<String, ?> sslProperties) {
        this.chainName = chainName;
        this.sslProperties = sslProperties;
    }

    public String getName() {
        return chainName;
    }

    public synchronized OutboundVirtualConnection createConnection() throws ChannelFrameworkException {
        if (sslProperties != null && sslSocketFactory == null) {
            SSLConfig config = new SSLConfig();
            // Null values are skipped, and every other value is stored as its toString text.
            for (Map.Entry<String, ?> entry : sslProperties.entrySet()) {
                if (entry.getValue() != null) {
                    config.put(entry.getKey(), entry.getValue().toString());
                }
            }
            Map<String, String> connectionInfo = new HashMap<String, String>();
            connectionInfo.put("com.ibm.ssl.direction", "outbound");
            try {
                sslSocketFactory = JSSEProviderFactory.getInstance().getSSLSocketFactory(connectionInfo, config);
            } catch (Exception e) {
                // A failed build leaves the field null, so the next call tries again.
                throw new ChannelException("SSL configuration of chain " + chainName + " failed: " + e, e);
            }
        }
        return new OutboundVirtualConnectionImpl(sslSocketFactory);
    }

    @Override
    public String toString() {
        return "OutboundVirtualConnectionFactoryImpl(" + chainName + ")";
    }
}
