package zero.network.vendor.channel.framework;

import zero.network.vendor.channel.Channel;

/**
 * Creates the application channel at the end of an inbound chain.
 */
public interface ChannelFactory {
    Channel createChannel(ChannelData data);
}
