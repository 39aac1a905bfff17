/*
 * A checked exception for failed management operations, built from a message, a cause, or both,
 * with nothing added beyond Exception.
 */
package zero.management;

/**
 * A management operation on an application failed.
 */
public class ManagementException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManagementException(String message) {
        super(message);
    }

    public ManagementException(String message, Throwable cause) {
        super(message, cause);
    }

    public ManagementException(Throwable cause) {
        super(cause);
    }
}
