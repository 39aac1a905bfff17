package zero.network.vendor.genericbnf.exception;

/**
 * The message was already sent in full.
 */
public class MessageSentException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessageSentException(String message) {
        super(message);
    }
}
