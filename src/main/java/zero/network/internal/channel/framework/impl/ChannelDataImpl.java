/*
 * Immutable record of one channel added to the framework, read by the chains built from it.
 */
package zero.network.internal.channel.framework.impl;

import java.util.Map;

import zero.network.vendor.channel.framework.ChannelData;

/**
 * A channel added to the framework: its factory class, properties and weight.
 */
class ChannelDataImpl implements ChannelData {
    final String name;
    final Class factory;
    /**
     * A private copy made by addChannel, so later changes to the caller's map do not reach it.
     */
    final Map<String, Object> properties;
    final int weight;

    ChannelDataImpl(String name, Class factory, Map<String, Object> properties, int weight) {
        this.name = name;
        this.factory = factory;
        this.properties = properties;
        this.weight = weight;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getPropertyBag() {
        return properties;
    }

    public int getDiscriminatorWeight() {
        return weight;
    }

    String get(String key) {
        // Values are turned into strings, so an Integer 10 reads as "10"; a missing key gives
        // null.
        Object v = properties.get(key);
        return v == null ? null : v.toString();
    }
}
