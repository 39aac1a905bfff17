package zero.network.vendor.channel.framework;

import zero.network.vendor.channel.framework.exception.ChannelFrameworkException;

/**
 * Creates the connections of one outbound chain.
 */
public interface VirtualConnectionFactory {

    /** @return a new, not yet connected, outbound connection */
    OutboundVirtualConnection createConnection() throws ChannelFrameworkException;

    /** @return the name of the chain the connections go through */
    String getName();
}
