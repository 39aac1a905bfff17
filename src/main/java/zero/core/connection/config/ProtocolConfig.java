package zero.core.connection.config;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Immutable representation of a <code>protocol</code> configuration in the <code>/config/connection/protocols</code> list
 *
 */
public class ProtocolConfig {

    private static final String CLASS_NAME = ProtocolConfig.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()
            + ".messages"); //$NON-NLS-1$

    public static final String DEFAULT_PORT = "defaultPort"; //$NON-NLS-1$

    /* A map of protocols by name */
    private static Map<String, ProtocolConfig> protocols;

    private String name;
    private int defaultPort = -1;

    /**
     * Exception class for protocol configuration errors.
     */
    static public class ProtocolConfigException extends Exception {

        private static final long serialVersionUID = -4517462091018557345L;

        public ProtocolConfigException(String message) {
            super(message);
        }

        public ProtocolConfigException(String message, Throwable throwable) {
            super(message, throwable);
        }
    }

    /**
     * Resets all cached protocol configurations. To be used with caution - the whole configuration has to be
     * re-parsed.
     */
    protected static synchronized void resetProtocolConfig() {
        protocols = null;
    }

    /**
     * Loads the protocol configuration if necessary and returns the ProtocolConfig for the specified protocol, or <code>null</code> if not configured.
     *
     * @param protocol the protocol name
     * @return the ProtocolConfig, or <code>null</code>
     */
    protected static synchronized ProtocolConfig getProtocolConfig(String protocol) {

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getProtocolConfig", "ENTRY protocol:{0}", protocol); //$NON-NLS-1$ //$NON-NLS-2$

        // The protocol map is built once and reused until resetProtocolConfig clears it.
        if (protocols == null) {
            protocols = new HashMap<String, ProtocolConfig>();
            // Only direct children without a '/' in their suffix are built. A protocol whose
            // configuration is invalid is logged and left out, so lookups for it return null
            // instead of failing.
            for (String suffix : GlobalContext.zlist("/config/connection/protocols", false)) { //$NON-NLS-1$
                /*
                 * Skip nested entries; only direct children name protocols.
                 */
                if (suffix.indexOf('/') == -1) {
                    try {
                        ProtocolConfig protocolConfig = new ProtocolConfig(suffix);
                        protocols.put(protocolConfig.getName(), protocolConfig);
                    } catch (ProtocolConfigException e) {
                        // Trouble was already reported in ProtocolConfig constructor.
                    }
                }
            }
        }

        ProtocolConfig result = protocols.get(protocol);

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getProtocolConfig", "ENTRY result:{0}", result); //$NON-NLS-1$ //$NON-NLS-2$

        return result;
    }

    /**
     * Returns the name of the protocol used by the specified target. Returns <code>null</code> if the target can't be parsed.
     *
     * @param target the target
     * @return the name of the protocol, or <code>null</code>
     */
    public static String selectProtocol(String target) {

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "selectProtocol", "ENTRY target:{0}", target); //$NON-NLS-1$ //$NON-NLS-2$

        String protocol = null;

        /*
         * First try parsing as a URI.
         */
        try {
            String scheme = new URI(target).getScheme(); /* May return null */
            // A scheme counts only if it is configured. Otherwise the URL parse below is tried,
            // which accepts any protocol the platform has a handler for.
            protocol = (getProtocolConfig(scheme) == null ? null : scheme);
        } catch (URISyntaxException e1) {
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "selectProtocol", "e1:{0}", e1); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /*
         * Then try parsing as a URL.
         */
        if (protocol == null) {
            try {
                protocol = new URL(target).getProtocol();
            } catch (MalformedURLException e2) {
                if (_logger.isLoggable(Level.FINEST))
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "selectProtocol", "e2:{0}", e2); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /*
         * Map mailto to smtp.
         */
        protocol = "mailto".equals(protocol) ? "smtp" : protocol; //$NON-NLS-1$ //$NON-NLS-2$

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "selectProtocol", "EXIT protocol:{0}", //$NON-NLS-1$ //$NON-NLS-2$
                    protocol);

        return protocol;
    }

    /**
     * Normalises a target String for consistent string-based matching. This includes:
     * <ul>
     * <li>Rebuilding the target from its parsed parts
     * <li>Filling in default port if not already present.
     * </ul>
     * If the target can't be parsed, it is left unchanged.
     *
     * @param target the target <code>String</code>
     * @return a normalised representation of the target, or target
     */
    protected static String normaliseTarget(String target) {

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "normaliseTarget", "ENTRY target:{0}", target); //$NON-NLS-1$ //$NON-NLS-2$

        /*-------------------------------------------------*
         * Remove any trailing "*".
         *-------------------------------------------------*/
        int lastChar = target.length() - 1;
        // This throws on a null or empty target, since charAt(-1) is out of range.
        boolean hasWildcard = (target.charAt(lastChar) == '*');
        String targetWithoutWildcard = (hasWildcard ? target.substring(0, lastChar) : target);

        String resultWithoutWildcard = null;

        /*-------------------------------------------------*
         * First try parsing as a URI.
         *-------------------------------------------------*/
        try {
            URI targetURI = new URI(targetWithoutWildcard);
            String scheme = targetURI.getScheme();

            ProtocolConfig protocolConfig = getProtocolConfig(scheme);
            if (protocolConfig != null) {
                // Opaque URIs such as "mailto:a@b" have no host or port, so only the
                // scheme-specific part is rebuilt.
                if (targetURI.isOpaque()) {
                    /*-------------------------------------------------*
                     * Rebuild from the scheme and scheme-specific part (e.g. mailto targets).
                     *-------------------------------------------------*/
                    resultWithoutWildcard = new URI(scheme, targetURI.getSchemeSpecificPart(), null).toString();
                } else {
                    /*-------------------------------------------------*
                     * Rebuild from scheme, host, port and path (host may be missing for file:// URI's).
                     *-------------------------------------------------*/
                    String targetHost = targetURI.getHost();
                    int targetPort = targetURI.getPort();
                    int defaultPort = ((targetHost == null) || (targetHost.length() == 0) ? -1 : protocolConfig.getDefaultPort());
                    // Query and fragment are dropped, so targets that differ only in these
                    // normalise to the same string.
                    resultWithoutWildcard = new URI(scheme, null, targetHost, (targetPort == -1 ? defaultPort : targetPort),
                            targetURI.getPath(), null, null).toString();
                }
            }
        } catch (URISyntaxException e1) {
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "normaliseTarget", "e1:{0}", e1); //$NON-NLS-1$ //$NON-NLS-2$
        }

        /*-------------------------------------------------*
         * Then try parsing as a URL.
         *-------------------------------------------------*/
        if (resultWithoutWildcard == null) {
            try {
                URL targetURL = new URL(targetWithoutWildcard);
                String protocol = targetURL.getProtocol();
                String targetHost = targetURL.getHost();
                boolean hasNoHost = ((targetHost == null) || (targetHost.length() == 0));
                int targetPort = targetURL.getPort();
                int defaultPort = (hasNoHost ? -1 : targetURL.getDefaultPort());
                int port = (targetPort == -1 ? defaultPort : targetPort);
                String targetPath = targetURL.getPath();

                if (hasNoHost && (port == -1) && ((targetPath == null) || (targetPath.length() == 0))) {
                    /*-------------------------------------------------*
                     * URL contains just the scheme followed by ':' or '://'. If the original target has "//" after the scheme, then
                     * "://" is kept, otherwise ':' is used.
                     *-------------------------------------------------*/
                    boolean doubleSlashes = (target.indexOf("://") == protocol.length()); //$NON-NLS-1$
                    resultWithoutWildcard = protocol + (doubleSlashes ? "://" : ":"); //$NON-NLS-1$ //$NON-NLS-2$
                } else {
                    /*-------------------------------------------------*
                     * Rebuild the URL, filling in the default port if none was specified.
                     *-------------------------------------------------*/
                    resultWithoutWildcard = new URL(protocol, targetHost, port, targetPath).toString();
                }
            } catch (MalformedURLException e2) {
                if (_logger.isLoggable(Level.FINEST))
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "normaliseTarget", "e2:{0}", e2); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        /*-------------------------------------------------*
         * If the target is unparseable, use it as is.
         *-------------------------------------------------*/
        String result = (resultWithoutWildcard == null ? target : resultWithoutWildcard + (hasWildcard ? "*" : "")); //$NON-NLS-1$ //$NON-NLS-2$

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "normaliseTarget", "EXIT result:{0}", result); //$NON-NLS-1$ //$NON-NLS-2$

        return result;
    }

    /**
     * Instantiates a <code>ProtocolConfig</code> object for a protocol.
     *
     * @param name the protocol name
     * @exception ProtocolConfigException if there is an error in the protocol configuration
     */
    @SuppressWarnings("unchecked")
    protected ProtocolConfig(String name) throws ProtocolConfigException {

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ProtocolConfig", "ENTRY name:{0}", name); //$NON-NLS-1$ //$NON-NLS-2$

        this.name = name;

        // Anything other than a map at this path is rejected, and the caller leaves the protocol
        // out.
        Object config = GlobalContext.zget("/config/connection/protocols/" + name); //$NON-NLS-1$
        if (config instanceof Map) {
            Map<String, Object> configMap = (Map<String, Object>) config;
            try {
                Object defaultPortObj = configMap.get(DEFAULT_PORT);
                // A missing defaultPort means -1, that is, no port is filled in. A value that is
                // not an integer fails this protocol only.
                defaultPort = (defaultPortObj == null ? -1 : Integer.parseInt(defaultPortObj.toString()));
            } catch (Exception e) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ProtocolConfig", //$NON-NLS-1$
                        "CWPZC1141", //$NON-NLS-1$
                        new Object[] { name, e }, e);
                throw new ProtocolConfigException("Exception reading config: " + config, e); //$NON-NLS-1$
            }
        } else {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ProtocolConfig", "CWPZC1140", //$NON-NLS-1$ //$NON-NLS-2$
                    new Object[] { name });
            throw new ProtocolConfigException("Config not a map: " + config); //$NON-NLS-1$
        }
    }

    /**
     * Returns the protocol name.
     *
     * @return the protocol name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the default port, or -1 for protocols that don't have default ports (i.e. always include it in the target
     * URI).
     *
     * @return the default port
     */
    public int getDefaultPort() {
        return defaultPort;
    }

}
