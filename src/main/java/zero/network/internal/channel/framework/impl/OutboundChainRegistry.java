/*
 * Keeps the outbound channel and chain definitions of each channel framework, together with the
 * connection factories built from them. A static weak map gives one registry per framework.
 * addChannel and addChain come first, because a chain may only name channels already added.
 * getOutboundVCFactory builds a chain's factory on the first request for it and returns that same
 * factory afterwards. The registry's own methods are synchronized on it.
 */
package zero.network.internal.channel.framework.impl;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import zero.network.external.channel.framework.ChainData;
import zero.network.internal.ssl.channel.impl.SSLChannelFactory;
import zero.network.vendor.channel.framework.ChannelFramework;
import zero.network.vendor.channel.framework.VirtualConnectionFactory;
import zero.network.vendor.channel.framework.exception.ChainException;
import zero.network.vendor.channel.framework.exception.ChannelException;

/**
 * The outbound channels and chains of a channel framework (HTTP client chains: HTTP over TCP, or
 * HTTP over SSL over TCP). Kept apart from the inbound chains the framework starts and stops.
 */
public class OutboundChainRegistry {

    /**
     * Weak keys: an entry goes away once its framework is no longer strongly reachable. get is
     * static synchronized because a WeakHashMap is not thread-safe.
     */
    private static final Map<ChannelFramework, OutboundChainRegistry> REGISTRIES = new WeakHashMap<ChannelFramework, OutboundChainRegistry>();

    /**
     * Maps a channel name to {factory class, properties}, keeping insertion order.
     */
    private final Map<String, Object[]> channels = new LinkedHashMap<String, Object[]>();
    /**
     * Maps a chain name to its channel names. The array is cloned on add, so later changes to the
     * caller's array do not reach it.
     */
    private final Map<String, String[]> chains = new LinkedHashMap<String, String[]>();
    /**
     * Holds the factories built so far, one per chain name.
     */
    private final Map<String, VirtualConnectionFactory> factories = new LinkedHashMap<String, VirtualConnectionFactory>();

    /** @return the outbound registry of the framework */
    public static synchronized OutboundChainRegistry get(ChannelFramework framework) {
        OutboundChainRegistry registry = REGISTRIES.get(framework);
        if (registry == null) {
            registry = new OutboundChainRegistry();
            REGISTRIES.put(framework, registry);
        }
        return registry;
    }

    public synchronized void addChannel(String name, Class<?> factory, Map<String, ?> properties) throws ChannelException {
        if (channels.containsKey(name)) {
            throw new ChannelException("Channel already exists: " + name);
        }
        channels.put(name, new Object[] { factory, properties });
    }

    /**
     * Duplicate chain names and unknown channels are refused before anything is stored.
     */
    public synchronized void addChain(String name, String[] channelNames) throws ChannelException, ChainException {
        if (chains.containsKey(name)) {
            throw new ChainException("Chain already exists: " + name);
        }
        for (String channel : channelNames) {
            if (!channels.containsKey(channel)) {
                throw new ChannelException("Unknown channel " + channel + " in chain " + name);
            }
        }
        chains.put(name, channelNames.clone());
    }

    /** @return the chain, or null if there is none of that name */
    public synchronized ChainData getChain(final String name) {
        if (!chains.containsKey(name)) {
            return null;
        }
        // toString looks up the chain's channel list each time it is called.
        return new ChainData() {
            public String getName() {
                return name;
            }

            @Override
            public String toString() {
                return name + Arrays.toString(chains.get(name));
            }
        };
    }

    /**
     * Finds the chain's SSL channel, if there is one, by its factory class. With two SSL channels
     * the last one's properties are used; with none, the factory makes plain connections.
     */
    public synchronized VirtualConnectionFactory getOutboundVCFactory(String chainName) throws ChainException {
        VirtualConnectionFactory factory = factories.get(chainName);
        if (factory == null) {
            String[] chain = chains.get(chainName);
            if (chain == null) {
                throw new ChainException("Unknown outbound chain: " + chainName);
            }
            Map<String, ?> sslProperties = null;
            for (String channel : chain) {
                Object[] data = channels.get(channel);
                if (data[0] == SSLChannelFactory.class) {
                    sslProperties = (Map<String, ?>) data[1];
                }
            }
            factory = new OutboundVirtualConnectionFactoryImpl(chainName, sslProperties);
            factories.put(chainName, factory);
        }
        return factory;
    }
}
