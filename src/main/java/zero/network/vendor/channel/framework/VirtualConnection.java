package zero.network.vendor.channel.framework;

import zero.network.vendor.channel.ConnectionLink;

/**
 * One request's passage through a chain; it carries the link of the channel below the
 * application channel.
 */
public class VirtualConnection {
    /**
     * Final: a connection keeps the same device link for its whole life.
     * InboundApplicationLink.close goes through it.
     */
    private final ConnectionLink deviceLink;

    public VirtualConnection(ConnectionLink deviceLink) {
        this.deviceLink = deviceLink;
    }

    public ConnectionLink getDeviceLink() {
        return deviceLink;
    }
}
