/*
 * Channel-level framework failure with a message and an optional cause, declared by
 * ChannelFramework's channel and chain operations.
 */
package zero.network.vendor.channel.framework.exception;

public class ChannelException extends ChannelFrameworkException {
    private static final long serialVersionUID = 1L;

    public ChannelException(String message) {
        super(message);
    }

    public ChannelException(String message, Throwable cause) {
        super(message, cause);
    }
}
