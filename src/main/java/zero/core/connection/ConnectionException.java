package zero.core.connection;

/**
 * Signals a failure in the outbound connection framework: bad configuration, a transport that
 * could not be found or created, or an error reported by the remote side.
 */
public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Wraps an exception stored as a response body; the message is the cause's text.
     */
    public ConnectionException(Throwable cause) {
        // A null cause gives a null message; otherwise the message is cause.toString(), class name
        // included.
        super(cause == null ? null : cause.toString(), cause);
    }
}
