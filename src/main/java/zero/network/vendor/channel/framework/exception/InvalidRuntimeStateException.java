/*
 * Subclass of ChainException, so handlers for ChainException or ChannelFrameworkException also
 * catch it; takes a message and an optional cause.
 */
package zero.network.vendor.channel.framework.exception;

public class InvalidRuntimeStateException extends ChainException {
    private static final long serialVersionUID = 1L;

    public InvalidRuntimeStateException(String message) {
        super(message);
    }

    public InvalidRuntimeStateException(String message, Throwable cause) {
        super(message, cause);
    }
}
