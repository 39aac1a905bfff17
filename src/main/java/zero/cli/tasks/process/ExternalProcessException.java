package zero.cli.tasks.process;

/**
 * An external command could not be run or ended with a non-zero exit code.
 */
public class ExternalProcessException extends Exception {

    /**
     * Fixed, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public ExternalProcessException(String message) {
        super(message);
    }

    public ExternalProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
