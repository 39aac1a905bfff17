/*
 * Checked base of the framework's chain, chain-group, channel and factory exceptions, so a caller
 * can catch them all in one handler.
 */
package zero.network.vendor.channel.framework.exception;

public class ChannelFrameworkException extends Exception {
    private static final long serialVersionUID = 1L;

    public ChannelFrameworkException(String message) {
        super(message);
    }

    public ChannelFrameworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
