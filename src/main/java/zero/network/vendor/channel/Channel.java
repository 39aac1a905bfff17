/*
 * Contract for a managed channel that supplies a connection link for each virtual connection.
 */
package zero.network.vendor.channel;

import zero.network.vendor.channel.framework.VirtualConnection;

public interface Channel {
    ConnectionLink getConnectionLink(VirtualConnection vc);

    void init();

    void start();

    void stop(long millis);

    void destroy();
}
