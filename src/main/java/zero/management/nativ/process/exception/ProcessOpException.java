/*
 * Checked exception for a failed process operation, with an optional cause.
 */
package zero.management.nativ.process.exception;

/**
 * An operation on a process failed.
 */
public class ProcessOpException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProcessOpException(String message) {
        super(message);
    }

    public ProcessOpException(String message, Throwable cause) {
        super(message, cause);
    }
}
