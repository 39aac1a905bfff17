package zero.network.vendor.channel.framework;

import java.util.Map;

import zero.network.external.channel.framework.FlowType;
import zero.network.vendor.channel.framework.exception.ChainException;
import zero.network.vendor.channel.framework.exception.ChainGroupException;
import zero.network.vendor.channel.framework.exception.ChannelException;
import zero.network.vendor.channel.framework.exception.ChannelFactoryException;

/**
 * Registry of channels and chains. An inbound chain lists its channels from the socket end to the
 * application channel; starting it opens the listening port.
 */
public interface ChannelFramework {

    void setDefaultThreadPool(int minThreads, int maxThreads, Runnable threadDisposer);

    void updateAllChannelFactoryProperties(Class factory, Map<String, Object> properties) throws ChannelFactoryException;

    void addChannel(String name, Class factory, Map<String, ?> properties, int weight) throws ChannelException;

    void addChain(String name, FlowType flow, String[] channels) throws ChannelException, ChainException;

    void registerService(Class serviceKey, Object service);

    void startChain(String name) throws ChannelException, ChainException;

    void addChainEventListener(ChainEventListener listener, String chainName);

    void stopChain(String name, long millis) throws ChannelException, ChainException;

    void destroyChain(String name) throws ChannelException, ChainException;

    void destroy() throws ChannelException, ChainException, ChainGroupException;

    // --- outbound (HTTP client) chains, kept by OutboundChainRegistry; addChain passes OUTBOUND chains to it ---

    default void addChannel(String name, Class factory, Map<String, ?> properties) throws ChannelException {
        // Only the three-argument form goes to the outbound registry for this framework. Inbound
        // channels are added with a weight.
        zero.network.internal.channel.framework.impl.OutboundChainRegistry.get(this).addChannel(name, factory, properties);
    }

    /** @return the outbound chain of that name, or null */
    default zero.network.external.channel.framework.ChainData getChain(String name) {
        return zero.network.internal.channel.framework.impl.OutboundChainRegistry.get(this).getChain(name);
    }

    default VirtualConnectionFactory getOutboundVCFactory(String chainName) throws ChainException {
        // Returns a factory. Connections are made only by its createConnection, and each one is
        // unconnected until connect.
        return zero.network.internal.channel.framework.impl.OutboundChainRegistry.get(this).getOutboundVCFactory(chainName);
    }
}
