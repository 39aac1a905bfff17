/*
 * Sends messages to java.util.logging with an explicit source class and method. Each overload
 * first checks whether the level is loggable, so nothing is built when it is not.
 */
package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Logs through a java.util.logging Logger. The message is a key of the logger's bundle or plain
 * text, with {n} placeholders for the parameters.
 */
public final class LogHelper {

    private LogHelper() {
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg) {
        if (logger.isLoggable(level)) {
            logger.logp(level, className, methodName, msg);
        }
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg, Object param) {
        if (logger.isLoggable(level)) {
            logger.logp(level, className, methodName, msg, param);
        }
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg, Object[] params) {
        if (logger.isLoggable(level)) {
            logger.logp(level, className, methodName, msg, params);
        }
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg, Throwable t) {
        if (logger.isLoggable(level)) {
            logger.logp(level, className, methodName, msg, t);
        }
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg, Object param,
            Throwable t) {
        // The single parameter is wrapped in an array and passed to the overload below.
        log(logger, level, className, methodName, msg, new Object[] { param }, t);
    }

    public static void log(Logger logger, Level level, String className, String methodName, String msg, Object[] params,
            Throwable t) {
        if (logger.isLoggable(level)) {
            // The record is built by hand because Logger.logp has no overload that takes both
            // parameters and a throwable.
            LogRecord record = new LogRecord(level, msg);
            record.setSourceClassName(className);
            record.setSourceMethodName(methodName);
            record.setParameters(params);
            record.setThrown(t);
            record.setLoggerName(logger.getName());
            // The logger's bundle is copied onto the record so that a formatter can resolve msg as
            // a key and fill in the {n} placeholders.
            record.setResourceBundle(logger.getResourceBundle());
            record.setResourceBundleName(logger.getResourceBundleName());
            // logger.log still applies the logger's filter and passes the record to its handlers.
            logger.log(record);
        }
    }
}
