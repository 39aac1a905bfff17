package zero.network.vendor.channel.framework;

import java.util.Map;

/**
 * The configuration a channel is created with.
 */
public interface ChannelData {
    String getName();

    Map<String, Object> getPropertyBag();

    int getDiscriminatorWeight();
}
