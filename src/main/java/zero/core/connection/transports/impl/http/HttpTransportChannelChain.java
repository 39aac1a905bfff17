/*
 * Builds outbound channel chains in the shared channel framework and hands out outbound virtual
 * connections from them. createOutboundConnection checks the address protocol against the
 * configured request protocol, then asks getConnectionFactory for the basic chain (HTTP) or a
 * secure chain named after an HTTPS configuration. getConnectionFactory registers the thread pool,
 * TCP and HTTP channels and the basic chain once, and adds one SSL channel and secure chain per
 * configuration the first time it is named; later calls find the chains by name and reuse them.
 * HTTPS settings are read from the global context as a map, and a missing required entry raises
 * ConnectionException before that configuration's SSL channel is registered.
 */
package zero.core.connection.transports.impl.http;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.cfadapter.ChannelLoader;
import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;
import zero.core.utils.FileUtils;
import zero.network.external.channel.framework.FlowType;
import zero.network.internal.http.channel.outbound.impl.HttpOutboundChannelFactory;
import zero.network.internal.ssl.channel.impl.SSLChannelFactory;
import zero.network.internal.ssl.core.Constants;
import zero.network.internal.tcp.channel.impl.TCPChannelFactory;
import zero.network.vendor.channel.framework.ChannelFramework;
import zero.network.vendor.channel.framework.OutboundVirtualConnection;
import zero.network.vendor.channel.framework.VirtualConnectionFactory;
import zero.network.vendor.channel.framework.exception.ChannelFrameworkException;
import zero.network.vendor.runtime.ThreadPoolAlreadyKnownException;
import zero.network.vendor.runtime.ThreadPoolRepositoryManager;

/**
 * Class to encapsulate the Channel Framework code to obtain an Outbound Connection
 * 
 */
public class HttpTransportChannelChain 
{

	private static final String CLASS_NAME = HttpTransportChannelChain.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");

	/**
	 * Every channel, chain and pool name built below starts with this prefix, so the registrations
	 * made here share one naming scheme in the framework.
	 */
	private static final String PREFIX = "HttpChannelTransport.";
	private static final String BASIC_CHAIN_NAME = PREFIX + "Basic";
	private static final String SECURE_CHAIN_PREFIX = PREFIX + "Secure.";

	private static final String TCP_CHANNEL_NAME = PREFIX + "Channel.Tcp";
	private static final String HTTP_CHANNEL_NAME = PREFIX + "Channel.Http";
	private static final String SSL_CHANNEL_PREFIX = PREFIX + "Channel.SSL.";

	private static final String THREAD_POOL_NAME = PREFIX + "OutboundThreadPool";

	private static final String DEFAULT_SSL_CONFIG = "defaultConfig";

	private static ChannelFramework getChannelFramework() {
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getChannelFramework", "ENTRY");
		}
		
