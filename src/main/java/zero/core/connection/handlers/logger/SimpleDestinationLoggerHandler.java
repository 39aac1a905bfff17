package zero.core.connection.handlers.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.handlers.Handler;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**-----------------------------------------------------------------------------------
 * Simple Destination Logger Handler Implementation
 * 
 * Destination logger handler whose logger source is the global context.
 *
 */
public class SimpleDestinationLoggerHandler extends AbstractDestinationLoggerHandler {

    private static final String CLASS_NAME = SimpleDestinationLoggerHandler.class.getName();
    
    // Java Logging initialized BUT not dynamically reloadable
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages"); //$NON-NLS-1$

    /**
     * Each handler instance gets its own source; the event methods create a new handler per
     * request.
     */
    LoggerSource loggerSource = new GlobalContextLoggerSource();

    @Override
    public String getLoggerName() {
        // The class name doubles as the logger name.
        return CLASS_NAME;
    }

    @Override
    public LoggerSource getLoggerSource() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getLoggerSource", "this:{0} loggerSource:{1}", new Object[] { this, loggerSource }); //$NON-NLS-1$
        }
        return loggerSource;
    }
    
    /**-------------------------------------------------------------------------
     * EventHandler Class
     * 
     * This class is declared inside the handler implementation class to
     * facilitate event name generation for the Event-based variant of 
     * connection processing.
     */
    public static class EventHandler {

        // ----- event-based variant of the handler calls -----
        public void onSimpleDestinationLoggerRequest() {
            Handler handler = new SimpleDestinationLoggerHandler();
            // The handler is stored under a key fixed by the class name, so the Response event
            // finds the same instance; a second request before the response replaces it.
            GlobalContext.zput("/event/" + CLASS_NAME, handler);
            handler.onRequest();
        }

        public void onSimpleDestinationLoggerResponse() {
            // Throws NullPointerException in onResponse if no Request event stored a handler under
            // this key.
            Handler handler = (Handler)GlobalContext.zget("/event/" + CLASS_NAME);
            handler.onResponse();
        }

    }
    
}
