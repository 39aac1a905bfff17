/*
 * Checked exception declared by HttpInboundServiceContext.getRawRequestBodyBuffer; it carries only
 * a message.
 */
package zero.network.vendor.http.channel.exception;

public class IllegalHttpBodyException extends Exception {
    private static final long serialVersionUID = 1L;

    public IllegalHttpBodyException(String message) {
        super(message);
    }
}
