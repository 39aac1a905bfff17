/*
 * Per-connection link that exposes an accessor and receives ready and close notifications.
 */
package zero.network.vendor.channel;

import zero.network.vendor.channel.framework.VirtualConnection;

public interface ConnectionLink {
    Object getChannelAccessor();

    void ready(VirtualConnection vc);

    void close(VirtualConnection vc, Exception e);
}
