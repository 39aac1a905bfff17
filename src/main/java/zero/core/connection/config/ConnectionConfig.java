package zero.core.connection.config;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.logging.LogHelper;

/**
 * Immutable representation of a <code>destinations[xxx]/connection</code> configuration.
 *
 */
public class ConnectionConfig {

    private static final String CLASS_NAME = ConnectionConfig.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage()
            .getName()
            + ".messages"); //$NON-NLS-1$

    private String destinationName;
    private String protocol;
    private Map<String, Object> config;

    private String target;
    private String operation;

    /**
     * Instantiates a <code>ConnectionConfig</code> object from a parsed configuration element.
     */
    @SuppressWarnings({ "unchecked" })
    protected ConnectionConfig(DestinationConfig parent, Map<String, Object> configMap) throws ConnectionException {

        // The destination name is copied only for logging and messages; no reference to the parent
        // is kept.
        destinationName = parent.getName();
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionConfig", //$NON-NLS-1$
                    "destinationName:{0} configMap:{1}", new Object[] { destinationName, //$NON-NLS-1$
                            configMap });

        /*-------------------------------------------------*
         * Extract the protocol.
         *-------------------------------------------------*/
        Object protocolObject = configMap.get(DestinationConfig.PROTOCOL);
        // Any non-null value is kept as a string, so a number such as 80 becomes "80".
        if (protocolObject != null)
            protocol = protocolObject.toString();

        /*-------------------------------------------------*
         * Extract the target (if specified).
         *-------------------------------------------------*/
        Object targetObject = configMap.get(DestinationConfig.TARGET);
        if (targetObject != null)
            target = targetObject.toString();

        /*-------------------------------------------------*
         * Extract the operation (if specified).
         *-------------------------------------------------*/
        Object operationObject = configMap.get(DestinationConfig.OPERATION);
        if (operationObject != null)
            operation = operationObject.toString();

        /*-------------------------------------------------*
         * Extract the config map.
         *-------------------------------------------------*/
        Object protocolConfig = configMap.get(DestinationConfig.CONFIG);
        // An absent config section is allowed. A value of any other type than a map is a
        // configuration error.
        if ((protocolConfig != null) && !(protocolConfig instanceof Map)) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ConnectionConfig", "CWPZC1133", //$NON-NLS-1$ //$NON-NLS-2$
                    new Object[] { destinationName, DestinationConfig.CONFIG });
            throw new ConnectionException(
                    "Invalid protocol configuration for destination: " + destinationName); //$NON-NLS-1$
        }
        // This returns null when no config section is given, which the protocol check below relies
        // on.
        config = DestinationConfig.lockConfigMap((Map<String, Object>) protocolConfig);

        /*-------------------------------------------------*
         * If there is a config map, we also need a protocol name.
         *-------------------------------------------------*/
        if ((config != null) && (protocol == null)) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ConnectionConfig", //$NON-NLS-1$
                    "CWPZC1134", //$NON-NLS-1$
                    new Object[] { destinationName, DestinationConfig.CONFIG,
                            DestinationConfig.PROTOCOL });
            throw new ConnectionException(
                    "Protocol name not specified for destination: " + destinationName); //$NON-NLS-1$
        }

    }

    @Override
    public String toString() {
        return "ConnectionConfig{" + destinationName + ", " + target + ", " + operation + ", " + protocol + ", " + config + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
    }

    /**
     * Returns the target specified in the configuration or <code>null</code> if none was specified.
     *
     * @return the target <code>String</code>
     */
    public String getTarget() {
        return target;
    }

    /**
     * Returns the operation specified in the configuration or <code>null</code> if none was specified.
     *
     * @return the operation name <code>String</code>
     */
    public String getOperation() {
        return operation;
    }

    /**
     * Returns the protocol specified for this connection.
     *
     * @return the protocol <code>String</code>
     */
    public String getProtocol() {
        return protocol;
    }

    /**
     * Returns the protocol specific configuration for this connection.
     *
     * @return an immutable <code>Map<String,Object></code> object
     */
    public Map<String, Object> getConfig() {
        return config;
    }

}
