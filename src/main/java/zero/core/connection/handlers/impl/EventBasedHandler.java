package zero.core.connection.handlers.impl;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.handlers.Handler;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

/**
 * Event based handler implementation.
 * 
 */
public class EventBasedHandler implements Handler {

    private static final String CLASS_NAME = EventBasedHandler.class.getName();

    // Java Logging initialized BUT not dynamically reloadable
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages"); //$NON-NLS-1$

    /**
     * Appended to handlerName to form the event fired by onRequest.
     */
    private static String REQUEST_EVENT_SUFFIX = "Request";

    /**
     * Appended to handlerName to form the event fired by onResponse.
     */
    private static String RESPONSE_EVENT_SUFFIX = "Response";

    /**
     * The name of the handler, forming the beginning portion of the event name
     */
    private String handlerName;

    /**
     * Map that can be used to hold state between the request and response events.
     */
    private Map<String, Object> handlerState;
    
    /**
     * Constructor with handler name.
     */
    public EventBasedHandler(String handlerName) {
        // The level check avoids building the argument array when FINER tracing is off.
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "EventBasedHandler", //$NON-NLS-1$
                              "this:{0} handlerName:{1}", new Object[] {this, handlerName}); //$NON-NLS-1$
        }
        this.handlerName = handlerName;
    }

    @Override
    public void onRequest() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onRequest", //$NON-NLS-1$
                              "this:{0} handlerName:{1}", new Object[] {this, handlerName}); //$NON-NLS-1$
        }

        // Initialize local state map and fire Request event
        handlerState = fireHandlerEvent(handlerName, REQUEST_EVENT_SUFFIX, new HashMap<String, Object>());
    }

    @Override
    public void onResponse() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onResponse", //$NON-NLS-1$
                              "this:{0} handlerName:{1}", new Object[] {this, handlerName}); //$NON-NLS-1$
        }

        // Fire Response event with local state map passed from Request event
        try {
            // If onRequest was never called, handlerState is null here and the Response event gets
            // a null map.
            fireHandlerEvent(handlerName, RESPONSE_EVENT_SUFFIX, handlerState);
        }
        finally {    // ensure local state map is cleared no matter what happens
            // Cleared even when the fire throws, so a second onResponse without a new onRequest
            // sees null.
            handlerState = null;
        }
    }

    /**--------------------------------------------------------------------------------------
     * Method which fires the Request or Response event of the specified eventNameSuffix.
     * 
     * Exceptions are logged and the exception is put into the response body.
     * The state map passed in will be returned in the failure case.
     * 
     * @param handlerName                 The prefix of the event name
     * @param eventNameSuffix             The portion of the event name to append to the
     *                                    handler name to form the actual event to fire
     * @param handlerState                State map given to the event
     * @return                            State map resulting from the event, or the state
     *                                    map passed in if the event could not be fired
     */
    private static Map<String, Object> fireHandlerEvent(String handlerName,
                                                        String eventNameSuffix,
                                                        Map<String, Object> handlerState) {

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "fireHandlerEvent", "ENTRY handlerName:{0} eventNameSuffix:{1} handlerState:{2}", new Object[] {handlerName, eventNameSuffix, handlerState}); //$NON-NLS-1$
        }

        // Event names are the handler name plus the suffix, so a handler named
        // "SimpleDestinationLogger" fires "SimpleDestinationLoggerRequest" and
        // "SimpleDestinationLoggerResponse".
        String eventName = handlerName + eventNameSuffix;

        Map<String, Object> result;
        try {
            // The returned map replaces the caller's state, so whatever the Request event returns
            // is what the Response event receives.
            result = EventEngine.fire(eventName, handlerState, OneDispatcher.INSTANCE);
        } catch (FileNotFoundException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "fireHandlerEvent", "CWPZC1125", new Object[] { eventName, e }, e);
            // Only these two exceptions are caught; any other failure from the fire propagates to
            // the caller and the exit trace is not logged.
            result = handlerState; // event not found, result is input state map unchanged
            // The exception becomes the response body, so a missing event overwrites any body
            // already placed there.
            GlobalContext.zput("/connection/response/body", e);
        } catch (NoSuchMethodException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "fireHandlerEvent", "CWPZC1125", new Object[] { eventName, e }, e);
            result = handlerState; // event not found, result is input state map unchanged
            GlobalContext.zput("/connection/response/body", e);
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "fireHandlerEvent", "EXIT handlerName:{0} eventNameSuffix:{1} result:{2}", new Object[] {handlerName, eventNameSuffix, result}); //$NON-NLS-1$
        }

        return result;
    }
    
}
