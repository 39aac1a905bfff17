package zero.network.internal.tcp.channel.impl;

/**
 * Names the TCP channel in a chain; the framework opens the socket from its properties.
 */
public class TCPChannelFactory {
}
