package zero.network.vendor.channel.framework;

import java.io.IOException;

/**
 * A connection through an outbound chain: connect opens it to an address (for HTTP an
 * HttpAddress), the channel accessor is the top channel's interface (for HTTP an
 * HttpOutboundServiceContext).
 */
public interface OutboundVirtualConnection {

    /**
     * Takes Object so that one interface serves the address type of any chain.
     */
    void connect(Object address) throws IOException;

    Object getChannelAccessor();

    void close();
}
