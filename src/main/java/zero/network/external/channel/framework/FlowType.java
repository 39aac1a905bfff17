/*
 * Direction of a chain; addChain keeps inbound chains and passes outbound ones on.
 */
package zero.network.external.channel.framework;

public enum FlowType {
    INBOUND, OUTBOUND
}
