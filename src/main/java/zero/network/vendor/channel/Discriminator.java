package zero.network.vendor.channel;

/**
 * Marks the object that decides whether a channel takes a connection.
 */
public interface Discriminator {
}
