package zero.cli.tasks;

/**
 * Error raised by a command line task; its message is shown to the user.
 */
public class CliException extends Exception {

    /**
     * Fixed, so serialized instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    public CliException(String message) {
        super(message);
    }

    public CliException(Throwable cause) {
        // The user sees the cause's own message, not its class name; a null cause gives a null
        // message.
        super(cause == null ? null : cause.getMessage(), cause);
    }

    public CliException(String message, Throwable cause) {
        super(message, cause);
    }
}
