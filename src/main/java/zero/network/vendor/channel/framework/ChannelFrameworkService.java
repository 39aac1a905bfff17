package zero.network.vendor.channel.framework;

/**
 * A service registered with the framework; destroyed with it.
 */
public interface ChannelFrameworkService {
    void destroy();
}
