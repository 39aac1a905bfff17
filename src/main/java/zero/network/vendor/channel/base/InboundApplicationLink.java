package zero.network.vendor.channel.base;

import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.framework.VirtualConnection;

/**
 * Base of the application link of one request. close hands the connection back to the channel
 * below, which finishes a response the application left open.
 */
public abstract class InboundApplicationLink implements ConnectionLink {
    protected VirtualConnection vc;

    /**
     * Must run before getDeviceLink, which reads the stored connection. close uses the connection
     * passed to it instead.
     */
    public void init(VirtualConnection vc) {
        this.vc = vc;
    }

    public ConnectionLink getDeviceLink() {
        return vc.getDeviceLink();
    }

    /**
     * The link itself is the accessor that the channel above works with.
     */
    public Object getChannelAccessor() {
        return this;
    }

    public void close(VirtualConnection vc, Exception e) {
        vc.getDeviceLink().close(vc, e);
    }
}
