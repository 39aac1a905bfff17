package zero.network.internal.http.channel.inbound.impl;

/**
 * Names the HTTP channel in a chain; its properties hold the HTTP settings.
 */
public class HttpInboundChannelFactory {
}
