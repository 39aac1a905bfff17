/*
 * Framework failure for a group of chains, with a message and an optional cause; declared by
 * ChannelFramework.destroy.
 */
package zero.network.vendor.channel.framework.exception;

public class ChainGroupException extends ChannelFrameworkException {
    private static final long serialVersionUID = 1L;

    public ChainGroupException(String message) {
        super(message);
    }

    public ChainGroupException(String message, Throwable cause) {
        super(message, cause);
    }
}
