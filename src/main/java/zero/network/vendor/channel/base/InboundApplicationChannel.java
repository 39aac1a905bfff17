package zero.network.vendor.channel.base;

import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.framework.ChannelData;

/**
 * Base of the channel that ends an inbound chain and hands requests to the application.
 */
public abstract class InboundApplicationChannel implements Channel {
    /**
     * Stored exactly as the constructor gets it, for subclasses to read.
     */
    protected ChannelData config;

    public InboundApplicationChannel(ChannelData config) {
        this.config = config;
    }
}
