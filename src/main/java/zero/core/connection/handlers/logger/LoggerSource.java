package zero.core.connection.handlers.logger;

/**
 * Where a logger handler takes the request and response it writes to the log.
 */
public interface LoggerSource {

    /** @return one line describing the request (operation, target, headers) */
    String getRequestLine();

    /** @return one line describing the response (status, headers) */
    String getResponseLine();
}
