/*
 * Exposes only the name of a chain.
 */
package zero.network.external.channel.framework;

public interface ChainData {
    String getName();
}
