/*
 * Runs one outbound connection through a fixed sequence: the constructor stores the request
 * parameters and creates a context zone, connect publishes the request under /connection/request
 * in GlobalContext, and a DestinationEngine is run at each stage. The response getters share
 * waitForResponse, which runs the destination once more and caches cookies, headers and charset
 * from /connection/response. Each public method that reads or writes GlobalContext pushes this
 * engine's zone first and pops it in a finally block, so those paths resolve against this
 * connection's zone. Because destinationEngine is only created in connect, the request must be
 * pushed, through getRequestOutputStream or pushRequestAndPrepareForResponse, before any response
 * getter is called. The static processNewTarget separately resolves "~/", "./" and "../" targets
 * while handling an http or https request.
 */
package zero.core.connection.engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;
import zero.core.utils.URIUtils;

public class ConnectionEngine {

	private static final String CLASS_NAME = ConnectionEngine.class.getCanonicalName();

	private static Logger _logger = Logger.getLogger(CLASS_NAME, 
		Connection.class.getPackage().getName() + ".messages");

	/**
	 * Target published to /connection/request/target by connect.
	 */
	private String resource;
	
	private Connection.Operation operation;
	
	/**
	 * Advanced by pushRequestAndPrepareForResponse and waitForResponse; discard can set DISCARDED
	 * from any state, and nothing resets it.
	 */
	private State engineState = State.INIT;
	
	private String configuredProtocolName;
	
	private Map<String,Object> protocolConfiguration;
	
	private Map<String,List<Object>> requestHeaders;
	
	private List<Cookie> requestCookies;
	
	/**
	 * Created lazily by the first getRequestOutputStream call and later flushed and closed by
	 * pushRequestAndPrepareForResponse.
	 */
	private OutputStream requestOutputStream;
	
	/**
	 * Published only once, by connect; values set after connect has run never reach the context.
	 */
	private Object requestBody;
	
	/**
	 * Set at the start of connect, so the request is published and the destination is created at
	 * most once, even if a later step of connect throws.
	 */
	private boolean haveConnected = false;
	
	/**
	 * Guards waitForResponse so the destination's response stage and the caching of response
	 * fields happen once per engine.
	 */
	private boolean haveWaitedForResponse = false;
	
	/**
	 * This field and the two below are filled by waitForResponse and returned by the getters.
	 */
	private Map<String,List<Object>> responseHeaders;
	
	private List<Cookie> responseCookies;
	
	private String responseCharset;
	
	/**
	 * Per-engine zone created in the constructor; pushContext and popContext switch GlobalContext
	 * to it around each operation.
	 */
	private ConnectionContextZoneHandler.ConnectionContext context;

	private DestinationEngine destinationEngine;

	private ConnectionZoneDiscardHandler endpointDiscardHandler;
	
	/**
	 * Normal progress is INIT to REQUEST_PUSHED to RESPONSE_REQUESTED; DISCARDED is set by discard
	 * regardless of the current state.
	 */
	public enum State {
		INIT, REQUEST_PUSHED, RESPONSE_REQUESTED, DISCARDED
	}

	/**
	 * The constructor only keeps references to the arguments and creates the zone; nothing is
	 * written to the context until connect runs.
	 */
	public ConnectionEngine(String resource, Connection.Operation operation, Map<String,List<Object>> requestHeaders, String protocolName, Map<String,Object> protocolConfig, List<Cookie> requestCookies) throws ConnectionException {

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionEngine", "ENTRY this:{0} resource:{1} operation:{2} requestHeaders:{3} protocolName:{4} protocolConfig:{5} requestCookies:{6}", new Object[] {this, resource, operation, requestHeaders, protocolName, protocolConfig, requestCookies});
		}
		
		this.resource = resource;
		this.operation = operation;
		this.requestHeaders = requestHeaders;
		this.configuredProtocolName = protocolName;
		this.protocolConfiguration = protocolConfig;
		this.requestCookies = requestCookies;
		
