package zero.core.security.userservice;

/**
 * Raised when a user registry cannot be read or changed.
 */
public class UserServiceException extends Exception {

    /**
     * Fixed serial version; changing it stops instances serialized earlier from being read back.
     */
    private static final long serialVersionUID = 1L;

    public UserServiceException() {
        super();
    }

    public UserServiceException(String message) {
        super(message);
    }

    public UserServiceException(Throwable cause) {
        super(cause);
    }
}
