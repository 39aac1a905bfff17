package zero.core.connection.transports.impl.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.core.utils.FileUtils;
import zero.network.internal.ssl.JSSEProvider;
import zero.network.internal.ssl.JSSEProviderFactory;
import zero.network.internal.ssl.config.SSLConfig;
import zero.network.internal.ssl.core.Constants;
import zero.network.internal.ssl.provider.IBMJSSE2Provider;

/**
 * Wraps the provider-built factory in realFactory and hands every call to it. The only additions
 * are FINER entry/exit tracing and FINE socket details. Subclasses choose which GlobalContext
 * entry supplies the SSL settings.
 */
public abstract class ConfiguredSSLSocketFactory extends SSLSocketFactory {

	private static final String CLASS_NAME = ConfiguredSSLSocketFactory.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");
	private SSLSocketFactory realFactory;
	private String configKey;
	Map<String,Object> sslConfigMap;

	/**
	 * Constructor
	 * 
	 * @param configKey the {@link GlobalContext} key of the configured map containing the SSL properties
	 * @throws ConnectionException if the configuration is invalid or the socket factory cannot be created
	 */
	protected ConfiguredSSLSocketFactory(String configKey)
			throws ConnectionException {
		super();
		// The ENTRY trace calls toString() before configKey and sslConfigMap are set, so it prints
		// "ConfiguredSSLSocketFactory(null:null)".
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConfiguredSSLSocketFactory", "ENTRY this:{0} configKey:{1}",
					new Object[] { this, configKey });			
		this.configKey = configKey;
		JSSEProvider provider = JSSEProviderFactory.getInstance();		
		// Validation runs before the provider is asked for a factory, so a bad or incomplete map
		// fails with its own message id instead of a provider error.
		SSLConfig config = buildSSLConfig(configKey);		
		Map<String,String> connectionInfo = new HashMap<String, String>();		 
		// Marks the sockets from this factory as outbound (client side) for the provider.
		connectionInfo.put("com.ibm.ssl.direction", "outbound");
		try {
			realFactory = provider.getSSLSocketFactory(connectionInfo, config);
		} 
		catch (Exception ex) {
			// Any exception from the provider, checked or not, is logged with its cause and
			// rethrown as ConnectionException, so callers deal with one exception type.
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "ConfiguredSSLSocketFactory", "CWPZC1188", new Object[]{this, configKey, ex}, ex);
			throw new ConnectionException("Unexpected exception: " + ex, ex);
		}
		
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConfiguredSSLSocketFactory", "EXIT this:{0} realFactory:{1}",
					new Object[]{ this, realFactory });			
	}

	/**
	 * Return a string representation of this object with the store
	 * passwords masked.
	 */

	@Override 
	public String toString() {
		// Masking works on a copy so the map shared through GlobalContext keeps its real
		// passwords. Keys that are absent stay absent rather than showing as "****".
		Map<String,Object> printable = sslConfigMap;
		if (sslConfigMap != null) {
			printable = new HashMap<String,Object>(sslConfigMap);
			for (String passwordKey : new String[] { "trustStorePassword", "keyStorePassword" }) {
				if (printable.containsKey(passwordKey))
					printable.put(passwordKey, "****");
			}
		}
		return "ConfiguredSSLSocketFactory(" + configKey + ":" + printable + ")";
	}

	/**
	 * Create an unconnected socket from the underlying SSL socket factory
	 * 
	 * @return an unconnected Socket
	 */
	public Socket createSocket() throws IOException {
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "ENTRY this:{0}",
					new Object[] { this });			
		Socket result = realFactory.createSocket();
		logSocketDetails(result);
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "EXIT this:{0} result:{1}",
					new Object[] { this, result });			
		return result;
	}

	/**
	 * Create a socket connected to the given host and port.
	 *  
	 */
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		if (_logger.isLoggable(Level.FINER)) 
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "ENTRY this:{0} host:{1} port:{2}", new Object[] {this, host, port});
		Socket result = realFactory.createSocket(host, port);
		logSocketDetails(result);
		if (_logger.isLoggable(Level.FINER)) 
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "EXIT this:{0} result:{1}", new Object[] {this, result});
		return result;
	}

	/**
	 * Create a socket connected to the given address and port.
	 *  
	 */
	public Socket createSocket(InetAddress address, int port) throws IOException {
		if (_logger.isLoggable(Level.FINER)) 
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "ENTRY this:{0} address:{1} port:{2}", new Object[] {this, address, port});
		Socket result = realFactory.createSocket(address, port);
		logSocketDetails(result);
		if (_logger.isLoggable(Level.FINER)) 
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "EXIT this:{0} result:{1}", new Object[] {this, result});
		return result;
	}

	/**
	 * Create a socket suitable for an SSL connection to a given host and port on the local interface
	 * 
	 * @param host the name of the host to which the connection is requested
	 * @param port the port number to which the connection is requested
	 * @param localAddress the interface to bind to the client socket
	 * @param localPort the local port to bind to the client socket
	 */
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException, UnknownHostException {
		if (_logger.isLoggable(Level.FINER)) 
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "ENTRY this:{0} host:{1} port:{2} localAddress:{3} localPort:{4}", 
					new Object[] {this, host, port, localAddress, localPort});
		Socket result = realFactory.createSocket(host, port, localAddress, localPort);
		logSocketDetails(result);
		if (_logger.isLoggable(Level.FINER)) 
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "EXIT this:{0} result:{1}", new Object[] {this, result});			
		return result;
	}

	/**
	 * Create a socket suitable for an SSL connection to a given address and port on the local interface
	 * 
	 * @param address the address to which the connection is requested
	 * @param port the port number to which the connection is requested
	 * @param localAddress the local interface to bind the client socket 
	 * @param localPort the local port to bind to the client socket
	 */

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "ENTRY this:{0} address:{1} port:{2} localAddress:{3} localPort:{4}",
					new Object[] {this, address, port, localAddress, localPort});			
		Socket result = realFactory.createSocket(address, port, localAddress, localPort);
		logSocketDetails(result);			
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "EXIT this:{0} result:{1}",
					new Object[] { this, result });			
		return result;
	}

	/**
	 * Returns a socket connected to the given host and port, wrapping an existing socket.
	 *
	 * @param s the socket on which the connection is layered.
	 * @param host the name of the host to which the connection is requested
	 * @param port the port number to which the connection is requested
	 * @param autoClose if true this socket should close s when it is closed. 
	 */
	public Socket createSocket( Socket s, String host, int port, boolean autoClose)  throws IOException {
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "ENTRY this:{0} s:{1} host:{2} port:{3} autoClose:{4}",
					new Object[] {this, s, host, port, autoClose});			
		Socket result = realFactory.createSocket(s, host, port, autoClose);
		logSocketDetails(result);
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createSocket", "EXIT this:{0} result:{1}",
					new Object[] { this, result });			
		return result;
	}

	/**
	 * Return the default cipher suites vended by this factory
	 * 
	 * @return a string array with the default cipher suite names 
	 */

	public String[] getDefaultCipherSuites() {
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDefaultCipherSuites", "ENTRY this:{0}",
					new Object[] { this });			

		String[] result = realFactory.getDefaultCipherSuites();
		
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getDefaultCipherSuites", "EXIT this:{0} result:{1}",
					new Object[] { this, result });			
		
		return result;
	}

	/**
	 *  Return an array of cipher suite names supported by this factory
	 *  
	 *  @return a string array with the supported cipher suite names
	 */

	public String[] getSupportedCipherSuites() {
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getSupportedCipherSuites", "ENTRY this:{0}",
					new Object[] { this });			
		String[] result = realFactory.getSupportedCipherSuites();
		if (_logger.isLoggable(Level.FINER))
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getSupportedCipherSuites", "EXIT this:{0} result:{1}",
					new Object[] { this, result });			
		
		return result;
	}

	/**
	 * Build an {@link SSLConfig} object based on the values in the 
	 * global context
	 * @param key the global context key of the SSL configuration map
	 * @return the SSL configuration
	 * @throws ConnectionException if the configuration is missing, not a map or incomplete
	 */
	@SuppressWarnings("unchecked")
	private SSLConfig buildSSLConfig(String key) throws ConnectionException {
		
		SSLConfig config = new SSLConfig();
		
		// A null value and a non-Map value both fail, each with its own message id. No defaults
		// are filled in.
		Object oMap = GlobalContext.zget(key);
		if (oMap == null) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "logMissingSSLParameter", "CWPZC1185", new Object[] {key});
			throw new ConnectionException("SSL configuration not found: " + key);
		}

		else if (oMap instanceof Map) {
			// The map is kept by reference, so later changes to it show up in toString(). The cast
			// is unchecked, and non-String keys pass without error.
			sslConfigMap = (Map<String,Object>) oMap;
		} else {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "logMissingSSLParameter", "CWPZC1186", new Object[] {key, oMap});
			throw new ConnectionException("SSL configuration should be a map: " + key);
		}
		
 		// Trust store, password and type are all required. They are checked in that order, and the
 		// first missing one throws.
 		String trustStore = getStringValue(sslConfigMap, "trustStore");
		if (trustStore == null) {
			logMissingSSLParameter(key, "trustStore");
			throw new ConnectionException("Trust store not supplied for config at " + key);
		}
		String trustStorePassword = getStringValue(sslConfigMap, "trustStorePassword");
		if (trustStorePassword == null) {
			logMissingSSLParameter(key, "trustStorePassword");
			throw new ConnectionException("Trust store password not supplied for config at " + key);
		}
		String trustStoreType = getStringValue(sslConfigMap, "trustStoreType");
		if (trustStoreType == null) {
			logMissingSSLParameter(key, "trustStoreType");
			throw new ConnectionException("Trust store type not supplied for config at " + key);
		}
		
		// We decode the password here just in case it's obfuscated  
		config.setProperty("com.ibm.ssl.trustStore", FileUtils.getStorePath(trustStore));
		// Unlike the key store entries below, the trust store settings go through setProperty.
		config.setProperty("com.ibm.ssl.trustStorePassword", XOREncoder.decode(trustStorePassword));
		config.setProperty("com.ibm.ssl.trustStoreType", trustStoreType);
		
		JSSEProvider provider = JSSEProviderFactory.getInstance();
		if (provider instanceof IBMJSSE2Provider) {
			// Only this provider gets an explicit protocol. Other providers keep their own
			// default.
			config.setProperty("com.ibm.ssl.protocol", "SSL_TLS");

		}

		// Only a value that reads "true", in any letter case, takes this branch. Absent, "yes" or
		// "1" leave the provider's normal trust managers in place.
		boolean disableTrustVerification = (getBooleanValue(sslConfigMap, "disableTrustVerification"));
		if (disableTrustVerification) {
			config.put("com.ibm.ssl.customTrustManagers", 
					Constants.SSLPROP_CUSTOM_TRUST_MANAGER_ACCEPT_ALL_IMPL);
		}
		
		// The key store is optional. Its password and type are required only when keyStore is
		// present. Without keyStore, any keyStorePassword or keyStoreType in the map is ignored
		// and no key store is configured.
		String keyStore = getStringValue(sslConfigMap, "keyStore");
		if (keyStore != null) {
			String keyStorePassword = getStringValue(sslConfigMap, "keyStorePassword");
			if (keyStorePassword == null) {
				logMissingSSLParameter(key, "keyStorePassword");
				throw new ConnectionException("Key store password not supplied for config at " + key);
			}		
			String keyStoreType = getStringValue(sslConfigMap, "keyStoreType");
			if (keyStoreType == null) {
				logMissingSSLParameter(key, "keyStoreType");
				throw new ConnectionException("Key store type not supplied for config at " + key);
			}		
			// We decode the password here just in case it's obfuscated  
			config.put("com.ibm.ssl.keyStore", FileUtils.getStorePath(keyStore));
			config.put("com.ibm.ssl.keyStorePassword", XOREncoder.decode(keyStorePassword));
			config.put("com.ibm.ssl.keyStoreType", keyStoreType);
		}
		
		return config;
	}

	/**
	 * Log a missing SSL parameter
	 *  
	 *  @param configName is the key of the map with the SSL parameters
	 *  @param parameterName is the field that was null
	 */
	private static void logMissingSSLParameter(String configName, String parameterName) {
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "logMissingSSLParameter", "CWPZC1187", new Object[] {configName, parameterName});
	}

	/**
	 * Log details of a (SSL)Socket, if logging configured for FINE and above 
	 * @param socket the socket to log
	 */
	private static void logSocketDetails(Socket socket) {
		// Checked first so the SSLSocket getters run only when FINE output is wanted. Sockets that
		// are not SSLSocket are not logged.
		if (_logger.isLoggable(Level.FINE)) {
			if (socket instanceof SSLSocket) {
				SSLSocket sslSocket = (SSLSocket)socket;
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "logSocketDetails", "sslSocket:{0} enabledProtocols:{1} enabledCipherSuites:{2} needClientAuth:{3} wantClientAuth:{4}",
						new Object[]{sslSocket, safeToString(sslSocket.getEnabledProtocols()), safeToString(sslSocket.getEnabledCipherSuites()), sslSocket.getNeedClientAuth(), sslSocket.getWantClientAuth()});
			}
		}
	}
	
	/**
	 * Convert an array of String objects into a comma separated string.
	 * <p>
	 * This handles null arrays
	 */
	private static String safeToString(String[] obj) {
		// A null array gives "null". {"TLSv1.2","TLSv1.3"} gives "[TLSv1.2, TLSv1.3]".
		return obj == null ? "null" : Arrays.toString(obj);
	}

	/**
	 * Get a value from a map of SSL parameters 
	 * 
	 * @param map is the SSL parameter map
	 * @param key is the key of the SSL parameter
	 * @return a string value or null 
	 */
	private static String getStringValue(Map<String,Object> map, String key) {
		Object o = map.get(key);
		// Non-String values are taken through toString(), so an Integer 443 gives "443". Only a
		// missing key or a null value gives null.
		return (o == null) ? null : o.toString();
	}
	

	/**
	 * Get a boolean value from a map of SSL parameters 
	 * 
	 * @param map is the SSL parameter map
	 * @param key is the key of the SSL parameter
	 * @return a boolean value (default = false)
	 */
	private static boolean getBooleanValue(Map<String,Object> map, String key) {
		String value = getStringValue(map, key);
		// Boolean.parseBoolean ignores case: "TRUE" gives true, while "yes", "1" or a missing key
		// give false.
		return (value == null) ? false : Boolean.parseBoolean(value);
	}

}
