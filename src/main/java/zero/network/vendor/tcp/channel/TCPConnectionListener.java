/*
 * Callbacks that count active connections up and down.
 */
package zero.network.vendor.tcp.channel;

public interface TCPConnectionListener {
    void increaseActiveConnections();

    void decreaseActiveConnections();
}
