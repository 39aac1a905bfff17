/*
 * Builds inbound HTTP and HTTPS listening chains on one channel framework that is shared by the
 * whole process. A caller first sets ports, bind addresses, SSL settings, thread counts, timeouts,
 * a request handler and an optional connection listener on an instance. It then calls
 * getCFConfigedForInbound, which sets factory properties, then adds named channels, then adds
 * chains that name those channels, in that order. The framework sits in a static field guarded by
 * a static lock; it is created lazily and cleared by destroyChannelFramework. When the NRR system
 * property exists, the simple TCP factory is used throughout and HTTP channels get keepThread set.
 */
package zero.core.cfadapter;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.channels.Channel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.network.external.channel.framework.FlowType;
import zero.network.internal.channel.framework.impl.ChannelFrameworkImpl;
import zero.network.internal.channel.framework.impl.Config;
import zero.network.internal.http.logging.HTTPLoggingService;
import zero.network.vendor.channel.framework.ChannelFramework;
import zero.network.vendor.channel.framework.exception.ChainException;
import zero.network.vendor.channel.framework.exception.ChainGroupException;
import zero.network.vendor.channel.framework.exception.ChannelException;
import zero.network.vendor.channel.framework.exception.ChannelFactoryException;
import zero.network.vendor.tcp.channel.TCPConnectionListener;
import zero.util.ThreadDisposer;

public class ChannelLoader {

	/** The Constant CLASS_NAME. */
	private static final String CLASS_NAME = ChannelLoader.class
			.getCanonicalName();

	/**
	 * A Logger to log messages for this component.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.cfadapter.messages");
	/**
	 * These factory class names are resolved with Class.forName while loading, so a name that
	 * cannot be found raises ClassNotFoundException, which getCFConfigedForInbound logs rather
	 * than throws.
	 */
	public static final String TCP_CHANNEL_FACTORY_CLASS = "zero.network.internal.tcp.channel.impl.TCPChannelFactory";
	public static final String SIMPLE_TCP_CHANNEL_FACTORY_CLASS = "zero.network.internal.tcp.channel.impl.SimpleTCPChannelFactory";
	public static final String SSL_CHANNEL_FACTORY_CLASS = "zero.network.internal.ssl.channel.impl.SSLChannelFactory";
	public static final String HTTP_CHANNEL_FACTORY_CLASS = "zero.network.internal.http.channel.inbound.impl.HttpInboundChannelFactory";
	public static final String ZERO_CHANNEL_FACTORY_CLASS = "zero.core.cfadapter.ZeroFactory";

	/**
	 * Used as a key in both the TCP factory properties and the ZeroChannel configuration, and only
	 * when a listener has been set.
	 */
	public static final String FACTORY_CONFIG_PROP_CONNECTION_LISTENER = "conectionListener";

	public static final String CHANNEL_CONFIG_PROP_PORT = "port";
	public static final String CHANNEL_CONFIG_REUSE_ADDRESS = "soReuseAddr";
	public static final String CHANNEL_CONFIG_HOST_NAME = "hostname";
	
	public static final String CHANNEL_CONFIG_INHERITED_CHANNEL = "inheritedChannel";
	
	/**
	 * Sent as the soReuseAddr value to both the plain and the SSL TCP channel.
	 */
	public static final String CHANNEL_CONFIG_REUSE_ADDRESS_VALUE = Integer
			.toString(0); // false

	public static final String CHANNEL_CONFIG_PROP_KEEP_THREAD = "keepThread";

	public static final String CHANNEL_CONFIG_PROP_PESISTANT_TIMEOUT = "persistTimeout";

	public static final String CHANNEL_CONFIG_PROP_READ_TIMEOUT = "readTimeout";

	/**
	 * These channel names are used twice: once when loadChannels adds each channel and again in
	 * the chain arrays of loadChains, so both places must agree.
	 */
	public static final String TCP_CHANNEL_NAME = "TCP";
	public static final String TCP_SSL_CHANNEL_NAME = "TCP-SSL";
	public static final String SSL_CHANNEL_NAME = "SSL";
	public static final String HTTP_CHANNEL_NAME = "HTTPChannel";
	public static final String ZERO_CHANNEL_NAME = "ZeroChannel";

