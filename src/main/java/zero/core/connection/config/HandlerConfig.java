package zero.core.connection.config;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.logging.LogHelper;

/**
 * Immutable representation of a <code>handlers[i]</code> configuration.
 *
 */
public class HandlerConfig {

    private static final String CLASS_NAME = HandlerConfig.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage()
            .getName()
            + ".messages"); //$NON-NLS-1$

    private String destinationName;
    private String className;
    private String handlerName;
    private Map<String, Object> config;

    /**
     * Instantiates a <code>HandlerConfig</code> object from a parsed configuration element.
     */
    @SuppressWarnings("unchecked")
    protected HandlerConfig(DestinationConfig parent, Map<String, Object> configMap) throws ConnectionException {

        // Only the name of the parent is kept, for use in logging and messages.
        destinationName = parent.getName();
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HandlerConfig", //$NON-NLS-1$
                    "destinationName:{0} configMap:{1}", new Object[] { destinationName, //$NON-NLS-1$
                            configMap });

        /*-------------------------------------------------*
         * Extract the handler name, and class name (if specified).
         *-------------------------------------------------*/
        Object nameObject = configMap.get(DestinationConfig.NAME);
        // Both the name and the class are optional on their own, but at least one is required
        // below.
        handlerName = (nameObject == null ? null : nameObject.toString());

        Object classObject = configMap.get(DestinationConfig.CLASS);
        className = (classObject == null ? null : classObject.toString());

        /*-------------------------------------------------*
         * We need either a class name or a handler name.
         *-------------------------------------------------*/
        if ((className == null) && (handlerName == null)) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "HandlerConfig", //$NON-NLS-1$
                    "CWPZC1142", //$NON-NLS-1$
                    new Object[] { destinationName, DestinationConfig.NAME,
                            DestinationConfig.CLASS });
            throw new ConnectionException(
                    "Handler name not specified for destination: " + destinationName); //$NON-NLS-1$
        }

        /*-------------------------------------------------*
         * Remove any ".class" suffix on the class name.
         *-------------------------------------------------*/
        if ((className != null) && className.endsWith(".class")) //$NON-NLS-1$
            className = className.substring(0, className.length() - 6);

        /*-------------------------------------------------*
         * Extract the config map.
         *-------------------------------------------------*/
        Object handlerConfig = configMap.get(DestinationConfig.CONFIG);
        // A missing config section gives a null map, and a section of any other type is rejected.
        if ((handlerConfig != null) && !(handlerConfig instanceof Map)) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "HandlerConfig", "CWPZC1136", //$NON-NLS-1$ //$NON-NLS-2$
                    new Object[] { destinationName, DestinationConfig.CONFIG });
            throw new ConnectionException(
                    "Handler configuration invalid for destination: " + destinationName); //$NON-NLS-1$
        }
        config = DestinationConfig.lockConfigMap((Map<String, Object>) handlerConfig);
    }

    @Override
    public String toString() {
        return "HandlerConfig{" + destinationName + ", " + handlerName + ", " + className + ", " + config + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
    }

    /**
     * Returns the name assigned for this handler.
     *
     * @return the name <code>String</code>
     */
    public String getHandlerName() {
        return handlerName;
    }

    /**
     * Returns the name of the <code>Handler</code> implementation class.
     *
     * @return the class name <code>String</code>
     */
    public String getImplementationClassName() {
        return className;
    }

    /**
     * Returns the handler specific configuration.
     *
     * @return an immutable <code>Map<String,Object></code> object
     */
    public Map<String, Object> getConfig() {
        return config;
    }
}
