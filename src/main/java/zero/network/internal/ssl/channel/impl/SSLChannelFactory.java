package zero.network.internal.ssl.channel.impl;

/**
 * Names the SSL channel in a chain; the framework builds the SSL context from its properties.
 */
public class SSLChannelFactory {
}