		ChannelFramework result = ChannelLoader.getChannelFramework();

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getChannelFramework", "EXIT result:{0}", new Object[] { result });
		}
		
		return result;
	}

	/**
	 * Synchronized on the class so concurrent first calls cannot both find a chain absent and both
	 * try to register it.
	 */
	private static synchronized VirtualConnectionFactory getConnectionFactory(String httpsConfig) throws ChannelFrameworkException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionFactory", "ENTRY httpsConfig:{0}", new Object[] { httpsConfig });
		}
		
		ChannelFramework channels = getChannelFramework();

		// Basic chain is required for either HTTP or HTTPS
		if (channels.getChain(BASIC_CHAIN_NAME) == null) {

			// Add the thread pool used by outbound channel; an existing one is reused
			try {
				// The already-known exception is only logged, so setup continues to register the
				// channels.
				ThreadPoolRepositoryManager.getThreadPoolRepository().createThreadPool(THREAD_POOL_NAME, 1, 1024);
			} catch (ThreadPoolAlreadyKnownException e) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getConnectionFactory", "e:{0}", new Object[] { e });
				}
			}

			// Add the TCP Outbound channel
			HashMap<String, String> tcpProps = new HashMap<String, String>();
			tcpProps.put("threadPoolName", THREAD_POOL_NAME);
			// The TCP channel names the thread pool it uses, so the pool must be created before
			// this call.
			channels.addChannel(TCP_CHANNEL_NAME, TCPChannelFactory.class, tcpProps);

			// Add the HTTP outbound channel
			HashMap<String, String> httpProps = new HashMap<String, String>();
			httpProps.put("allowRetries", "false");
			// Chain order lists HTTP before TCP; the secure chain below inserts its SSL channel
			// between the same two channels, so both chains share them.
			channels.addChannel(HTTP_CHANNEL_NAME, HttpOutboundChannelFactory.class, httpProps);

			// Add the chain with just these channels
			channels.addChain(BASIC_CHAIN_NAME, FlowType.OUTBOUND, new String[] { HTTP_CHANNEL_NAME, TCP_CHANNEL_NAME });
		}
		// For example, null gives "HttpChannelTransport.Basic" and "partner" gives
		// "HttpChannelTransport.Secure.partner".
		String chainName = (httpsConfig == null) ? BASIC_CHAIN_NAME : SECURE_CHAIN_PREFIX + httpsConfig;

		// If this is the first time, we need to add the secure channel chain
		if ((httpsConfig != null) && (channels.getChain(chainName) == null)) {
			// One SSL channel per HTTPS configuration
			String sslChannelName = SSL_CHANNEL_PREFIX + httpsConfig;

			// Throws ConnectionException if the configuration is absent or not a map.
			Map<String, Object> httpsConfigMap = getHttpsConfig(httpsConfig);

			HashMap<String, String> sslProps = new HashMap<String, String>();
			// Trust store, its password and its type are all required; the first missing one is
			// logged and ends setup with an exception.
			String trustStore = getStringValue(httpsConfigMap, "trustStore");
			if (trustStore == null) {
				logMissingHTTPSParameter(httpsConfig, "trustStore");
				throw new ConnectionException("Trust store not supplied for " + httpsConfig);
			}
			String trustStorePassword = getStringValue(httpsConfigMap, "trustStorePassword");
			if (trustStorePassword == null) {
				logMissingHTTPSParameter(httpsConfig, "trustStorePassword");
				throw new ConnectionException("Trust store password not supplied for " + httpsConfig);
			}
			String trustStoreType = getStringValue(httpsConfigMap, "trustStoreType");
			if (trustStoreType == null) {
				logMissingHTTPSParameter(httpsConfig, "trustStoreType");
				throw new ConnectionException("Trust store type not supplied for " + httpsConfig);
			}
			// Store paths go through FileUtils.getStorePath and passwords through
			// XOREncoder.decode before being placed in the SSL properties.
			sslProps.put("com.ibm.ssl.trustStore", FileUtils.getStorePath(trustStore));
			sslProps.put("com.ibm.ssl.trustStorePassword", XOREncoder.decode(trustStorePassword));
			sslProps.put("com.ibm.ssl.trustStoreType", trustStoreType);
			boolean disableTrustVerification = getBooleanValue(httpsConfigMap, "disableTrustVerification");
			if (disableTrustVerification) {
				if (_logger.isLoggable(Level.FINE)) {
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getConnectionFactory", "disabling trust verification");
				}
				sslProps.put("com.ibm.ssl.customTrustManagers", Constants.SSLPROP_CUSTOM_TRUST_MANAGER_ACCEPT_ALL_IMPL);
			}

			// A key store is optional, but once it is given its password and type become
			// mandatory.
			String keyStore = getStringValue(httpsConfigMap, "keyStore");
			if (keyStore != null) {
				String keyStorePassword = getStringValue(httpsConfigMap, "keyStorePassword");
				if (keyStorePassword == null) {
					logMissingHTTPSParameter(httpsConfig, "keyStorePassword");
					throw new ConnectionException("Key store password not supplied for " + httpsConfig);
				}
				String keyStoreType = getStringValue(httpsConfigMap, "keyStoreType");
				if (keyStoreType == null) {
					logMissingHTTPSParameter(httpsConfig, "keyStoreType");
					throw new ConnectionException("Key store type not supplied for " + httpsConfig);
				}
				sslProps.put("com.ibm.ssl.keyStore", FileUtils.getStorePath(keyStore));
				sslProps.put("com.ibm.ssl.keyStorePassword", XOREncoder.decode(keyStorePassword));
				sslProps.put("com.ibm.ssl.keyStoreType", keyStoreType);
			}

			// Add the SSL channel
			channels.addChannel(sslChannelName, SSLChannelFactory.class, sslProps);

			// Add the secure chain
			channels.addChain(chainName, FlowType.OUTBOUND, new String[] { HTTP_CHANNEL_NAME, sslChannelName, TCP_CHANNEL_NAME });
		}

		// Both protocols meet here; with a null httpsConfig the basic chain's factory is returned.
		VirtualConnectionFactory result = channels.getOutboundVCFactory(chainName);
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getConnectionFactory", "EXIT result:{0}", new Object[] { result });
		}
		return result;
	}

	/**
	 * Logs under the getConnectionFactory method name, with the configuration and parameter names
	 * as message arguments.
	 */
	private static void logMissingHTTPSParameter(String configName, String parameterName) {
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getConnectionFactory", "CWPZC1178", new Object[] { configName, parameterName });
	}

	private static Map<String, Object> getHttpsConfig(String httpsConfig) throws ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHttpsConfig", "ENTRY httpsConfig:{0}", new Object[] { httpsConfig });
		}
		
		// For example, configuration "partner" is looked up at "/config/connection/https/partner".
		Object configObj = GlobalContext.zget("/config/connection/https/" + httpsConfig);
		if (configObj instanceof Map) {
		
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getHttpsConfig", "EXIT httpsConfig:{0}", new Object[] { httpsConfig });
			}
			
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) configObj;
			return map;
		} 
		// A value that exists but is not a map and a value that is absent get different messages,
		// though both throw.
		if (configObj != null) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getHttpsConfig", "CWPZC1183", new Object[] { httpsConfig, configObj });
			throw new ConnectionException("HTTPS configuration should be a map: " + httpsConfig);
		} else {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getHttpsConfig", "CWPZC1179", new Object[] { httpsConfig });
			throw new ConnectionException("HTTPS configuration not found: " + httpsConfig);
		}
	}

	/**
	 * Any non-null value is turned into text with toString, so a number or boolean in the
	 * configuration is accepted as a string.
	 */
	private static String getStringValue(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return (value == null) ? null : value.toString();
	}

	/**
	 * Absent means false; otherwise only text that Boolean.parseBoolean reads as "true", ignoring
	 * case, gives true.
	 */
	private static boolean getBooleanValue(Map<String, Object> map, String key) {
		String value = getStringValue(map, key);
		return (value == null) ? false : Boolean.parseBoolean(value);
	}

	/**
	 * Each call returns a new connection, while the factory and chains behind it are created once
	 * and shared.
	 */
	public static OutboundVirtualConnection createOutboundConnection(HttpTransportAddress httpAddress, String httpsConfig) throws ChannelFrameworkException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createOutboundConnection", "ENTRY httpAddress:{0} httpsConfig:{1}", new Object[] { httpAddress, httpsConfig });
		}

		OutboundVirtualConnection result;
		
		// Falls back to "http" when no request protocol is configured.
		Object protocol = GlobalContext.zget("/connection/request/protocol/_name", "http");
		if (!httpAddress.getProtocol().equals(protocol)) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createOutboundConnection", "CWPZC1175", new Object[] { protocol, httpAddress });
			throw new ConnectionException("Configured protocol " + protocol + " doesn't match address: " + httpAddress);
		}

		VirtualConnectionFactory connectionFactory;
		if ("http".equals(protocol)) {
			// An HTTPS configuration name is meaningless for plain HTTP, so supplying one is
			// treated as an error.
			if (httpsConfig != null) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createOutboundConnection", "CWPZC1177", new Object[] { "https", "httpsConfig" });
				throw new ConnectionException("HTTPS configuration cannot be applied to HTTP");
			}
			connectionFactory = getConnectionFactory(null);
		} else if ("https".equals(protocol)) {
			if (httpsConfig == null) {
				// The default still needs an entry at "/config/connection/https/defaultConfig", or
				// getHttpsConfig throws.
				connectionFactory = getConnectionFactory(DEFAULT_SSL_CONFIG);
			} else {
				connectionFactory = getConnectionFactory(httpsConfig);
			}
		} else {
			// Reached only when the configured protocol equals the address protocol but is neither
			// "http" nor "https", such as "ftp".
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createOutboundConnection", "CWPZC1174", protocol);
			throw new ConnectionException("Unsupported protocol: " + protocol);
		}
		
		result = connectionFactory.createConnection();

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createOutboundConnection", "EXIT result:{0}", result);
		}
		
		return result;
	}
}
