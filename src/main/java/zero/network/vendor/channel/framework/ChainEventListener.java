package zero.network.vendor.channel.framework;

import zero.network.external.channel.framework.ChainData;

/**
 * Told about the life cycle of the chains it was added to.
 */
public interface ChainEventListener {
    void chainInitialized(ChainData chainData);

    void chainStarted(ChainData chainData);

    void chainStopped(ChainData chainData);

    void chainDestroyed(ChainData chainData);

    void chainUpdated(ChainData chainData);
}