	public static final String HTTP_CHAIN_NAME = "ZeroHTTPCFChain";
	public static final String HTTPS_CHAIN_NAME = "ZeroHTTPSCFChain";

	/**
	 * Guards cfInUse and also serializes a full inbound configuration, so two loaders cannot add
	 * channels to the shared framework at the same time.
	 */
	private static final Object lock = new Object();
	private static ChannelFramework cfInUse = null;

	protected boolean accessLogEnabled = false;

	/**
	 * Read once when the class loads; setting the NRR property later has no effect on this
	 * process.
	 */
	private static final boolean withinNRR = System.getProperty("NRR") != null;

	private ZeroHttpRequestHandler requestHandler = null;

	private TCPConnectionListener listener = null;

	/**
	 * A port of 0 means the protocol is off; isHttpEnabled and isHttpsEnabled test for a value
	 * above 0, and the disable methods reset it to 0.
	 */
	private int port = 0;
	private String bindAddress = null;
	private int sslPort = 0;
	private String sslBindAddress = null;
	private int minThreads = 1;
	private int maxThreads = 50;
	/**
	 * These two values are passed to the HTTP channel as decimal strings under persistTimeout and
	 * readTimeout.
	 */
	private int keepAliveTimeout = 4;
	private int readTimeOut = 300;
	private Map<String, String> sslSettings = null;
	private String serverName;

	/**
	 * Only a positive port is accepted; zero or a negative value throws, so turning HTTP off goes
	 * through setHttpDisabled instead.
	 */
	public void setHttpEnabled(int port) throws IllegalArgumentException {
		if (port > 0) {
			this.port = port;
		} else
			throw new IllegalArgumentException(
					"port can not be >0 in ChannelLoader");
	}

	/**
	 * The port is stored before the settings are checked, so passing a null map still leaves
	 * sslPort set when the exception is thrown.
	 */
	public void setHttpsEnabled(int sslPort, Map<String, String> sslSettings)
			throws IllegalArgumentException {
		if (sslPort > 0) {
			this.sslPort = sslPort;

			if (sslSettings != null) {
				this.sslSettings = sslSettings;
			} else
				throw new IllegalArgumentException(
						"sslSettings can not be null in ChannelLoader");
		} else
			throw new IllegalArgumentException(
					"port can not be >0 in ChannelLoader");
	}

	public void setHttpDisabled() {
		port = 0;
	}

	public void setHttpsDisabled() {
		sslPort = 0;
		sslSettings = null;
	}

	public boolean isHttpEnabled() {
		return port > 0;
	}

	public boolean isHttpsEnabled() {
		return sslPort > 0;
	}

	public ZeroHttpRequestHandler getHttpRequestHandler() {
		return requestHandler;
	}

	public void setHttpRequestHandler(ZeroHttpRequestHandler adapter) {
		requestHandler = adapter;
	}

	public void setHttpBindAddress(String bindAddress) {
		this.bindAddress = bindAddress;
	}

	public String getHttpBindAddress() {
		return bindAddress;
	}

	public void setHttpsBindAddress(String bindAddress) {
		this.sslBindAddress = bindAddress;
	}

	public String getHttpsBindAddress() {
		return sslBindAddress;
	}

	public void setTCPConnectionListener(TCPConnectionListener l) {
		listener = l;
	}

	public TCPConnectionListener getTCPConnectionListener() {
		return listener;
	}

	public boolean isAccessLogEnabled() {
		return accessLogEnabled;
	}

	public void setAccessLogEnabled(boolean accessLogEnabled) {
		this.accessLogEnabled = accessLogEnabled;
	}

	/**
	 * The first call creates the framework with a pool size of 1, and every later call returns
	 * that same instance until destroyChannelFramework clears it.
	 */
	public static ChannelFramework getChannelFramework() {
		synchronized (lock) {
			if (cfInUse == null) {
				// Get an instance of the config.
				Config config = new Config();

				config.setPoolSize(1);

				// Create the channelframework
				cfInUse = new ChannelFrameworkImpl(config);
			}
			return cfInUse;
		}
	}

