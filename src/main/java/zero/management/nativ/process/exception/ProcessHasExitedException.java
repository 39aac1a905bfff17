package zero.management.nativ.process.exception;

/**
 * The process does not exist (any more).
 */
public class ProcessHasExitedException extends ProcessOpException {

    private static final long serialVersionUID = 1L;

    /**
     * Extends ProcessOpException, so catching ProcessOpException also catches this.
     */
    public ProcessHasExitedException(String message) {
        super(message);
    }
}
