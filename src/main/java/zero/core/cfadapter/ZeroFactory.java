package zero.core.cfadapter;

import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.framework.ChannelData;
import zero.network.vendor.channel.framework.ChannelFactory;

/**
 * Creates the Zero channel at the end of the inbound HTTP chains.
 */
public class ZeroFactory implements ChannelFactory {

    /**
     * Every call builds a new ZeroChannel from the given data.
     */
    public Channel createChannel(ChannelData data) {
        return new ZeroChannel(data);
    }
}
