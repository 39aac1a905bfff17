package zero.core.connection.handlers.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.handlers.Handler;

/**
 * Handler writing the request and the response lines of its logger source to the Java logger
 * named by getLoggerName(), at INFO.
 */
public abstract class AbstractJavaLoggerHandler implements Handler {

    public abstract String getLoggerName();

    public abstract LoggerSource getLoggerSource();

    @Override
    public void onRequest() {
        // Always INFO, so nothing is written when the logger is set above INFO.
        Logger.getLogger(getLoggerName()).log(Level.INFO, getLoggerSource().getRequestLine());
    }

    @Override
    public void onResponse() {
        Logger.getLogger(getLoggerName()).log(Level.INFO, getLoggerSource().getResponseLine());
    }
}
