package zero.core.connection.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Immutable representation of a <code>destinations</code> configuration.
 *
 */
public class DestinationConfig {

    private static final String CLASS_NAME = DestinationConfig.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
            + ".messages"); //$NON-NLS-1$

    public static final String HANDLERS = "handlers"; //$NON-NLS-1$
    public static final String CONFIG = "config"; //$NON-NLS-1$
    public static final String CLASS = "class"; //$NON-NLS-1$
    public static final String CONNECTION = "connection"; //$NON-NLS-1$
    public static final String PROTOCOL = "protocol"; //$NON-NLS-1$
    public static final String OPERATION = "operation"; //$NON-NLS-1$
    public static final String TARGET = "target"; //$NON-NLS-1$
    public static final String NAME = "name"; //$NON-NLS-1$

    /*
     * A map of the top-level destinations by target. Note that Strings are used here, rather than normalised URI's, because not all targets are URI's.
     * Destination names may end in "*" for wildcard matching.
     */
    private static HashMap<String, DestinationConfig> destinations;

    private String name;
    /**
     * Handlers stay in the order they are listed in the configuration.
     */
    private List<HandlerConfig> handlers = new ArrayList<HandlerConfig>();
    private ConnectionConfig connectionConfig;

    /**
     * Instantiates a <code>DestinationConfig</code> object from a parsed configuration element.
     */
    @SuppressWarnings("unchecked")
    protected DestinationConfig(String name, Map<String, Object> configMap) throws ConnectionException {

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "DestinationConfig", "name:{0} configMap:{1}", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    new Object[] { name, configMap });

        this.name = name;

        /*-------------------------------------------------*
         * Extract the connection.
         *-------------------------------------------------*/
        Object connection = configMap.get(CONNECTION);
        if (connection != null) {
            if (!(connection instanceof Map)) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "DestinationConfig", //$NON-NLS-1$
                        "CWPZC1132", //$NON-NLS-1$
                        new Object[] { name, CONNECTION });
                throw new ConnectionException(
                        "Invalid connection configuration for destination: " + name); //$NON-NLS-1$
            }
            // This is built before the handlers. An invalid connection section throws before any
            // handler is parsed.
            connectionConfig = new ConnectionConfig(this, (Map<String, Object>) connection);
        }

        /*-------------------------------------------------*
         * Extract the handler list.
         *-------------------------------------------------*/
        Object handlerMapList = configMap.get(HANDLERS);
        if (handlerMapList != null) {
            if (!(handlerMapList instanceof List)) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "DestinationConfig", //$NON-NLS-1$
                        "CWPZC1137", //$NON-NLS-1$
                        new Object[] { name, HANDLERS });
                throw new ConnectionException(
                        "Handler configuration list invalid for destination: " + name); //$NON-NLS-1$
            }
            for (Object handlerMap : (List<Object>) handlerMapList) {
                // A null element is rejected explicitly, since instanceof alone is already false
                // for null.
                if ((handlerMap == null) || !(handlerMap instanceof Map)) {
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "DestinationConfig", //$NON-NLS-1$
                            "CWPZC1138", //$NON-NLS-1$
                            new Object[] { name, HANDLERS });
                    throw new ConnectionException(
                            "Handler configuration invalid for destination: " + name); //$NON-NLS-1$
                }
                handlers.add(new HandlerConfig(this, (Map<String, Object>) handlerMap));
            }
        }

    }

    @Override
    public String toString() {
        return "DestinationConfig{" + name + ", " + handlers + ", " + connectionConfig + "}"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }

    /**
     * Returns the name of this destination.
     *
     * @return the destination name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the handlers configured for this destination.
     *
     * @return the <code>List<HandlerConfig></code>
     */
    public List<HandlerConfig> getHandlers() {
        // This returns the live internal list, not an unmodifiable view.
        return handlers;
    }

    /**
     * Returns the connection configured for this destination.
     *
     * @return the <code>ConnectionConfig</code> object
     */
    public ConnectionConfig getConnectionConfig() {
        return connectionConfig;
    }

    /**
     * Finds the <code>DestinationConfig</code> for a specified target.
     *
     * @param target the target <code>String</code>
     * @return a <code>DestinationConfig</code> object, or <code>null</code> if there is no connection configured for the target
     */
    public static synchronized DestinationConfig findDestination(String target) throws ConnectionException {

        if (_logger.isLoggable(Level.FINER))
            LogHelper
                    .log(_logger, Level.FINER, CLASS_NAME, "findDestination", "ENTRY target:{0}", target); //$NON-NLS-1$ //$NON-NLS-2$

        /*-------------------------------------------------*
         * Make sure the cached destinations are up to date.
         *-------------------------------------------------*/
        buildDestinations();

        /*-------------------------------------------------*
         * Normalise the target.
         *-------------------------------------------------*/
        target = ProtocolConfig.normaliseTarget(target);

        /*-------------------------------------------------*
         * Check for an exact match on the destination name.
         *-------------------------------------------------*/
        DestinationConfig result = destinations.get(target);

        /*-------------------------------------------------*
         * If there was no exact match, look for the longest wildcard match.
         *-------------------------------------------------*/
        if (result == null) {
            // Zero means any name ending in "*" can match at first, including a bare "*" whose
            // empty prefix matches every target.
            int longestWildcard = 0;
            for (Map.Entry<String, DestinationConfig> entry : destinations.entrySet()) {
                String name = entry.getKey();
                int lastNameCharIndex = name.length() - 1;
                if ((lastNameCharIndex >= longestWildcard) && (name.charAt(lastNameCharIndex) == '*')) {
                    if (target.startsWith(name.substring(0, lastNameCharIndex))) {
                        result = entry.getValue();
                        longestWildcard = lastNameCharIndex;
                    }
                }
            }
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "findDestination", "EXIT result:{0}", //$NON-NLS-1$ //$NON-NLS-2$
                    result);
        return result;
    }

    /**
     * Resets all cached destination and protocol configurations. To be used with caution - the whole configuration has
     * to be re-parsed.
     */
    public static synchronized void resetDestinationConfigurations() {
        // Both caches are cleared together so destination keys are always normalised against
        // current protocol settings.
        destinations = null;
        ProtocolConfig.resetProtocolConfig();
    }

    /*--------------------------------------------------------*
     * Parses the whole destination configuration set and
     * caches the resulting <code>DestinationConfig</code> objects
     * for use in locating the correct destination for a given target.
     * Only performed once on first invocation, resetDestinationConfigurations() can
     * be called to force a reset and re-parse.
     *--------------------------------------------------------*/
    @SuppressWarnings("unchecked")
    private static synchronized void buildDestinations() throws ConnectionException {

        if (destinations == null) {
            // The map is cached only once parsing has succeeded. If parsing throws, nothing is
            // cached and the next call parses, and reports the error, again.
            HashMap<String, DestinationConfig> parsed = new HashMap<String, DestinationConfig>();

            Object destinationMap = GlobalContext.zget("/config/connection/destinations", null); //$NON-NLS-1$
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "buildDestinations", "destinationMap:{0}", //$NON-NLS-1$ //$NON-NLS-2$
                        destinationMap);

            /*-------------------------------------------------*
             * If there is no destination configuration, that's OK, connections will just have to be performed programmatically
             * using operations and explicit targets.
             *-------------------------------------------------*/
            if (destinationMap != null) {
                // A non-null value that is not a map stops the whole build. A missing value only
                // means no destinations are configured.
                if (!(destinationMap instanceof Map)) {
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "buildDestinations", "CWPZC1131",
                            "/config/connection/destinations");
                    throw new ConnectionException("/config/connection/destinations must be a map.");
                }
    
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) destinationMap).entrySet()) {
                    String name = entry.getKey();
                    Object destination = entry.getValue();
                    if (destination instanceof Map) {
                        DestinationConfig config = new DestinationConfig(name, (Map<String, Object>) destination);
                        // The key is the normalised name, while getName keeps the name as it was
                        // written. Two names that normalise to the same string leave only the last
                        // one parsed.
                        parsed.put(ProtocolConfig.normaliseTarget(config.getName()), config);
                    } else {
                        LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "buildDestinations", //$NON-NLS-1$
                                "CWPZC1139", new Object[] { name, destination }); //$NON-NLS-1$
                        throw new ConnectionException("Individual connection destination configuration for " //$NON-NLS-1$
                                + name + ": " + destination); //$NON-NLS-1$
                    }
                }
            }
            destinations = parsed;
        }
    }

    /**
     * Creates an immutable map from a given configuration map. If the map contains nested maps or lists they are also made immutable.
     *
     * @param configMap the configuration map to lock
     * @return the locked map
     */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> lockConfigMap(Map<String, Object> configMap) {

        /*-------------------------------------------------*
         * NB Can't create an unmodifiable empty map because in some places we need to distinguish between this and no map at all.
         *-------------------------------------------------*/
        if (configMap == null)
            return null;

        // The input is copied before it is wrapped, so later changes to the parsed map cannot show
        // through. Nested maps and lists are locked recursively.
        Map<String, Object> result = new HashMap<String, Object>();

        for (Map.Entry<String, Object> entry : configMap.entrySet())
            result.put(entry.getKey(), lockConfigObject(entry.getValue()));

        return Collections.unmodifiableMap(result);
    }

    /**
     * Creates an immutable list from a given configuration list.
     *
     * @param configList the configuration list to lock
     * @return the locked list
     */
    protected static List<Object> lockConfigList(List<Object> configList) {

        if (configList == null)
            return null;

        // This copies the list the same way lockConfigMap copies a map. Null elements pass through
        // unchanged.
        List<Object> result = new ArrayList<Object>();

        for (Object entry : configList)
            result.add(lockConfigObject(entry));

        return Collections.unmodifiableList(result);
    }

    /**
     * If an object is a nested map, convert it to an immutable map, else if it's a list, convert it to an immutable list, else return it unchanged.
     *
     * @param value the configuration value to lock
     * @return the locked value
     */
    @SuppressWarnings("unchecked")
    protected static Object lockConfigObject(Object value) {
        // Scalars are returned as the same object, so only maps and lists are made read-only.
        if (value instanceof Map)
            return lockConfigMap((Map<String, Object>) value);
        else if (value instanceof List)
            return lockConfigList((List<Object>) value);
        else
            return value;
    }
}
