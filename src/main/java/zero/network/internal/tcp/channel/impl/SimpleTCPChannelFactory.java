package zero.network.internal.tcp.channel.impl;

/**
 * Same as TCPChannelFactory; chosen with -DNRR.
 */
public class SimpleTCPChannelFactory extends TCPChannelFactory {
}
