package zero.core.connection.handlers.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.handlers.Handler;
import zero.core.context.GlobalContext;

/**
 * Handler writing the request and the response lines of its logger source to a logger chosen by
 * the destination's handler configuration: "loggerName" (default getLoggerName()) and "level"
 * (default INFO).
 */
public abstract class AbstractDestinationLoggerHandler implements Handler {

    public abstract String getLoggerName();

    public abstract LoggerSource getLoggerSource();

    @Override
    public void onRequest() {
        log(getLoggerSource().getRequestLine());
    }

    @Override
    public void onResponse() {
        log(getLoggerSource().getResponseLine());
    }

    private void log(String line) {
        // Read on every log call, so the current destination's configuration always applies.
        Object name = GlobalContext.zget("/connection/configuration#loggerName", null);
        Object level = GlobalContext.zget("/connection/configuration#level", null);
        Logger logger = Logger.getLogger(name == null ? getLoggerName() : name.toString());
        // The level is upper-cased before parsing, so "fine" works. Level.parse also takes numbers
        // such as "800", and an unknown name throws IllegalArgumentException.
        logger.log(level == null ? Level.INFO : Level.parse(level.toString().toUpperCase()), line);
    }
}
