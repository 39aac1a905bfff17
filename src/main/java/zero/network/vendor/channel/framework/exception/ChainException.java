/*
 * Chain-level framework failure with a message and an optional cause; InvalidRuntimeStateException
 * extends it.
 */
package zero.network.vendor.channel.framework.exception;

public class ChainException extends ChannelFrameworkException {
    private static final long serialVersionUID = 1L;

    public ChainException(String message) {
        super(message);
    }

    public ChainException(String message, Throwable cause) {
        super(message, cause);
    }
}