	/*
	 * Load the Channel Framework with any inbound chain(s).
	 */
	public ChannelFramework getCFConfigedForInbound() {
		// Obtain a reference to the Channel Framework.
		synchronized (lock) {
			// getChannelFramework takes the same lock again, which Java monitors allow for the
			// thread that already holds it. The default thread pool is set on every call, using
			// the current minThreads and maxThreads.
			ChannelFramework cf = getChannelFramework();

			// Set the default thread pool
			cf.setDefaultThreadPool(minThreads, maxThreads,
					new ThreadDisposer());

			// Chains refer to channels by name and channels to factory classes, so the three steps
			// must run in this order. Any of the four caught exceptions stops the remaining steps
			// and is logged at SEVERE.
			try {
				loadFactories(cf);
				loadChannels(cf);
				loadChains(cf);
			} catch (ChannelFactoryException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"loadChannelFramework", "ERROR_LOADING_CF",
						e.getMessage(), e);
			} catch (ChannelException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"loadChannelFramework", "ERROR_LOADING_CF",
						e.getMessage(), e);
			} catch (ChainException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"loadChannelFramework", "ERROR_LOADING_CF",
						e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"loadChannelFramework", "ERROR_LOADING_CF",
						e.getMessage(), e);
			}
			// The framework is returned even after a logged failure, holding whatever the earlier
			// steps managed to add.
			return cf;
		}
	}

	/**
	 * This method adds the necessary factories to the channel framework.
	 * 
	 * @param cf
	 *            the channel framework
	 * @throws ChannelFactoryException
	 *             Any problems with factories
	 * @throws ClassNotFoundException
	 *             Any problems with factories
	 */
	private void loadFactories(ChannelFramework cf)
			throws ChannelFactoryException, ClassNotFoundException {
		Map<String, Object> tcpFactoryConfig = new HashMap<String, Object>();
		if (getTCPConnectionListener() != null)
			tcpFactoryConfig.put(FACTORY_CONFIG_PROP_CONNECTION_LISTENER,
					getTCPConnectionListener());

		// Uses the same TCP factory class that loadChannels later picks for both TCP channels.
		if (ChannelLoader.withinNRR) {
			cf.updateAllChannelFactoryProperties(Class.forName(SIMPLE_TCP_CHANNEL_FACTORY_CLASS),
					tcpFactoryConfig);
		} else {
			cf.updateAllChannelFactoryProperties(Class.forName(TCP_CHANNEL_FACTORY_CLASS),
					tcpFactoryConfig);
		}

		// SSL factory properties are set only when HTTPS is on, matching the SSL channel added in
		// loadChannels.
		if (isHttpsEnabled()) {
			cf.updateAllChannelFactoryProperties(
					Class.forName(SSL_CHANNEL_FACTORY_CLASS),
					new HashMap<String, Object>());
		}
		
		cf.updateAllChannelFactoryProperties(Class.forName(HTTP_CHANNEL_FACTORY_CLASS),
				new HashMap<String, Object>());
		
		cf.updateAllChannelFactoryProperties(Class.forName(ZERO_CHANNEL_FACTORY_CLASS),
				new HashMap<String, Object>());
	}

	private void loadChannels(ChannelFramework cf)
			throws ChannelException, ClassNotFoundException {
		// The HTTP channel takes string values only, while ZeroChannel also receives objects such
		// as the request handler and the listener.
		Map<String, String> httpConfig = new HashMap<String, String>();
		Map<String, Object> zeroConfig = new HashMap<String, Object>();

		// Override the defaults.
		httpConfig.put(CHANNEL_CONFIG_PROP_PESISTANT_TIMEOUT,
				Integer.toString(keepAliveTimeout));
		httpConfig.put(CHANNEL_CONFIG_PROP_READ_TIMEOUT,
				Integer.toString(readTimeOut));

		if (accessLogEnabled) {
			httpConfig.put("loggingDisable", Boolean.FALSE.toString());

			// The access log goes into the instance log directory.
			String accessLogFileName = null;

			accessLogFileName = GlobalContext.zget("/config/instanceLogDir")
					+ "/access.log";

			// A non-null custom format string selects a custom access logger, whose class name is
			// read from a second config key.
			String accessLogFormat = (String) GlobalContext.zget("/config/accessLoggingCustomClassFormatString");
			boolean loggerSet = false;
			if (accessLogFormat != null) {
				// this is a request to create a custom access logger
				String clClass = (String) GlobalContext.zget("/config/accessLoggingCustomClass");
				try {
					// The custom service gets the same log file path as the default and the same
					// two limits of 10 that the default path sets, and it is registered with the
					// framework as the HTTPLoggingService.
					LoggingService ls = new LoggingService(clClass, accessLogFileName, accessLogFormat, //
							10, 10);
					// This needs to be set into the Channel Framework
					// as a service.
					cf.registerService(HTTPLoggingService.class,
							ls);
					loggerSet = true;
				}
				catch (Exception e) {
					// Any failure to build or register the custom logger is logged with the class
					// name and format, and loggerSet stays false so the default file log is
					// configured below.
					if (logger.isLoggable(Level.WARNING)) {
						Object[] strings = {clClass, accessLogFormat};
						LogHelper.log(logger, Level.WARNING,
								CLASS_NAME, "loadChannels",
								"INVALID_CUSTOM_ACCESSLOGGER", strings, e);

					}
				}
			}

			// Default access logging is driven entirely by the HTTP channel properties: the file
			// name, a maximum size of 10 and 10 backup files.
			if (!loggerSet) {
				// no valid request for custom format, so do the default
				httpConfig.put("accessLogFileName", accessLogFileName);
				httpConfig.put("accessLogMaximumSize", "10");
				httpConfig.put("MaximumAccessBackupFiles", "10");

			}
		}

		// serverName is null unless setServerName was called; HashMap stores a null value without
		// complaint.
		httpConfig.put("ServerHeaderValue", serverName);

		if (ChannelLoader.withinNRR) {
			httpConfig.put(CHANNEL_CONFIG_PROP_KEEP_THREAD,
					Boolean.TRUE.toString());
		}

		// The HTTP and ZeroChannel channels are added whatever the enabled flags are, because both
		// the HTTP and the HTTPS chain include them.
		cf.addChannel(HTTP_CHANNEL_NAME, Class.forName(HTTP_CHANNEL_FACTORY_CLASS),
				httpConfig, 1);

		// The request handler travels to ZeroChannel through this property and is null if none was
		// set.
		zeroConfig.put("channel.framework.adapter", getHttpRequestHandler());
		if (getTCPConnectionListener() != null)
			zeroConfig.put(FACTORY_CONFIG_PROP_CONNECTION_LISTENER,
					getTCPConnectionListener());

		cf.addChannel(ZERO_CHANNEL_NAME, Class.forName(ZERO_CHANNEL_FACTORY_CLASS),
				zeroConfig, 1);

		// Create TCP Channel
		if (isHttpEnabled()) {
			Map<String, Object> tcpInboundChannelProperties = new HashMap<String, Object>();
			tcpInboundChannelProperties.put(CHANNEL_CONFIG_PROP_PORT,
					Integer.toString(port));
			tcpInboundChannelProperties
					.put(CHANNEL_CONFIG_REUSE_ADDRESS,
							CHANNEL_CONFIG_REUSE_ADDRESS_VALUE);
			if (getHttpBindAddress() != null)
				tcpInboundChannelProperties.put(CHANNEL_CONFIG_HOST_NAME,
						getHttpBindAddress());

			// We may be started as inetd service with an associated channel: pass it
			// along to the tcp channel factory...
			ServerSocketChannel inheritedChannel = getDefaultInheritedChannel();
			if (inheritedChannel != null) {
				// A port mismatch throws a RuntimeException, which is not one of the types caught
				// in getCFConfigedForInbound, so it reaches that method's caller.
				checkInheritedChannel(inheritedChannel, port, getHttpBindAddress());
				tcpInboundChannelProperties.put(CHANNEL_CONFIG_INHERITED_CHANNEL, inheritedChannel);
			}
			
			// Both branches add the channel under the same TCP name; only the factory class
			// differs.
			if (ChannelLoader.withinNRR) {
				cf.addChannel(TCP_CHANNEL_NAME,
						Class.forName(SIMPLE_TCP_CHANNEL_FACTORY_CLASS),
						tcpInboundChannelProperties,
						1);
			} else {
				cf.addChannel(TCP_CHANNEL_NAME,
						Class.forName(TCP_CHANNEL_FACTORY_CLASS),
						tcpInboundChannelProperties,
						1);
			}
		}

		// HTTPS needs two channels: a TCP channel on sslPort, built the same way as the plain one,
		// and an SSL channel.
		if (isHttpsEnabled()) {
			Map<String, Object> tcpSSLInboundChannelProperties = new HashMap<String, Object>();
			tcpSSLInboundChannelProperties.put(CHANNEL_CONFIG_PROP_PORT,
					Integer.toString(sslPort));
			tcpSSLInboundChannelProperties.put(
					CHANNEL_CONFIG_REUSE_ADDRESS,
					CHANNEL_CONFIG_REUSE_ADDRESS_VALUE);
			if (getHttpsBindAddress() != null)
				tcpSSLInboundChannelProperties.put(CHANNEL_CONFIG_HOST_NAME,
						getHttpsBindAddress());

			// We may be started as inetd service with an associated channel: pass it
			// along to the tcp channel factory...
			ServerSocketChannel inheritedChannel = getSecondInheritedChannel();
			// The HTTPS listener can take its socket only from the second inherited channel, which
			// is checked against sslPort.
			if (inheritedChannel != null) {
				checkInheritedChannel(inheritedChannel, sslPort, getHttpsBindAddress());
				tcpSSLInboundChannelProperties.put(CHANNEL_CONFIG_INHERITED_CHANNEL, inheritedChannel);
			}
			
			
			if (ChannelLoader.withinNRR) {
				cf.addChannel(
						TCP_SSL_CHANNEL_NAME,
						Class.forName(SIMPLE_TCP_CHANNEL_FACTORY_CLASS),
						tcpSSLInboundChannelProperties,
						1);
			} else {
				cf.addChannel(TCP_SSL_CHANNEL_NAME,
						Class.forName(TCP_CHANNEL_FACTORY_CLASS),
						tcpSSLInboundChannelProperties,
						1);
			}

			// The caller's sslSettings map is passed to the framework as the SSL channel
			// configuration as it stands.
			cf.addChannel(SSL_CHANNEL_NAME,
					Class.forName(SSL_CHANNEL_FACTORY_CLASS), sslSettings,
					1);
		}
	}

	private void loadChains(ChannelFramework cf) throws ChannelException,
			ChainException {
		// Create TCPHTTP chain.
		// create an array of channels for the chain.
		if (isHttpEnabled()) {
			// Channels are listed in the order the chain stacks them, with the TCP channel first
			// and ZeroChannel last.
			String[] chainOfChannels = {
					TCP_CHANNEL_NAME,
					HTTP_CHANNEL_NAME, ZERO_CHANNEL_NAME
			};

			// Add chain to the framework.
			cf.addChain(HTTP_CHAIN_NAME, FlowType.INBOUND, chainOfChannels);
		}

		// Create TCPHTTPS chain.
		// create an array of channels for the chain.
		if (isHttpsEnabled()) {

			// The HTTPS chain places the SSL channel between the TCP-SSL channel and the shared
			// HTTP channel.
			String[] chainOfChannels = {TCP_SSL_CHANNEL_NAME,
					SSL_CHANNEL_NAME,
					HTTP_CHANNEL_NAME,
					ZERO_CHANNEL_NAME
			};

			// Add chain to the framework.
			cf.addChain(HTTPS_CHAIN_NAME, FlowType.INBOUND, chainOfChannels);
		}

	}

	/**
	 * Destroys the Channel Framework, if running.
	 */
	public static void destroyChannelFramework() {

		// cfInUse is cleared even when destroy fails, so the next getChannelFramework call builds
		// a new framework.
		synchronized (lock) {

			if (cfInUse != null) {
				try {
					cfInUse.destroy();
				} catch (ChannelException e) {
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
							"destroyGCChannelFramework", "ERROR_STOPPING_SERVER", e);
				} catch (ChainException e) {
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
							"destroyGCChannelFramework", "ERROR_STOPPING_SERVER", e);
				} catch (ChainGroupException e) {
					LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
							"destroyGCChannelFramework", "ERROR_STOPPING_SERVER", e);
				}
			}

			cfInUse = null;
		}

	}


	/**
	 * The inherited socket must be bound to exactly the configured port. For example, with 8080
	 * configured and a socket bound to 8443, both numbers are logged and the exception is thrown.
	 */
	private void checkInheritedChannel(ServerSocketChannel inheritedChannel, int aPort,
			String bindAddress) {
		ServerSocket socket = inheritedChannel.socket();
		if (! (socket.isBound() && (socket.getLocalPort() == aPort))) {
			RuntimeException ex = new RuntimeException("inherited and configured ports do not match");
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
					"checkInheritedChannel", "INHERITED_PORT_AND_CONFIGURED_PORT_DO_NOT_MATCH",
					new Object[] {Integer.toString(aPort), Integer.toString(socket.getLocalPort())}, ex);
					throw ex;
		}
		// TODO: check bindAddress, except for the wildcard value (can't tell from inherited channel)
	}
	
	/**
	 * System.inheritedChannel returns null when the launching process passed nothing. A channel
	 * that is not a ServerSocketChannel is ignored, and an IOException is logged at FINE, so each
	 * of these cases yields null.
	 */
	private ServerSocketChannel getDefaultInheritedChannel() {
		ServerSocketChannel result = null;
		
		try {
			Channel aChannel = System.inheritedChannel();
			if (aChannel != null) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE,
							CLASS_NAME, "loadChannels",
							"inheritedChannel was set: = "+aChannel
					);
				}

				if (aChannel instanceof ServerSocketChannel) {
					result = (ServerSocketChannel)aChannel;
				}
			}
		} catch (IOException ex) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE,
						CLASS_NAME, "getDefaultInheritedChannel",
						"Ignored exception getting inherited channel: "+ex, ex
				);
			}
		}
		 
		return result;
	}

	private ServerSocketChannel getSecondInheritedChannel() {
		ServerSocketChannel result = null;
		
		// inheritedChannels is not part of the standard SelectorProvider API, so it is looked up
		// by reflection on the runtime class of the default provider.
		SelectorProvider provider = SelectorProvider.provider();
		
		Class<? extends SelectorProvider> providerClass = provider.getClass();
		
		
		try {
			// The provider may offer an "inheritedChannels" method; it is looked up by reflection.
			Method inheritedChannelsMethod = providerClass.getMethod("inheritedChannels");
			if (inheritedChannelsMethod != null) {
				Channel[] someChannels = 
						(Channel [])inheritedChannelsMethod.invoke(provider);
				
				// Entry 0 matches what the default lookup above handles, so only index 1 is used,
				// and only when at least two channels were inherited.
				if ( someChannels.length >= 2 ) {
					Channel aChannel = someChannels[1];
					if (aChannel != null) {
						if (logger.isLoggable(Level.FINE)) {
							LogHelper.log(logger, Level.FINE,
									CLASS_NAME, "loadChannels",
									"inheritedChannels entry 2 was set: = "+aChannel
							);
						}
						
						if (aChannel instanceof ServerSocketChannel) {
							result = (ServerSocketChannel)aChannel;
						}
					}
				}
			}
			
		} catch (Exception ex) {
			// Any failure here, such as the method being absent, a failing invocation or a failed
			// array cast, is logged at FINE and leaves the result null.
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE,
						CLASS_NAME, "getSecondInheritedChannel",
						"Ignored exception getting inherited channels (#2): "+ex, ex
				);
			}
		}
		
		return result;
	}
	
	
	public int getReadTimeOut() {
		return readTimeOut;
	}

	/**
	 * These setters do no validation. Their values are read only while getCFConfigedForInbound
	 * runs, so a change affects only configurations loaded afterwards.
	 */
	public void setReadTimeOut(int readTimeOut) {
		this.readTimeOut = readTimeOut;
	}

	public void setMinThreads(int minThreads) {
		this.minThreads = minThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
}
