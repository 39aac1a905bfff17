package zero.network.vendor.http.channel.outbound;

import java.net.InetSocketAddress;

/**
 * Where an outbound HTTP connection goes: the socket address (the proxy's when going through a
 * forward proxy), the Host header value and the connect timeout.
 */
public interface HttpAddress {

    String getHostname();

    boolean isForwardProxy();

    /** @return the connect timeout in milliseconds (0 for none) */
    int getConnectTimeout();

    /** @return the local address to bind, or null */
    InetSocketAddress getLocalAddress();

    /**
     * With a forward proxy this is the proxy's address. getHostHeaderValue still names the target.
     */
    InetSocketAddress getRemoteAddress();

    String getHostHeaderValue();
}
