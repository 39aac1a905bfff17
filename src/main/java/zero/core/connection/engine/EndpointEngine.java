package zero.core.connection.engine;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.config.ConnectionConfig;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.TransportProperties;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Endpoint engine performs the physical connectivity through a Transport.
 */
public final class EndpointEngine
        implements ConnectionZoneDiscardHandler {

    // Init logging for this class
    private final static String CLASS_NAME = EndpointEngine.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");

    // Instance variables
    private DestinationEngine parent = null;
    private Transport transport = null;
    private boolean isDiscarded = false;

    /**
     * EndpointEngine constructor
     *
     * @param parent the owning DestinationEngine
     * @param connectionConfig the connection configuration, may be null
     * @throws ConnectionException
     */
    protected EndpointEngine(DestinationEngine parent, ConnectionConfig connectionConfig)
            throws ConnectionException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "EndpointEngine", "ENTRY this:{0} parent:{1} connectionConfig:{2}", new Object[]{this, parent, connectionConfig});
        }

        // Update the context, so any additional work by the transport only uses the latest values
        this.parent = parent;

        // These context writes happen before the transport is obtained, so it reads the configured
        // target, operation and protocol. A null config leaves the context untouched.
        if (connectionConfig != null) {
            String target = connectionConfig.getTarget();
            if (target != null) {
                GlobalContext.zput("/connection/request/target", target);
            }

            String operation = connectionConfig.getOperation();
            if (operation != null) {
                GlobalContext.zput("/connection/request/operation", operation);
            }

            // Merge the protocol into the config
            String protocol = connectionConfig.getProtocol();
            // The protocol-specific config map is merged only when a protocol is named; without
            // one it is ignored.
            if (protocol != null) {
                String oldProtocolName = GlobalContext.zget("/connection/request/protocol/_name", (String)null);
                // Entries left by a different protocol are deleted first so they do not mix with
                // the new one. When the name is unchanged, the existing entries are kept and the
                // config is merged into them.
                if(oldProtocolName != null && !oldProtocolName.equals(protocol)) {
                    // Delete existing request protocol elements
                    GlobalContext.zdelete("/connection/request/protocol", true);
                }
                // Put the protocol name into the request context
                GlobalContext.zput("/connection/request/protocol/_name", protocol);

                // Get the protocol-specific configuration
                Map<String, Object> protocolConfig = connectionConfig.getConfig();
                if (protocolConfig != null) {
                    // Merge the protocol-specific configuration into the Context
                    CollectionUtilities.mergeIntoContext("/connection/request/protocol", protocolConfig, true);
                }
            }
        }

        // Construct the right Transport
        transport = TransportFactory.getTransport();
        // Registration with the ConnectionEngine comes last, so an exception from TransportFactory
        // leaves no discard handler registered for this endpoint.
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "EndpointEngine", "EXIT this:{0} transport:{1}", new Object[]{this, transport});
        }

        // Let the ConnectionEngine know that we are here
        parent.getConnectionEngine().setEndpointDiscardHandler(this);
    }

    /**
     * Connect this EndpointEngine
     */
    protected void connect() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "ENTRY this:{0}", new Object[]{this});
        }

        // If the request body is to be written through an OutputStream, but the transport
        // does not support that, setup a TemporaryBufferOutputStream to collect
        // the data.
        boolean outputStreamRequested = GlobalContext.zget("/connection/request/body", null) == ConnectionContextConstants.OUTPUTSTREAM;
        boolean temporaryBufferRequired = false;

        if (outputStreamRequested) {
            // If the Transport supports the OutputStream, then nothing special is
            // required, otherwise use a temporaryBufferOutputStream to collect
            // the data in a memory of temporary file buffer
            TransportProperties properties = getTransportProperties(transport);
            // A transport whose connect method has no TransportProperties annotation is treated as
            // unable to take an OutputStream.
            temporaryBufferRequired = (properties == null) ? true : !properties.supportsRequestOutputStream();
        }
        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} outputStreamRequested:{1} temporaryBufferRequired:{2}", new Object[]{this, outputStreamRequested, temporaryBufferRequired});
        }
        // The sentinel body is removed and the transport call waits until the caller closes the
        // stream. The listener then installs the buffered InputStream as the body and clears the
        // outputStream entry before invokeConnect, so the transport never sees the sentinel.
        if (temporaryBufferRequired) {

            // Clear out the body
            GlobalContext.zdelete("/connection/request/body");

            // Create a temporaryBufferOutputStream and call invokeConnect() when it closes.
            Object bufferStream = new TemporaryBufferOutputStream(new TemporaryBufferOutputStream.Listener() {
                public void notifyClosed(TemporaryBufferOutputStream stream) {
                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "notifyClosed", "ENTRY EndpointEngine.this:{0} stream:{1}", new Object[]{EndpointEngine.this, stream});
                    }

                    // Switch the buffer stream to an InputStream for subsequent processing
                    GlobalContext.zput("/connection/request/body", stream.getBufferAsInputStream());
                    GlobalContext.zput("/connection/request/outputStream", null);

                    // And launch the transport
                    invokeConnect();

                    if (_logger.isLoggable(Level.FINER)) {
                        LogHelper.log(_logger, Level.FINER, CLASS_NAME, "notifyClosed", "EXIT EndpointEngine.this:{0}", new Object[]{EndpointEngine.this});
                    }
                }
            });

            // Put the OutputStream in the request area
            GlobalContext.zput("/connection/request/outputStream", bufferStream);
        } else {
            // Call the transport immediately
            invokeConnect();
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * Invoke the connect method on the transport
     */
    private void invokeConnect() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "invokeConnect", "ENTRY this:{0}", new Object[]{this});
        }
        // Only RuntimeExceptions are caught. They become the parent's response body, so
        // DestinationEngine sees exception state at SENT instead of an exception unwinding through
        // it; Errors still propagate.
        try {
            // Perform the connect
            transport.connect();
        } catch (RuntimeException e) {
            logUncaughtException("connect()", e);
            parent.setException(e);
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "invokeConnect", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * Respond method
     */
    protected void respond() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "ENTRY this:{0}", new Object[]{this});
        }

        // Cannot run if we are discarded
        if (isDiscarded) {
            // A discarded endpoint never calls the transport again; the failure reaches the
            // handlers through the response body.
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "respond", "CWPZC1120", "isDiscarded");
            parent.setException(new ConnectionException("Error condition: isDiscarded"));
        } else {
            // Perform the respond
            try {
                transport.respond();
            } catch (RuntimeException e) {
                logUncaughtException("respond()", e);
                parent.setException(e);
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * Discard this ZoneDiscardHandler
     */
    public void discard() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "ENTRY this:{0}", new Object[]{this});
        }
        // Repeated calls do nothing. A failing transport discard is only logged and is not stored
        // as an exception.
        if (!isDiscarded) {
            isDiscarded = true;

            // Just call the transport discard
            try {
                transport.discard();
            } catch (RuntimeException e) {
                logUncaughtException("discard()", e);
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * Log an unexpected exception from the Transport
     *
     * @param method the name of the method
     * @param e the Throwable to log
     */
    private void logUncaughtException(String method, RuntimeException e) {
        LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "logUncaughtException", "CWPZC1116", new Object[]{e, method, transport}, e);
    }

    /**
     * Get the TransportProperties annotation of the transport's connect method
     *
     * @return transportProperties or null if there is no annotation
     */
    public static TransportProperties getTransportProperties(Transport transport) {
        Class transportClass = transport.getClass();
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getTransportProperties", "ENTRY transportClass:{0}", new Object[]{transportClass});
        }

        TransportProperties annotation = null;

        // Look up the connect method of the transport
        String methodName = "connect";
        try {
            // getMethod finds only public methods, inherited ones included, and a null parameter
            // array means no parameters. The annotation is read from the method resolved on the
            // runtime class, and a missing connect method is treated as a fatal internal error.
            Method connectMethod = transportClass.getMethod(methodName, (Class[])null);
            // Retrieve the current annotation
            annotation = connectMethod.getAnnotation(TransportProperties.class);
        } catch (NoSuchMethodException e) {
            String message = "Internal error: Class " + transportClass + " has no method " + methodName;
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getTransportProperties", message, e);
            throw new RuntimeException(message, e);
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getTransportProperties", "EXIT annotation:{0}", new Object[]{annotation});
        }
        return annotation;
    }
}
