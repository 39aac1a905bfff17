package zero.network.internal.http.channel.outbound.impl;

/**
 * Names the HTTP channel of an outbound chain; its connections are HttpOutboundServiceContextImpl.
 */
public class HttpOutboundChannelFactory {
}