		context = ConnectionContextZoneHandler.createContext(this);
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionEngine", "EXIT this:{0} context:{1}", new Object[] {this, context});
		}
	}

	@Override
	public String toString() {
		return super.toString() + "{" + resource + "," + engineState + "}";
	}
	
	public State getState() {

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionEngine", "this:{0} engineState:{1}", new Object[] {this, engineState});
		}
		
		return engineState;
	}
	
	/**
	 * The first call connects and wraps the destination's stream; later calls return the same
	 * wrapper without reconnecting.
	 */
	public OutputStream getRequestOutputStream() throws ConnectionException, IOException {

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getRequestOutputStream", "ENTRY this:{0}", this);
		}

		if (requestOutputStream == null) {
			pushContext();
			try {
				
				// Mark the request body as being supplied through an output stream
				requestBody = ConnectionContextConstants.OUTPUTSTREAM;
				
				// Perform the connection logic
				connect();
				
				// Read while this engine's zone is still pushed, so it sees the value placed there
				// by the destination run inside connect; any non-OutputStream value, including
				// null, is rejected.
				Object outputStreamObj = GlobalContext.zget("/connection/request/outputStream", null);
				if ((outputStreamObj == null) || !(outputStreamObj instanceof OutputStream)) {
					LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "getRequestOutputStream", "CWPZC1117", new Object[] {outputStreamObj, "/connection/request/outputStream"});
					throw new ConnectionException("Request OutputStream not valid: " + outputStreamObj);
				}
				
				// Finally create the output stream with the connection engine object
				requestOutputStream = new ConnectionRequestOutputStream(this, (OutputStream) outputStreamObj);
			} finally {
				popContext();
			}
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getRequestOutputStream", "EXIT this:{0} requestOutputStream:{1}", new Object[] {this, requestOutputStream});
		}
		
		return requestOutputStream;
	}
	
	/**
	 * Has an effect only before the request is published; a later getRequestOutputStream call also
	 * replaces the value with the output-stream marker.
	 */
	public void setRequestBody(Object requestBody) throws ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setRequestBody", "this:{0} requestBody:{1}", new Object[] {this, requestBody});
		}

		this.requestBody = requestBody;
	}
	
	/**
	 * Handles three cases: not yet connected, so connect publishes the body and runs the
	 * destination; connected through an output stream, so the stream is flushed and closed before
	 * the destination runs again; otherwise nothing extra is done.
	 */
	public void pushRequestAndPrepareForResponse() throws IOException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "pushRequestAndPrepareForResponse", "ENTRY this:{0}", new Object[] {this});
		}

		pushContext();
		try {
			
			// Perform the connection logic if the connect() or getRequestOutputStream() methods hadn't already
			if (!haveConnected) {
				connect();
				
			} else if (requestOutputStream != null) {
				// We close the request output stream here
				try {
					requestOutputStream.flush();
					requestOutputStream.close();
					
				} catch (IOException e) {
					if (_logger.isLoggable(Level.FINE)) {
						LogHelper.log(_logger, Level.FINE, CLASS_NAME, "pushRequestAndPrepareForResponse", "this:{0} exception:{1}", new Object[] {this, e.toString()}, e);
					}
					// Rethrown after logging, which skips the state change below while the finally
					// block still pops the zone.
					throw e;
				}
			}
			
			// Set before the destination runs again, so any getState call made during that run
			// already reports REQUEST_PUSHED.
			engineState = State.REQUEST_PUSHED;
			destinationEngine.runDestination();
			
		} finally {
			popContext();
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "pushRequestAndPrepareForResponse", "EXIT this:{0}", new Object[] {this});
		}
	}
	
	/**
	 * Both callers run this before they advance the state, so on the normal path the first
	 * destination run sees INIT.
	 */
	private void connect() throws ConnectionException, IOException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "ENTRY this:{0} haveConnected:{1}", new Object[] {this, Boolean.valueOf(haveConnected)});
		}

		if (!haveConnected) {
			
			haveConnected = true;
			
			GlobalContext.zput("/connection/request/body", requestBody);
			
			// Headers and protocol settings are merged into the context, while body, cookies,
			// target, operation and protocol name are stored as single values.
			CollectionUtilities.mergeIntoContext("/connection/request/headers", requestHeaders, true);
			GlobalContext.zput("/connection/request/cookies", requestCookies);
			GlobalContext.zput("/connection/request/target", resource);
			GlobalContext.zput("/connection/request/operation", operation.toString());
			GlobalContext.zput("/connection/request/protocol/_name", configuredProtocolName);
			if (protocolConfiguration != null) {
				CollectionUtilities.mergeIntoContext("/connection/request/protocol", protocolConfiguration, true);
			}
			
			// The engine passes itself to the destination engine, which is kept for the later
			// REQUEST_PUSHED and RESPONSE_REQUESTED runs.
			destinationEngine = new DestinationEngine(this);
			destinationEngine.runDestination();
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT this:{0} haveConnected:{1}", new Object[] {this, Boolean.valueOf(haveConnected)});
		}
	}
	
	/**
	 * Requires connect to have run, since it uses destinationEngine; the flag is set first so a
	 * failure here is not retried by later getters.
	 */
	@SuppressWarnings("unchecked")
	private void waitForResponse() throws IOException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "waitForResponse", "ENTRY this:{0} haveWaitedForResponse:{1}", new Object[] {this, Boolean.valueOf(haveWaitedForResponse)});
		}

		if (!haveWaitedForResponse) {
			
			haveWaitedForResponse = true;
			
			engineState = State.RESPONSE_REQUESTED;
			destinationEngine.runDestination();
						
			// An empty list is passed as the fallback value when the destination stored no
			// cookies.
			responseCookies = ((List<Cookie>) GlobalContext.zget("/connection/response/cookies", new ArrayList<Cookie>()));
			
			responseHeaders = CollectionUtilities.getHeadersFromContext("/connection/response/headers");
			// Remove any unexpected status lines
			responseHeaders.remove(null);
		
			// Retrieve the response character set and store it
			Object defaultCharset = GlobalContext.zget("/connection/response/defaultCharset", null);
			// The charset is derived from the response headers, with the context's default charset
			// passed as a string or null; it is cached for the As, Reader and InputStream getters.
			responseCharset = MIMEUtilities.getCharacterEncoding(responseHeaders, (defaultCharset == null) ? null : defaultCharset.toString());
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "waitForResponse", "EXIT this:{0} haveWaitedForResponse:{1}", new Object[] {this, Boolean.valueOf(haveWaitedForResponse)});
		}
	}
	
	/**
	 * Any of the response getters can be called first; each calls waitForResponse, which does the
	 * real work only once.
	 */
	public String getResponseStatus() throws IOException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseStatus", "ENTRY this:{0}", this);
		}

		pushContext();
		try {
			waitForResponse();
			
			Object responseStatus = GlobalContext.zget("/connection/response/status", null);
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseStatus", "EXIT this:{0} responseStatus:{1}", new Object[] {this, responseStatus});
			}
			// The stored status is returned through toString, or null when none is stored.
			return (responseStatus == null) ? null : responseStatus.toString();
			
		} finally {
			popContext();
		}
	}
	
	/**
	 * Returns the cached map itself, so changes made by a caller are seen by later calls.
	 */
	public Map<String, List<Object>> getResponseHeaders() throws IOException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseHeaders", "ENTRY this:{0}", this);
		}

		pushContext();
		try {
			waitForResponse();
			
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseHeaders", "EXIT this:{0} responseHeaders:{1}", new Object[] {this, responseHeaders});
			}
			return responseHeaders;
			
		} finally {
			popContext();
		}
	}
	
	public List<Cookie> getResponseCookies() throws IOException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseCookies", "ENTRY this:{0}", this);
		}

		pushContext();
		try {
			waitForResponse();
			
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseCookies", "EXIT this:{0} responseCookies:{1}", new Object[] {this, responseCookies});
			}
			return responseCookies;
			
		} finally {
			popContext();
		}
	}
	
	/**
	 * Unlike the As, Reader and InputStream getters, this reads the whole body path and ignores
	 * /connection/response/valuePath.
	 */
	public Object getResponse() throws IOException, ConnectionException {
		
		Object result;
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponse", "ENTRY this:{0}", this);
		}

		Object responseBody;
		pushContext();
		try {
			waitForResponse();
			
			responseBody = GlobalContext.zget("/connection/response/body", null);
			
		} finally {
			popContext();
		}

		// Wrapping happens after the zone has been popped, since it only needs the body object
		// already read.
		if (responseBody instanceof InputStream) {
			result = wrapBodyInputStreamIfNecessary((InputStream)responseBody);
				
		} else if (responseBody instanceof Reader) {
			result = wrapBodyReaderIfNecessary((Reader)responseBody);
	
		} else {
			result = responseBody;
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponse", "EXIT this:{0}", new Object[] {this, result});
		}
		return result;
	}
	
	/**
	 * A non-null overrideCharset wins over the charset cached from the response; the body is
	 * selected through getResponseBodyUsingValuePath.
	 */
	public byte[] getResponseAsBytes(String overrideCharset) throws IOException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseAsBytes", "ENTRY this:{0} overrideCharset:{1}", new Object[] {this, overrideCharset});
		}

		pushContext();
		try {
			waitForResponse();
			
			String charset = (overrideCharset == null) ? responseCharset : overrideCharset;
			byte[] result = DataUtilities.convertToBytes(getResponseBodyUsingValuePath(), charset);
			
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseAsBytes", "EXIT this:{0} result:{1}", new Object[] {this, result});
			}
			return result;
			
		} finally {
			popContext();
		}
	}
	
	public String getResponseAsString(String overrideCharset) throws IOException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseAsString", "ENTRY this:{0} overrideCharset:{1}", new Object[] {this, overrideCharset});
		}

		pushContext();
		try {
			waitForResponse();
			
			String charset = (overrideCharset == null) ? responseCharset : overrideCharset;
			String result = DataUtilities.convertToString(getResponseBodyUsingValuePath(), charset);
			
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseAsString", "EXIT this:{0} result:{1}", new Object[] {this, result});
			}
			return result;
			
		} finally {
			popContext();
		}
	}
	
	/**
	 * The converted reader goes through the same wrapping rule as getResponse, so an in-memory
	 * StringReader comes back unwrapped.
	 */
	public Reader getResponseReader(String overrideCharset) throws IOException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseReader", "ENTRY this:{0} overrideCharset:{1}", new Object[] {this, overrideCharset});
		}

		pushContext();
		try {
			waitForResponse();
			
			String charset = (overrideCharset == null) ? responseCharset : overrideCharset;
			Reader result = wrapBodyReaderIfNecessary(DataUtilities.convertToReader(getResponseBodyUsingValuePath(), charset));
			
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseReader", "EXIT this:{0} result:{1}", new Object[] {this, result});
			}
			return result;
			
		} finally {
			popContext();
		}
		
	}
	
	/**
	 * Same charset and value-path rules as getResponseReader, with the stream wrapping rule
	 * applied to the converted stream.
	 */
	public InputStream getResponseInputStream(String overrideCharset) throws IOException, ConnectionException {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseInputStream", "ENTRY this:{0} overrideCharset:{1}", new Object[] {this, overrideCharset});
		}

		pushContext();
		try {
			waitForResponse();
			
			String charset = (overrideCharset == null) ? responseCharset : overrideCharset;			
			InputStream result = wrapBodyInputStreamIfNecessary(DataUtilities.convertToInputStream(getResponseBodyUsingValuePath(), charset));
			
			if (_logger.isLoggable(Level.FINER)) {
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseInputStream", "EXIT this:{0} result:{1}", new Object[] {this, result});
			}
			return result;
			
		} finally {
			popContext();
		}
	}
	
	/**
	 * Must run while this engine's zone is pushed; every caller here calls it inside a push and
	 * pop pair.
	 */
	private Object getResponseBodyUsingValuePath() {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseBodyUsingValuePath", "ENTRY this:{0}", new Object[] {this});
		}

		Object result;
		Object valuePath = GlobalContext.zget("/connection/response/valuePath", null);
		if (valuePath == null) {
			result = GlobalContext.zget("/connection/response/body", null);
			
		} else {
			// The value path is appended after '#', for example a valuePath of "a/b" reads
			// "/connection/response/body#a/b".
			result = GlobalContext.zget("/connection/response/body#" + valuePath, null);
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getResponseBodyUsingValuePath", "EXIT this:{0} result:{1}", new Object[] {this, result});
		}
		return result; 
	}
	
	/**
	 * Null stays null, ByteArrayInputStream is returned as is, and any other stream is wrapped
	 * together with this engine.
	 */
	private InputStream wrapBodyInputStreamIfNecessary(InputStream body) {
		
		InputStream result;
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "wrapBodyInputStreamIfNecessary", "ENTRY this:{0} body:{1}", new Object[] {this, body});
		}

		if (body == null) {
			result = null;
			
		} else if (body instanceof ByteArrayInputStream) {
			// In-memory streams are returned unwrapped
			result = body;
			
		} else {
			result = new ConnectionResponseInputStream(this, body);
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "wrapBodyInputStreamIfNecessary", "EXIT this:{0} result:{1}", new Object[] {this, result});
		}
		return result; 
	}
	
	/**
	 * Null stays null, StringReader is returned as is, and any other reader is wrapped together
	 * with this engine.
	 */
	private Reader wrapBodyReaderIfNecessary(Reader body) {
		
		Reader result;
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "wrapBodyReaderIfNecessary", "ENTRY this:{0} body:{1}", new Object[] {this, body});
		}

		if (body == null) {
			result = null;
			
		} else if (body instanceof StringReader) {
			// In-memory readers are returned unwrapped
			result = body;
			
		} else {
			result = new ConnectionResponseReader(this, body);
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "wrapBodyReaderIfNecessary", "EXIT this:{0} result:{1}", new Object[] {this, result});
		}
		return result; 
	}
	
	/**
	 * Must be paired with popContext; every caller here pops in a finally block so an exception
	 * cannot leave the zone pushed.
	 */
	protected void pushContext() {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "pushContext", "this:{0}", new Object[] {this});
		}

		ConnectionContextZoneHandler.pushContext(context);
	}
	
	protected void popContext() {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "popContext", "this:{0}", new Object[] {this});
		}

		ConnectionContextZoneHandler.popContext(context);
	}
	
	/**
	 * Kept so discard can call the handler and then remove it from the same zone it was added to.
	 */
	protected void setEndpointDiscardHandler(ConnectionZoneDiscardHandler handler) {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setEndpointDiscardHandler", "this:{0} handler:{1} endpointDiscardHandler:{2}", new Object[] {this, handler, endpointDiscardHandler});
		}

		endpointDiscardHandler = handler;
		
		// Add the discardhandler to the currently associated context zone
		context.addDiscardHandler(handler);
	}
	
	/**
	 * The state changes even when no handler is set; the handler is cleared after use, so a second
	 * call only sets DISCARDED again.
	 */
	public void discard() {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "ENTRY this:{0} endpointDiscardHandler:{1}", new Object[] {this, endpointDiscardHandler});
		}

		// Set the state to DISCARDED
		engineState = State.DISCARDED;
		
		// Now the handler can carry out the discard operation 
		if (endpointDiscardHandler != null) {
			endpointDiscardHandler.discard();
			
			// Remove the discardhandler from the currently associated context zone
			context.removeDiscardHandler(endpointDiscardHandler);
			
			endpointDiscardHandler = null;
		}

		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "EXIT this:{0}", new Object[] {this});
		}
	}
	
	protected void setHandlerConfigurationMap(Map<String, Object> handlerConfiguration) {
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setHandlerConfigurationMap", "this:{0} handlerConfiguration:{1}", new Object[] {this, handlerConfiguration});
		}

		context.setConfiguration(handlerConfiguration);
	}
	
	/**
	 * Only relative targets under an http or https request are changed; a null target, another
	 * scheme or a missing request path returns the target unchanged, and targets without a "~/",
	 * "./" or "../" prefix also pass through.
	 */
	public static String processNewTarget(String target) {
		
		String result;
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "processNewTarget", "ENTRY target:{0}", target);
		}

		String scheme = (String) GlobalContext.zget("/request/scheme", null);
		String requestPath = (String) GlobalContext.zget("/request/path", null);
		
		if ((!"http".equals(scheme) && !"https".equals(scheme)) ||
				(target == null) ||
				(requestPath == null)) {
			result = target;
		
		} else {
			// For http/https, check whether the target is relative to the root or to the handler
			boolean isRelativeToRoot = target.startsWith("~/");
			boolean isRelativeToHandler = target.startsWith("./") || target.startsWith("../");
			
			if (!isRelativeToRoot && !isRelativeToHandler) {
				result = target;
			
			} else {
				// The query is split off and appended verbatim at the end, without decoding, for
				// example "./a%20b/c?x=1" gives path "./a%20b/c" and query "?x=1".
				int queryIndex = target.indexOf('?');
				String targetPath = (queryIndex < 0) ? target : target.substring(0, queryIndex);
				String targetQuery = (queryIndex < 0) ? "" : target.substring(queryIndex);
				
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "processNewTarget", "targetWithoutQuery:{0} targetQuery:{1}", new Object[] {targetPath, targetQuery});
				}
				
				StringBuilder decodedPath = new StringBuilder();
				
				// Strip the leading '~' from a root-relative target
				if (isRelativeToRoot) {
					// "~/x" becomes "/x", which splits into "" and "x" and rebuilds as "//x"
					// before the leading slash is removed, leaving "/x".
					targetPath = targetPath.substring(1);
				}
				
				// String.split drops trailing empty parts, so "./a/" rebuilds as "./a" and loses
				// its trailing slash.
				String[] pathParts = targetPath.split("/");
				for(String pathPart : pathParts) {
					// Decode each path part before the path is converted to a URI
					decodedPath.append('/');
					try {
						// URLDecoder also turns '+' into a space, so "a+b" becomes "a b".
						decodedPath.append(URLDecoder.decode(pathPart, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						// This should never occur
						throw new RuntimeException(e);
					}
				}
				// Removes the slash added before the first part, for example "/./a b/c" becomes
				// "./a b/c".
				decodedPath.deleteCharAt(0);
				
				// Convert the decoded path to a relative/absolute URI
				String decodedRelativePath = URIUtils.getRelativeUri(decodedPath.toString(), false);
				
				if (_logger.isLoggable(Level.FINEST)) {
					LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "processNewTarget", "decodedPath:{0} decodedRelativePath:{1}", new Object[] {decodedPath, decodedRelativePath});
				}
				
				// The decoded path passes through URIUtils.getRelativeUri and then getAbsoluteUri,
				// and the query string is appended after that.
				String absoluteTargetWithoutQuery = URIUtils.getAbsoluteUri(decodedRelativePath, true);
				
				result =  absoluteTargetWithoutQuery + targetQuery;
			}
		}
		
		if (_logger.isLoggable(Level.FINER)) {
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "processNewTarget", "EXIT result:{0}", result);
		}
		return result; 
	}
}
