/*
 * Picks the Transport for the current connection request, reading the protocol and target from the
 * global context. If no protocol is named, one is chosen from the target, written back to the
 * context, and that protocol's default settings are merged into the request. A getTransport event
 * is then fired so that handlers can supply either a Transport instance or a Transport class. Only
 * when no handler supplies one does the code fall back to a built-in transport chosen by protocol
 * name. When no protocol is found, the event fails, or no transport can be built, the error is
 * logged and thrown as a ConnectionException.
 */
package zero.core.connection.engine;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.config.ProtocolConfig;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.impl.EventTransport;
import zero.core.connection.transports.impl.FileTransport;
import zero.core.connection.transports.impl.FtpTransport;
import zero.core.connection.transports.impl.HttpChannelTransport;
import zero.core.connection.transports.impl.SMTPTransport;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.logging.LogHelper;

/**
 * Factory for Transport objects.
 *
 */
public class TransportFactory {
	
	private static final String CLASS_NAME = TransportFactory.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");

	/**
	 * These are the keys of the event data map. TRANSPORT is also the key that handlers set under
	 * /event/ and that is read back from the event context.
	 */
	public static final String PROTOCOL = "protocol";
	public static final String TRANSPORT = "transport";
	public static final String TARGET = "target";
	public static final String OPERATION = "operation";

	public static final String GET_TRANSPORT = "getTransport";
	
	/**
	 * Return a {@link Transport} object based on the request attributes 
	 *
	 * @return a {@link Transport} object
	 *
	 * @throws ConnectionException
	 */
	public static Transport getTransport() throws ConnectionException {
		if (_logger.isLoggable(Level.FINER)) 
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getTransport", "ENTRY");
		
		// An explicit protocol name takes precedence; the target is consulted only when this is
		// null.
		String protocol = GlobalContext.zget("/connection/request/protocol/_name", (String)null);
	
		if (_logger.isLoggable(Level.FINEST))
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getTransport", "protocol:{0}", new Object[]{protocol});
		
		Object target = GlobalContext.zget("/connection/request/target", null);
		if (protocol == null && target != null)
			protocol = ProtocolConfig.selectProtocol(target.toString());
		
		if (_logger.isLoggable(Level.FINEST))
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getTransport", "target:{0} protocol:{1}", new Object[]{target, protocol});
		
		if (protocol == null) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getTransport", "CWPZC1124", new Object[] {target});
			throw new ConnectionException("Unable to identify protocol for request. Request target:" + target);
		}
		
		// Writing the name back means the context holds the protocol in use, even when it was
		// derived from the target.
		GlobalContext.zput("/connection/request/protocol/_name", protocol);
		
		//Merge in the connection protocol settings
		CollectionUtilities.mergeContext("/connection/request/protocol", "/config/connection/defaults/" + protocol, false);
		
		Map<String, Object> eventData = new HashMap<String, Object>();
		// Target and operation are passed as strings, or as null when they are absent from the
		// context.
		eventData.put(TARGET, target==null? null : target.toString());
		Object operation = GlobalContext.zget("/connection/request/operation", null);
		eventData.put(OPERATION, operation==null? null : operation.toString());
		eventData.put(PROTOCOL, protocol);
		Object eventResult = null;
		try {
			if (_logger.isLoggable(Level.FINEST))
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getTransport", "eventData:{0}", new Object[]{eventData});
	        @SuppressWarnings({ "rawtypes", "unchecked" })
			Map<String, Object> evtCtx = EventEngine.fire(GET_TRANSPORT, eventData, new EventDispatcher() {
				// The parent's own return value is discarded. Whether dispatch continues depends
				// only on the /event/transport check below.
				public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
					super.invoke(handlerInfo);

					if (_logger.isLoggable(Level.FINEST))
						LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "invoke", "handlerInfo:{0}", new Object[]{handlerInfo});

					// Keep dispatching until a handler has supplied a transport
					return !GlobalContext.zcontains( "/event/" + TRANSPORT);
				}
	        });
	        // A null result here means no handler supplied a transport, which leads to the
	        // built-in fallback further down.
	        eventResult = evtCtx.get(TRANSPORT);
			if (_logger.isLoggable(Level.FINEST))
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getTransport", "eventResult:{0}", new Object[]{eventResult});
		}
		catch (FileNotFoundException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getTransport", "CWPZC1110", new Object[] {e}, e);
			throw new ConnectionException("Exception in getTransport event: " + e, e);
		} 
		catch (NoSuchMethodException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getTransport", "CWPZC1110", new Object[] {e}, e);
			throw new ConnectionException("Exception in getTransport event: " + e, e);
		}

		if (eventResult != null) {
			if (_logger.isLoggable(Level.FINEST))
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getTransport", "Using getTransport event result: {0}", new Object[] {eventResult});

			// A ready Transport object is returned as is, with no further checks.
			if (eventResult instanceof Transport) {
				if (_logger.isLoggable(Level.FINER))
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getTransport", "EXIT eventResult:{0}", eventResult);
				return (Transport) eventResult;
			}

			// Any other result, such as a String or a Class that does not implement Transport, is
			// rejected outright rather than falling back to the default transport.
			if (!(eventResult instanceof Class) || !Transport.class.isAssignableFrom((Class)eventResult)) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getTransport", "CWPZC1113", new Object[] {eventResult});
				throw new ConnectionException("Result of getTransport is not valid: " + eventResult);
			}

			try {
				// The class must have an accessible no-argument constructor. An
				// IllegalAccessException or InstantiationException from this call is turned into a
				// ConnectionException.
				Transport newInstance = (Transport)((Class)eventResult).newInstance();
				if (_logger.isLoggable(Level.FINER))
					LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getTransport", "EXIT newInstance:{0}", newInstance);
				return newInstance;
			}
			catch (IllegalAccessException e) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getTransport", "CWPZC1112", new Object[] {eventResult, e}, e);
				throw new ConnectionException("Unable to create transport instance: " + e, e);
			} 
			catch (InstantiationException e) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getTransport", "CWPZC1112", new Object[] {eventResult, e}, e);
				throw new ConnectionException("Unable to create transport instance: " + e, e);
			}
		}
			
		if (_logger.isLoggable(Level.FINEST)) 
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getTransport", "Using default transport for: {0}", new Object[]{protocol});
			
		// The fallback uses exact, case-sensitive matches, so "http" and "https" both get
		// HttpChannelTransport while "HTTP" matches nothing and leads to the exception below.
		Transport transportInstance = null;
		
		//Return a transport based on protocol
		if ("http".equals(protocol) || "https".equals(protocol))
			transportInstance = new HttpChannelTransport();
		else if ("smtp".equals(protocol))
			transportInstance = new SMTPTransport();
		else if ("file".equals(protocol))
			transportInstance = new FileTransport();
		else if ("event".equals(protocol))
			transportInstance = new EventTransport();
		else if ("ftp".equals(protocol))
			transportInstance = new FtpTransport();
		
		if (transportInstance != null) {
			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getTransport", "EXIT transportInstance:{0}", transportInstance);
			return transportInstance;
		}

		// This is reached when no handler supplied a transport and the protocol has no built-in
		// transport, for example a protocol found in config that none of the branches above name.
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getTransport", "CWPZC1114", new Object[] {protocol});
		throw new ConnectionException("Transport for protocol " + protocol + " could not be located.");
	}
}
