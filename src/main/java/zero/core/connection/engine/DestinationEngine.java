package zero.core.connection.engine;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.config.ConnectionConfig;
import zero.core.connection.config.DestinationConfig;
import zero.core.connection.config.HandlerConfig;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Each DestinationEngine will handle preparing, performing, receiving and
 * handling the response for a single destination. The DestinationEngine is
 * nested so the target or destination can be altered within the layers.
 */
final class DestinationEngine {

    // Init logging for this class
    private final static String CLASS_NAME = DestinationEngine.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");

    // Various references
    private String originalTarget = null;
    private String destinationName = null;
    private DestinationConfig destinationConfiguration = null;
    private HandlerEngine[] handlers = null;
    private int currentHandler;
    private Phase phase = Phase.INIT;
    private ConnectionEngine connectionEngine = null;
    private DestinationEngine nextDestination = null;
    private EndpointEngine endpoint = null;
    private TemporaryBufferOutputStream bodyBufferOutputStream = null;

    /**
     * DestinationEngine constructor
     *
     * @param connectionEngine the parent ConnectionEngine
     */
    protected DestinationEngine(ConnectionEngine connectionEngine) throws ConnectionException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "DestinationEngine", "ENTRY this:{0} connectionEngine:{1}", new Object[]{this, connectionEngine});
        }

        // Save the parent object
        this.connectionEngine = connectionEngine;

        // Retrieve and save the context values
        originalTarget = (String)GlobalContext.zget("/connection/request/target", null);
        // The query is dropped only for the config lookup, so "orders?id=7" looks up "orders".
        // originalTarget keeps the query and is what ROUTE compares against.
        destinationName = getTargetWithoutQuery(originalTarget);
        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "DestinationEngine", "this:{0} originalTarget:{1} destinationName:{2}", new Object[]{this, originalTarget, destinationName});
        }

        // Look for the destination and instantiate all of its handlers
        destinationConfiguration = DestinationConfig.findDestination(destinationName);
        // Without a matching destination, handlers stays null and every phase skips the handler
        // steps.
        if (destinationConfiguration != null) {
            List<HandlerConfig> handlerConfigs = destinationConfiguration.getHandlers();
            handlers = new HandlerEngine[handlerConfigs.size()];
            for (int i = 0; i < handlers.length; i++) {
                handlers[i] = new HandlerEngine(this, handlerConfigs.get(i));
            }
        }

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "DestinationEngine", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * ToString method
     */
    @Override
    public String toString() {
        return super.toString() + "{" + destinationName + "," + phase + "}";
    }

    /**
     * Return the destination name
     *
     * @return destination name
     */
    public String getDestinationName() {
        return destinationName;
    }

    /**
     * Get a reference to the ConnectionEngine
     *
     * @return ConnectionEngine
     */
    protected ConnectionEngine getConnectionEngine() {
        return connectionEngine;
    }

    /**
     * Set the Exception
     *
     * @param e the Exception to throw or set
     */
    protected void setException(Exception e) {
        // Replaces whatever response body is present, so a response built by a handler is lost
        // once an error is recorded.
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setException", "this:{0} e:{1}", new Object[]{this, e});
        }

        // Set the exception in the reponse body
        GlobalContext.zput("/connection/response/body", e);
    }

    /**
     * Is this engine currently in an Exception state
     *
     * @return true indicates exception state
     */
    protected boolean isExceptionState() {
        // Only an Exception body counts; any other body, including null, is treated as a normal
        // response.
        boolean isExceptionState = GlobalContext.zget("/connection/response/body", null) instanceof Exception;
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isExceptionState", "this:{0} isExceptionState:{1}", new Object[]{this, isExceptionState});
        }
        return isExceptionState;
    }

    /**
     * Create buffer output stream listener
     *
     * @param name a name to assist with logging
     * @return Listener
     */
    protected TemporaryBufferOutputStream.Listener createBufferStreamListener(final String name) {
        // The name only appears in log output.
        return new TemporaryBufferOutputStream.Listener() {
            public void notifyClosed(TemporaryBufferOutputStream stream) {
                if (_logger.isLoggable(Level.FINER)) {
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "notifyClosed", "ENTRY DestinationEngine.this:{0} name:{1} stream:{2}", new Object[]{DestinationEngine.this, name, stream});
                }

                // Now we can (re)process the streams DestinationEngine
                runStateMachineUntilPaused();

                if (_logger.isLoggable(Level.FINER)) {
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "notifyClosed", "EXIT DestinationEngine.this:{0} name:{1}", new Object[]{DestinationEngine.this, name});
                }
            }
        };
    }

    /**
     * Run this destination
     */
    protected void runDestination()
            throws ConnectionException, IOException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "runDestination", "this:{0}", new Object[]{this});
        }

        // Run the destination
        runStateMachineUntilPaused();

        // If the state machine paused, the body is not yet an Exception and this returns normally.
        // Otherwise IOException and ConnectionException are rethrown as they are and any other
        // Exception is wrapped, so callers only ever see those two types.
        Object responseBody = GlobalContext.zget("/connection/response/body", null);
        if (responseBody instanceof Exception) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "runDestination", "EXCEPTION this:{0} responseBody:{1}", new Object[]{this, responseBody});
            }
        } else {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "runDestination", "this:{0} responseBody:{1}", new Object[]{this, responseBody});
            }
        }

        // Throw a exception on any errors encountered
        if (responseBody instanceof IOException) {
            throw (IOException)responseBody;
        }
        if (responseBody instanceof ConnectionException) {
            throw (ConnectionException)responseBody;
        }
        if (responseBody instanceof Exception) {
            throw new ConnectionException((Exception)responseBody);
        }
    }

    /**
     * Run the destination state machine
     */
    private void runStateMachineUntilPaused() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "runStateMachineUntilPaused", "ENTRY this:{0}", new Object[]{this});
        }

        // Once phase is COMPLETE, later calls return at once without touching handlers or the
        // endpoint.
        stateMachineLoop:
        while (phase != Phase.COMPLETE) {
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "runStateMachineUntilPaused", "this:{0} stateMachineLoop", new Object[]{this});
            }
            // Cases that continue move on to the next phase; cases that break out of the switch pause the state machine
            switch (phase) {

                // Initial phase to validate and what not
                case INIT:
                    // If there are no handlers or the request body is not to be written through an OutputStream,
                    // then just move on to REQUEST
                    currentHandler = 0;
                    if (handlers != null && handlers.length > 0) {

                        // Setup to stream out the body
                        Object body = GlobalContext.zget("/connection/request/body", null);
                        // The sentinel is compared by identity. Buffering happens here only when
                        // the destination has handlers; otherwise the sentinel stays as the body
                        // and EndpointEngine.connect decides whether to buffer.
                        if (body == ConnectionContextConstants.OUTPUTSTREAM) {

                            // Use TemporaryBufferOutputStream instead of a normal OutputStream to
                            // collect into memory or temporary file the data that needs to flow even though
                            // it may not flow until several down level connections deep.
                            // When this TemporaryBufferOutputStream is closed, then we can
                            // switch the request body to an InputStream version
                            // and run it.
                            bodyBufferOutputStream = new TemporaryBufferOutputStream(createBufferStreamListener("bodyBufferOutputStream"));
                            GlobalContext.zput("/connection/request/outputStream", bodyBufferOutputStream);
                            if (_logger.isLoggable(Level.FINEST)) {
                                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "runStateMachineUntilPaused", "this:{0} bodyBufferOutputStream:{1}", new Object[]{this, bodyBufferOutputStream});
                            }
                            // The listener from createBufferStreamListener resumes this engine at
                            // COLLECTBODY once the stream is closed.
                            phase = Phase.COLLECTBODY;
                            break; // Pause to collect the OutputStream data
                        }
                    }
                    phase = Phase.REQUEST;
                    continue;

                // The COLLECTBODY phase only runs when the request body is to be
                // written through an OutputStream.
                case COLLECTBODY:
                    // When we get here, the Handler has finished pumping in the data,
                    // so switch it to an InputStream, so the rest of the processing
                    // can rerun using the flow.
                    GlobalContext.zput("/connection/request/outputStream", null);
                    // Clearing the outputStream entry and replacing the sentinel body with the
                    // buffered InputStream means EndpointEngine.connect later sees no OUTPUTSTREAM
                    // request and does not buffer a second time.
                    if (bodyBufferOutputStream != null) {
                        GlobalContext.zput("/connection/request/body", bodyBufferOutputStream.getBufferAsInputStream());
                        bodyBufferOutputStream = null;
                    } // Should not get here
                    else {
                        throw new IllegalStateException("Internal error: DestinationEngine " + Phase.COLLECTBODY + " not valid at this time");
                    }
                    phase = Phase.REQUEST;
                    continue;

                case REQUEST:
                    if (handlers != null) {
                        for (; currentHandler < handlers.length; currentHandler++) {
                            if (_logger.isLoggable(Level.FINEST)) {
                                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "runStateMachineUntilPaused", "this:{0} currentHandler:{1} request", new Object[]{this, currentHandler});
                            }
                            handlers[currentHandler].doRequest();

                            // Check to see if a handler flagged an exception or a response is requested
                            // and setup for the response...
                            if (isExceptionState() || GlobalContext.zlist("/connection/response").size() > 0) {
                                // The labelled continue skips the loop increment, so stepping back
                                // one leaves the handler that asked for the response out of the
                                // unwind. With three handlers and handler 1 flagging, only handler
                                // 0 gets doResponse.
                                currentHandler--;
                                phase = Phase.RESPONSE;
                                continue stateMachineLoop;
                            }
                        }
                        // All handlers have run, so point the current handler at the last valid entry
                        currentHandler = handlers.length - 1;
                    }
                    phase = Phase.ROUTE;
                    continue;

                // First check is to route using the rules.
                // If new target is the same, then do single action
                // If new target is different, then recursively process new target
                case ROUTE:
                    endpoint = null;
                    nextDestination = null;

                    String newTarget = (String)GlobalContext.zget("/connection/request/target");
                    if (_logger.isLoggable(Level.FINEST)) {
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "runStateMachineUntilPaused", "this:{0} originalTarget:{1} newTarget:{2}", new Object[]{this, originalTarget, newTarget});
                    }
                    // The comparison is against the full original target, query included, so a
                    // handler that changes only the query string still forwards to a new engine.
                    // The nested constructor reads the new target from the context. A null target
                    // takes the endpoint branch.
                    if (newTarget != null && !newTarget.equals(originalTarget)) {
                        try {
                            nextDestination = new DestinationEngine(connectionEngine);

                            // A different target was requested, FORWARD to the next DestinationEngine
                            phase = Phase.FORWARD;
                        } catch (ConnectionException e) {
                            setException(e);
                            phase = Phase.RESPONSE;
                        }
                    } else {
                        // The target did not change, so attempt to lookup the connection configuration and connect with it
                        try {
                            ConnectionConfig connectionConfig = (destinationConfiguration == null) ? null : destinationConfiguration.getConnectionConfig();
                            // With no destination config the endpoint gets a null ConnectionConfig
                            // and leaves the context as it is. Any target rewrite from the config
                            // happens here, after the comparison above, so it never triggers a
                            // forward.
                            endpoint = new EndpointEngine(this, connectionConfig);

                            // Attempt to connect with this EndpointEngine
                            phase = Phase.CONNECT;
                        } catch (ConnectionException e) {
                            setException(e);
                            phase = Phase.RESPONSE;
                        }
                    }
                    continue;

                // Perform the connect.
                case CONNECT:
                    // connect may only install a buffer stream and defer the transport call until
                    // that stream is closed, so SENT cannot assume anything has been sent yet.
                    endpoint.connect();
                    phase = Phase.SENT;
                    continue;

                case SENT:
                    // Check to see if an exception occured and if so, just move onto RESPONSE.
                    if (isExceptionState()) {
                        phase = Phase.RESPONSE;
                        continue;
                    }
                    // Check to see if the state is RESPONSE_REQUESTED.
                    // If it is, then call EndpointEngine.respond() to get the
                    // response data and run it through the reponse handlers.
                    if (connectionEngine.getState() == ConnectionEngine.State.RESPONSE_REQUESTED) {
                        phase = Phase.RECIEVE;
                        continue;
                    }
                    // SENT pauses unless an exception is recorded or the ConnectionEngine is in
                    // RESPONSE_REQUESTED; a later run checks both again.
                    break;

                case RECIEVE:
                    // Failures in respond are stored as the response body, not thrown, so RESPONSE
                    // still unwinds the handlers.
                    endpoint.respond();
                    phase = Phase.RESPONSE;
                    continue;

                // Recursively process the next destination.
                // Note: nextDestination.runStateMachineUntilPaused() may pause.
                //       If it does, then when it's state is complete, re-enter the next phase
                //       of this state machine namely RESPONSE.
                case FORWARD:
                    // Note: This may pause, so check when we return
                    nextDestination.runStateMachineUntilPaused();
                    // The nested engine's buffer listener resumes only the nested engine. This
                    // engine stays in FORWARD until it is run again; the nested call then returns
                    // at once with COMPLETE, and this one moves on.
                    if (nextDestination.phase == Phase.COMPLETE) {
                        phase = Phase.RESPONSE;
                        continue;
                    }
                    break;

                case RESPONSE:
                    // Handlers unwind in reverse order starting at currentHandler. A value of -1,
                    // left when the first handler flagged a response, runs none of them.
                    if (handlers != null) {
                        for (; currentHandler >= 0; --currentHandler) {
                            if (_logger.isLoggable(Level.FINEST)) {
                                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "runStateMachineUntilPaused", "this:{0} currentHandler:{1} response", new Object[]{this, currentHandler - 1});
                            }
                            handlers[currentHandler].doResponse();
                        }
                        currentHandler = 0;
                    }
                    phase = Phase.COMPLETE;
                    continue;

                default:
                    throw new IllegalStateException("Internal error: DestinationEngine state not implemented: " + this);
            }
            // Reached only by a case that breaks out of the switch. The phase is left unchanged,
            // so the next call resumes at that same phase.
            break;
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "runStateMachineUntilPaused", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * Get the target with any query string removed
     *
     * @param target incoming target from client
     * @return target without the query
     */
    private static String getTargetWithoutQuery(String target) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getTargetWithoutQuery", "ENTRY target:{0}", new Object[]{target});
        }

        if (target != null) {
            // Cuts at the first '?', so "a?b?c" gives "a" and "?x" gives an empty string. A null
            // target is returned as null.
            int qmark = target.indexOf('?');
            if (qmark != -1) {
                // Remove the query string
                return target.substring(0, qmark);
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getTargetWithoutQuery", "EXIT target:{0}", new Object[]{target});
        }
        return target;
    }

    /**
     * State machine Phase
     */
    public enum Phase {

        INIT,
        COLLECTBODY,
        REQUEST,
        ROUTE,
        CONNECT,
        SENT,
        RECIEVE,
        FORWARD,
        RESPONSE,
        COMPLETE,
    }
}
