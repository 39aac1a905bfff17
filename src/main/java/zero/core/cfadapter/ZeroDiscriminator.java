package zero.core.cfadapter;

import zero.network.vendor.channel.Discriminator;

/**
 * The Zero channel takes every connection handed to it.
 */
public class ZeroDiscriminator implements Discriminator {

    /**
     * Stores the channel and weight as given; neither is checked here.
     */
    private final ZeroChannel channel;
    private final int weight;

    public ZeroDiscriminator(ZeroChannel channel, int weight) {
        this.channel = channel;
        this.weight = weight;
    }
}
