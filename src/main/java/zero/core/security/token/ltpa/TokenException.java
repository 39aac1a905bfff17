package zero.core.security.token.ltpa;

/**
 * Raised when a token cannot be made or does not validate.
 */
public class TokenException extends Exception {

    private static final long serialVersionUID = 1L;

    public TokenException(String message) {
        super(message);
    }

    /**
     * The cause carries the underlying crypto or I/O failure.
     */
    public TokenException(String message, Throwable cause) {
        super(message, cause);
    }
}
