package zero.core.connection;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.engine.ConnectionEngine;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.CookieUtilities;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;

/**
 * A request/response wrapper driven by ConnectionState. Request-side setters work only in
 * PRECONNECT, response-side getters only after a send, and each body read is allowed once.
 * Instances keep mutable state without synchronization, so each one is meant to be used by a
 * single thread through one lifecycle.
 */
public class Connection implements Closeable
{
	// _logger setup
	private static final String CLASS_NAME = Connection.class.getCanonicalName();
	/**
	 * Set once in the static block, with the package's messages bundle, so message keys such as
	 * INVALID_CONNECTION_STATE in assertState can be resolved for localized logging.
	 */
	private static Logger _logger;
	static { _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName()+".messages"); }
	
	/** 
	 * The ConnectionState describes the possible states of the 
	 * Connection object and allows the connection object to determine
	 * which methods may be called for setting up the request, which
	 * methods may be called for reading the response, and when the
	 * Connection object is closed.
	 * <p>
	 * In the common lifecycle, the Connection object is created in the
	 * PRECONNECT state, optional request headers and cookies are set,
	 * and Connection.send() or Connection.getResponse() is invoked,
	 * which moves the connection to the CONNECTED state.  Reading the
	 * response body moves it to the RESPONDED state.
	 * </p>
	 * <p>
	 * Alternatively, after the request headers are set, the request body
	 * is supplied through Connection.setRequestBody() or
	 * Connection.getRequestBodyOutputStream(), which moves the connection
	 * to the PRECONNECT_BODYSET state.  From there the response is 
	 * obtained as in the common lifecycle.
	 * </p>
	 * <p>
	 * While an operation is in progress the state is EXCEPTION; it stays
	 * EXCEPTION if the operation fails.  Connection.close() moves the
	 * connection to the CLOSED state unless it is in the EXCEPTION state.
	 * </p>
 	 * If the Connection object in is an inappropriate state for 
 	 * the method that is invoked, the method will throw an 
 	 * IllegalStateException.
	 */
	public static enum ConnectionState { PRECONNECT, PRECONNECT_BODYSET, CONNECTED,
				RESPONDED, EXCEPTION, CLOSED }
	
	/**
	 * Operation is an enumeration that identifies
	 * the method type to use for this connection.
	 */
	public static enum Operation { GET, POST, PUT, DELETE, HEAD }
	
	/** 
	 * Converts supported inputs to the Operation enum. 
	 * Case and whitespace are ignored.
	 * @param operation the operation to convert to Operation enum
	 * @return the operation enum value, or null if not found
	 */
	public static Operation toOperation( Object operation )
	{
		// A null input gives null, not an exception, as does any name outside the enum. For
		// example " post " becomes POST, and "patch" gives null.
		if (operation == null)
			return null;
		try {
			// Any object is accepted and matched by its toString(), so an Operation value or a
			// String naming one both work.
			return Operation.valueOf(operation.toString().trim().toUpperCase());
		}
		catch (IllegalArgumentException ex) {
			// An unknown name is reported as null instead of rethrowing, so callers must check the
			// result before using it.
			return null;
		}
	}
	
	/**
	 * Issue an HTTP GET against the resourceURL provided
	 * @param resource the resource URL, may contain URL parameters
	 * @param headers the request headers, may be null
	 * @return a response object, will never be null
	 * @throws IOException
	 * @throws ConnectionException
	 */
	public static Response doGET( String resource, Map<String, List<Object>> headers )
	throws IOException, ConnectionException
	{
		// Every log call is guarded by isLoggable so that the argument array and the toString()
		// calls are not built when FINE is off.
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "doGET", 
					"resource:{0} headers:{1}", new Object[] {resource, headers});

		return call(Operation.GET, resource, headers, null);
	}
	
	/**
	 * Issue an HTTP GET against the resourceURL provided
	 * @param resource the resource URL, may contain URL parameters
	 * @return a response object, will never be null
	 * @throws IOException
	 * @throws ConnectionException
	 */
	public static Response doGET( String resource )
	throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "doGET", 
							"resource:{0}", new Object[] {resource});

		// The cast picks the Map overload of call() for a null literal. Every static helper ends
		// in the same call() path.
		return call(Operation.GET, resource, (Map<String, List<Object>>)null, null);
	}

	/**
	 * Issue an HTTP POST against the resourceURL provided
	 * @param resource the resource URL, may contain URL parameters
	 * @param headers the request headers, may be null
	 * @param body the request body
	 * @return a response object, will never be null
	 * @throws IOException
	 * @throws ConnectionException
	 */
	public static Response doPOST( String resource, 
										Map<String, List<Object>> headers, 
										Object body )
	throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "doPOST", 
					"resource:{0} headers:{1} body:{2}", new Object[] {resource, headers, body});

		return call(Operation.POST, resource, headers, body);
	}
	
	/**
	 * Issue an HTTP POST against the resourceURL provided
	 * @param resource the resource URL, may contain URL parameters
	 * @param body the request body
	 * @return a response object, will never be null
	 * @throws IOException
	 * @throws ConnectionException
	 */
	public static Response doPOST( String resource, Object body )
	throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "doPOST", 
				"resource:{0} body:{1}", new Object[] {resource, body});

		return call(Operation.POST, resource, (Map<String, List<Object>>)null, body);
	}

	/**
	 * Issue an HTTP PUT against the resourceURL provided
	 * @param resource the resource URL, may contain URL parameters
	 * @param headers the request headers, may be null
	 * @param body the request body
	 * @return a response object, will never be null
	 * @throws IOException
	 * @throws ConnectionException
	 */
	public static Response doPUT( String resource, 
									   Map<String, List<Object>> headers, 
									   Object body )
	throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "doPUT", 
					"resource:{0} headers:{1} body:{2}", new Object[] {resource, headers, body});

		return call(Operation.PUT, resource, headers, body);
	}
	
	/**
	 * Issue an HTTP PUT against the resourceURL provided
	 * @param resource the resource URL, may contain URL parameters
	 * @param body the request body
	 * @return a response object, will never be null
	 * @throws IOException
	 * @throws ConnectionException
	 */
	public static Response doPUT( String resource, Object body )
	throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "doPUT", 
				"resource:{0} body:{1}", new Object[] {resource, body});

		return call(Operation.PUT, resource, (Map<String, List<Object>>)null, body);
	}


	/**
	 * Issue an HTTP DELETE against the resourceURL provided
	 * @param resource the resource URL, may contain URL parameters
	 * @param headers the request headers, may be null
	 * @return a response object, will never be null
	 * @throws IOException
	 * @throws ConnectionException
	 */
	public static Response doDELETE( String resource, Map<String, List<Object>> headers )
	throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "doDELETE", 
				"resource:{0} headers:{1}", new Object[] {resource, headers});

		return call(Operation.DELETE, resource, headers, null);
	}


	/**
	 * Issue an HTTP DELETE against the resourceURL provided
	 * @param resource the resource URL, may contain URL parameters
	 * @return a response object, will never be null
	 * @throws IOException
	 * @throws ConnectionException
	 */
	public static Response doDELETE( String resource )
	throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "doDELETE", "resource:{0}", new Object[] {resource});

		return call(Operation.DELETE, resource, (Map<String, List<Object>>)null, null);
	}

	/**
	 * The shared body of the static helpers: build, add headers, set the body only when one is
	 * given, then send. On success the Connection is not closed here: the caller owns it through
	 * the returned Response and should close that. On failure it is closed here.
	 */
	private static Response call( Operation operation, 
										String resource, 
										Map<String, List<Object>> headers, 
										Object body )
	throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "call", 
					"ENTRY operation:{0} resource:{1} headers:{2} body:{3}", new Object[] {operation, resource, headers, body});

		// Declared outside the try so the finally block can log it. If any step throws, it stays
		// null and no Response reaches the caller.
		Response resp = null;
		Connection connection = null;
		try {
			connection = new Connection(resource, operation);
			connection.addRequestHeaders(headers);
			// With a null body, setRequestBody is skipped. The connection stays in PRECONNECT, and
			// the engine is created later by the Response constructor instead.
			if (body != null)
				connection.setRequestBody(body);
			// Goes through getResponse rather than send, so this is the only place the request is
			// pushed. The result cannot be null here, because the state is PRECONNECT or
			// PRECONNECT_BODYSET.
			resp = connection.getResponse();
			return resp;
		}
		finally {
			// The caller has no reference to a connection that failed, so it is released here.
			if (resp == null && connection != null)
				connection.close();
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "call", "EXIT resp:{0}", new Object[]{resp});
		}
	}
	
	@Override
	public String toString ()
	{
		// Used in every log message. At the constructor's ENTRY log, the resource field is still
		// null, because it is assigned only after that log call.
		return super.toString()+"{"+resource+","+operation+","+connectionState+"}";
	}
	
	/**
	 * Field initializers run before the constructor bodies, so every new Connection starts as GET
	 * in PRECONNECT with empty header and cookie collections.
	 */
	private Operation operation = Operation.GET;
	private ConnectionState connectionState = ConnectionState.PRECONNECT;
	private String resource;
	/**
	 * Header keys are matched exactly by HashMap, so "Accept" and "accept" are separate entries
	 * here.
	 */
	private Map<String, List<Object>> requestHeaders = new HashMap<String, List<Object>>();
	private List<Cookie> requestCookies = new ArrayList<Cookie>();

	/**
	 * Null until a body is set or the request is sent, and set back to null by close(). Response
	 * getters use it without a null check.
	 */
	private ConnectionEngine engine;
	/**
	 * Set only by send(). getResponse() uses it as the marker that the request has already been
	 * pushed.
	 */
	private Response response;
	
	/**
	 * Both stay null until setProtocolConfiguration is called, and they are handed to the engine
	 * as they are.
	 */
	private String configuredProtocolName;
	private Map<String, Object> protocolConfiguration;
	
	/**
	 * Creates a Connection object with the resource provided.  The
	 * default operation (GET) will be applied.
	 * @param resource contains the resource URL
	 * and includes all URL query parameters.
	 */
	public Connection( String resource )
	{
		if (_logger.isLoggable(Level.FINE)) {
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, 
					"Connection", "ENTRY this:{0} resource:{1}", new Object[]{this, resource} );
		}
		// The constructor and setResource both pass the URL through processNewTarget, so the
		// stored resource never bypasses that step.
		this.resource = ConnectionEngine.processNewTarget(resource);

		if (_logger.isLoggable(Level.FINE)) {
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "Connection", "EXIT this:{0} this.resource:{1}", new Object[]{this, this.resource});
		}
	}

	/**
	 * Creates a Connection object with the resource provided.  An operation
	 * is also supplied.
	 * @param resource contains the resource URL and includes all URL 
	 * query parameters.
	 * @param operation contains the operation to use with this request
	 */
	public Connection( String resource, Operation operation )
	{
		// Delegates first so the resource is processed and logged before the operation is stored.
		// The operation is assigned without a null check.
		this(resource);
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "Connection", "this:{0} operation:{1}", new Object[]{this, operation} );
		this.operation = operation;
	}
	
	/**
	 * Returns the current connection state
	 * @return the current connection state
	 */
	public ConnectionState getConnectionState ()
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getConnectionState", "this:{0} connectionState:{1}", new Object[]{this, connectionState});
		return connectionState;
	}
	
	/**
	 * Returns the resource url for this connection.  The 
	 * resource url may contain the query parameters or path 
	 * variables as specified in the constructor or via the 
	 * setResource method. 
	 * @return the resource url
	 */
	public String getResource ()
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResource", "this:{0} resource:{1}", new Object[]{this, resource});
		return resource;
	}

	/**
	 * Returns the http operation that will be sent to the resourceUrl.
	 * @return the operation that will be sent via http
	 */
	public Operation getOperation () 
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getOperation", "this:{0} operation:{1}", new Object[]{this, operation});
		return operation;
	}
	
	/**
	 * Returns the request header values for a given request header.
	 * @param key the header key name.
	 * @return the request header value or null if none exist 
	 */
	public List<Object> getRequestHeader (String key)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestHeader", 
					"ENTRY this:{0} key:{1}", new Object[]{this, key});
		
		List<Object> values = requestHeaders.get(key);
		// Returns a copy, so a caller who changes the returned list does not change the headers
		// that will be sent. An absent key gives null, not an empty list.
		List<Object> result = values == null ? null : new ArrayList<Object>(values);
		
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestHeader", 
					"EXIT this:{0} result:{1}", new Object[]{this, result});
		
		return result;
	}
	
	/**
	 * Returns the keys for the current request headers. 
	 * @return the currently set request header keys
	 */
	public Set<String> getRequestHeaderKeys ()
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestHeaderKeys", "ENTRY this:{0}", new Object[]{this});
		
		// A copy of the key set. Removing from it does not remove headers; use removeRequestHeader
		// for that.
		Set<String> result = new HashSet<String>(requestHeaders.keySet());
		
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestHeaderKeys", "EXIT this:{0} result:{1}", new Object[]{this, result});
		
		return result;
	}

	/**
	 * Returns a list containing copies of all cookies that will be 
	 * sent to the server.
	 * @return a list containing all cookies to be sent
	 */
	public List<Cookie> getRequestCookies ()
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestCookies", "ENTRY this:{0}", new Object[]{this});
		List<Cookie> result = CookieUtilities.cloneCookies(requestCookies);
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestCookies", "EXIT this:{0} result:{1}", new Object[]{this, result});
		return result;
	}
	
	/** 
	 * Returns the names of all the currently set request cookies
	 * @return the names of all the currently set request cookies
	 */
	public Set<String> getRequestCookieNames ()
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestCookieNames", "ENTRY this:{0}", new Object[]{this});

		Set<String> result = CookieUtilities.getCookieNames(requestCookies);

		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestCookieNames", "EXIT this:{0} result:{1}", new Object[]{this, result});
		return result;
		
	}

	/**
	 * Returns copies of the request cookies with the given name.
	 * @param name the name of the cookie to fetch
	 * @return the cookies by that name, null if the named cookie was not found
	 */
	public List<Cookie> getRequestCookie (String name)
	{
		
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestCookie", "ENTRY this:{0} name:{1}", new Object[]{this, name});

		List<Cookie> values = CookieUtilities.getCookies(requestCookies, name);

		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestCookie", "EXIT this:{0} values:{1}", new Object[]{this, values });

		// An empty match is reported as null to match the documented contract. Callers must
		// therefore null-check instead of testing for emptiness.
		return values.size() == 0 ? null : CookieUtilities.cloneCookies(values);
	}

	/**
	 * Sets the operation (POST/GET/etc) for this request.
	 * The Connection must be in the PRECONNECT state to allow this method to
	 * be called.  Invoking this method after PRECONNECT state will cause an 
	 * IllegalStateException to be thrown.
	 * See the class documentation for details on acceptable call sequences.
	 * @param operation the operation to use with this request
	 */
	public void setOperation (Operation operation) 
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setOperation", "ENTRY this:{0} operation:{1}", new Object[]{this, operation});
		// Only PRECONNECT is allowed. Once a body is set the engine has already been built with
		// the operation, so a later change could not reach it.
		assertState("setOperation", ConnectionState.PRECONNECT);
		this.operation = operation;

		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setOperation", "EXIT this:{0} this.operation:{1}", new Object[]{this, this.operation});

	}


	/**
	 * Sets the resource (URL) for this request.
	 * The Connection must be in the PRECONNECT state to allow this method to
	 * be called.  Invoking this method after PRECONNECT state will cause an 
	 * IllegalStateException to be thrown.
	 * See the class documentation for details on acceptable call sequences.
	 * @param resource the resource URL for this connection
	 */
	public void setResource (String resource) 
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setResource", "ENTRY this:{0} resource:{1}", new Object[]{this, resource});
		assertState("setResource", ConnectionState.PRECONNECT);
		// Same state rule as setOperation. The engine is created from the resource, so the
		// resource is fixed from PRECONNECT_BODYSET onward.
		this.resource = ConnectionEngine.processNewTarget(resource);
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setResource", "EXIT this:{0} this.resource:{1}", new Object[]{this, this.resource});
	}
	
	/**
	 * Sets additional protocol specific configuration parameters for this connection.
	 * The parameters are copied.  The Connection must be in the PRECONNECT state to 
	 * allow this method to be called.
	 * 
	 * @param protocol the protocol id
	 * @param parameters the protocol specific parameters, may be null
	 */
	public void setProtocolConfiguration (String protocol, Map<String, Object> parameters)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setProtocolConfiguration", 
				"ENTRY this:{0} protocol:{1} parameters:{2}", new Object[]{this, protocol, parameters});
		
		assertState("setProtocolConfiguration", ConnectionState.PRECONNECT);
		
		// Each call replaces the previous protocol name and configuration; parameters are not
		// merged across calls.
		configuredProtocolName = protocol;
		// A new map is created even when parameters is null. After this call the engine always
		// receives a non-null, possibly empty, configuration.
		protocolConfiguration = new HashMap<String,Object>();
		
		if (parameters != null) {
			CollectionUtilities.mergeMaps(protocolConfiguration, parameters, true);
		}
		
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setProtocolConfiguration", 
						"EXIT this:{0} configuredProtocolName:{1} protocolConfiguration:{2}", new Object[]{this, configuredProtocolName, protocolConfiguration});
	}

	
	/** 
	 * Sets a request header field to a set of values.
	 * The Connection must be in the PRECONNECT state
	 * to allow this method to be called.  Invoking this
	 * method after PRECONNECT state will cause an 
	 * IllegalStateException to be thrown.
	 * <p>
	 * Calling this method replaces any request header with that 
	 * same key; null values are ignored.  If you wish to add values
	 * to an existing request header, use the addRequestHeader() method.
	 * </p>
	 * See the class documentation for details on acceptable call sequences.
	 * @param key the header field name
	 * @param values the values for the header field.
	 */
	public void setRequestHeader (String key, List<Object> values)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setRequestHeader", "ENTRY this:{0} key:{1} values:{2}", new Object[]{this, key, values});
		
		assertState("setRequestHeader", ConnectionState.PRECONNECT);
		// A null values list is a no-op and leaves any existing header in place. An empty list, by
		// contrast, stores an empty header. Either way the list is copied, so later edits by the
		// caller have no effect.
		if (values != null) {
			requestHeaders.put(key, new ArrayList<Object>(values));
		}
		
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setRequestHeader", "EXIT this:{0} requestHeaders:{1}", new Object[]{this, requestHeaders});
	}
	
	/**
	 * Removes all request header values with that key name.
	 * @param key the key for the request header to remove
	 * @return the removed request header values
	 */
	public List<Object> removeRequestHeader (String key)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "removeRequestHeader", "ENTRY this:{0} key:{1}", new Object[]{this, key});
		
		assertState("removeRequestHeader", ConnectionState.PRECONNECT);
		// HashMap.remove returns null when the key was not present, so null here means nothing was
		// removed.
		List<Object> result = requestHeaders.remove(key);
		
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "removeRequestHeader", "EXIT this:{0} result:{1} requestHeaders:{2}", new Object[]{this, result, requestHeaders});

		return result;
	}
	
	/** 
	 * Adds a value to a request header field.
	 * <p>
	 * If any value(s) previously exist for this key, the 
	 * new value will be appended to the end of the current list.  
	 * If this key had no previous value(s), then the new value 
	 * will be the only value.
	 * </p>
	 * The Connection must be in the PRECONNECT state
	 * to allow this method to be called.  Invoking this
	 * method after PRECONNECT state will cause an 
	 * IllegalStateException to be thrown.
	 * See the class documentation for details on acceptable call sequences.
	 * @param key the header field name
	 * @param value a value for this header field
	 */
	public void addRequestHeader (String key, Object value)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "addRequestHeader", "ENTRY this:{0} key:{1} value:{2}", new Object[]{this, key, value});
		
		assertState("addRequestHeader", ConnectionState.PRECONNECT);
		// Appends rather than replaces. Use setRequestHeader to overwrite the values for a key.
		CollectionUtilities.addToHeaders(requestHeaders, key, value);
			
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "addRequestHeader", "EXIT this:{0} requestHeaders:{1}", new Object[]{this, requestHeaders});
	}
	
	/** 
	 * Adds request header fields to the list of request headers.
	 * For the key for each header in the given set, the values in
	 * the given header set with that key will be appended to the end
	 * of the current list.  
	 * <p>
	 * The Connection must be in the PRECONNECT state to allow this 
	 * method to be called.  Invoking this
	 * method after PRECONNECT state will cause an 
	 * IllegalStateException to be thrown.
	 * </p>
	 * See the class documentation for details on acceptable call sequences.
	 * @param headers the header fields and their values to add
	 */
	public void addRequestHeaders (Map<String, List<Object>> headers)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "addRequestHeaders", "ENTRY this:{0} headers:{1}", new Object[]{this, headers});
		
		assertState("addRequestHeaders", ConnectionState.PRECONNECT);
		// Merges every key of the given map into the current headers. call() passes its headers
		// argument straight through, including null.
		CollectionUtilities.addToHeaders(requestHeaders, headers);
		
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "addRequestHeaders", "EXIT this:{0} requestHeaders:{1}", new Object[]{this, requestHeaders});
	}
	
	/**
	 * Adds a copy of a cookie to be sent along with the HTTP request.  The Connection
	 * must be in the PRECONNECT state to allow this method to be called.  Invoking this
	 * method after PRECONNECT state will cause an IllegalStateException to be thrown.
	 * A null cookie is ignored.
	 * See the class documentation for details on acceptable call sequences.
	 * @param cookie the cookie to be sent to the server
	 */
	public void addRequestCookie (Cookie cookie)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "addRequestCookie", "ENTRY this:{0} cookie:{1}", new Object[]{this, cookie});
			
		assertState("addRequestCookie", ConnectionState.PRECONNECT);
		// A null cookie is ignored silently instead of being stored, so the cookie list never
		// holds null entries from this path.
		if (cookie != null) {
			// Stores the result of clone(), not the caller's object, so later edits to the
			// caller's cookie do not change what is sent.
			requestCookies.add((Cookie)cookie.clone());
		}
		
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "addRequestCookie", "EXIT this:{0} requestCookies:{1}", new Object[]{this, requestCookies});
	}

	/**
	 * Adds copies of the cookies to be sent along with the HTTP request.  The Connection
	 * must be in the PRECONNECT state to allow this method to be called.  Invoking this
	 * method after PRECONNECT state will cause an IllegalStateException to be thrown.
	 * See the class documentation for details on acceptable call sequences.
	 * @param cookies List of cookies to be sent to the server, may be null
	 */
	public void addRequestCookies (List<Cookie> cookies)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "addRequestCookies", "ENTRY this:{0} cookies:{1}", new Object[]{this, cookies});
			
		// The state check runs even for a null list, so calling this after PRECONNECT throws
		// regardless of the argument.
		assertState("addRequestCookies", ConnectionState.PRECONNECT);
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// Each element goes through addRequestCookie, which checks the state again, skips
				// nulls and clones.
				addRequestCookie(cookie);
			}
		}

		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "addRequestCookies", "EXIT this:{0} requestCookies:{1}", new Object[]{this, requestCookies});
	}
	
	/**
	 * Replaces the cookies to be sent along with the HTTP request.  The Connection
	 * must be in the PRECONNECT state to allow this method to be called.  Invoking this
	 * method after PRECONNECT state will cause an IllegalStateException to be thrown.
	 * See the class documentation for details on acceptable call sequences.
	 * @param cookies List of cookies to be sent to the server
	 */
	public void setRequestCookies (List<Cookie> cookies)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setRequestCookies", "ENTRY this:{0} cookies:{1}", new Object[]{this, cookies});
			
		assertState("setRequestCookies", ConnectionState.PRECONNECT);
		// Clears first, so a null or empty argument leaves no request cookies at all.
		requestCookies.clear();
		addRequestCookies(cookies);
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setRequestCookies", "EXIT this:{0} requestCookies:{1}", new Object[]{this, requestCookies});
	}
	
	/**
	 * Removes the cookies to be sent along with the HTTP request with the selected name.
	 * The Connection must be in the PRECONNECT state to allow this method
	 * to be called.  Invoking this method after PRECONNECT state will cause an
	 * IllegalStateException to be thrown.
	 * See the class documentation for details on acceptable call sequences.
	 * @param name the name of the cookies to remove
	 * @return the removed cookies
	 */
	public List<Cookie> removeRequestCookie (String name)
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "removeRequestCookie", "ENTRY this:{0} name:{1}", new Object[]{this, name});
			
		assertState("removeRequestCookie", ConnectionState.PRECONNECT);
		// All cookies with this name are removed, not just the first. An empty list means none
		// matched.
		List<Cookie> removeList = CookieUtilities.getCookies(requestCookies, name);
		// removeAll matches by equals(), so this relies on getCookies returning elements that
		// compare equal to the stored cookies.
		requestCookies.removeAll(removeList);

		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "removeRequestCookie", "EXIT this:{0} removeList:{1} requestCookies:{2}", new Object[]{this, removeList, requestCookies});

		return removeList;
	}
	
	/**
	 * Returns an OutputStream that writes the request body to
	 * the underlying connection engine. 
	 * <p>
	 * The Connection must be in the PRECONNECT state to allow this
	 * method to be called; afterwards it is in the PRECONNECT_BODYSET
	 * state, so this method can only be called once.
	 * </p>
	 * @throws IllegalStateException if the connection is not in the
	 * PRECONNECT state
	 * @return an OutputStream that writes to the underlying
	 * connection.
	 */
	public OutputStream getRequestBodyOutputStream ()
		throws IOException, ConnectionException
	{
		OutputStream stream = null;
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestBodyOutputStream", "ENTRY this:{0}", this);
		
		try {
			assertState("getRequestBodyOutputStream", ConnectionState.PRECONNECT);
			
			// Marked EXCEPTION before the engine is built. If construction or stream creation
			// throws, the connection stays in EXCEPTION and only close() is meaningful afterwards.
			connectionState = ConnectionState.EXCEPTION;
			// The engine is given the live header map, cookie list and configuration. Every setter
			// requires PRECONNECT, so once this step succeeds they can no longer be changed
			// through this class.
			engine = new ConnectionEngine(resource, operation, requestHeaders, 
												configuredProtocolName, protocolConfiguration, requestCookies);
			stream = engine.getRequestOutputStream();
			// Reached only on success. The connection is no longer in PRECONNECT, so a second body
			// call throws IllegalStateException.
			connectionState = ConnectionState.PRECONNECT_BODYSET;
		}
		finally {
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getRequestBodyOutputStream", "EXIT this:{0} stream:{1}", new Object[] {this, stream});
		}
		
		return stream;
	}
	
	/** 
	 * Sets the request body for this connection.
	 * <p>
	 * A MultipartBody is frozen before it is handed to the connection 
	 * engine.  The Connection must be in the PRECONNECT state to allow
	 * this method to be called; afterwards it is in the PRECONNECT_BODYSET
	 * state, so this method can only be called once.
	 * </p>
	 * <p>
	 * If an exception occurs, the connection remains in the EXCEPTION
	 * state and only the close method should be called.
	 * </p>
	 * @throws ConnectionException if an unexpected exception occurs
	 * @throws IllegalStateException if the connection is not in the
	 * PRECONNECT state
	 */
	public void setRequestBody (Object body)
		throws ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setRequestBody", "ENTRY this:{0} body:{1}", new Object[]{this, body});
		
		try {
			assertState("setRequestBody", ConnectionState.PRECONNECT);
			
			// Marked EXCEPTION before any work, so a failure in freeze, in engine construction or
			// in engine.setRequestBody leaves the connection unusable except for close().
			connectionState = ConnectionState.EXCEPTION;
			// A MultipartBody is frozen before the engine sees it. A null body passes through to
			// the engine unchanged.
			if (body != null && body instanceof MultipartBody) {
				((MultipartBody)body).freeze();
			}
			engine = new ConnectionEngine(resource, operation, requestHeaders, 
					configuredProtocolName, protocolConfiguration, requestCookies);
			engine.setRequestBody(body);
			// Only after success; send() and getResponse() accept this state, so they reuse this
			// engine instead of creating a new one.
			connectionState = ConnectionState.PRECONNECT_BODYSET;
		}
		finally {
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "setRequestBody", "EXIT this:{0}", new Object[] {this});
		}
	}
	
	/**
	 * Sends the request and prepares the connection for reading the
	 * response.  The Connection must be in the PRECONNECT or 
	 * PRECONNECT_BODYSET state to allow this method to be called;
	 * afterwards it is in the CONNECTED state.
	 * <p>
	 * If an exception occurs, the connection remains in the EXCEPTION
	 * state and only the close method should be called.
	 * </p>
	 * @return the response for this connection
	 * @throws IOException in the case that there is a problem sending the request
	 */
	public Response send ()
		throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, 
							"send", "ENTRY this:{0}", this);
		
		try {
			// The state is checked here and again in the Response constructor. A second send()
			// throws, because a successful first send has already moved the state to CONNECTED.
			assertState("send", ConnectionState.PRECONNECT, ConnectionState.PRECONNECT_BODYSET);
			// Creating the Response is what pushes the request. If construction throws, the
			// response field keeps its earlier value, which is null on this path.
			response = new Response("send");
		}
		finally {
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "send", "EXIT this:{0}", this);
		}
		return response;
	}
	
	/**
	 * Returns the response, sending the request first if it has not been
	 * sent yet.
	 * @return the response, or null if the connection failed or was closed
	 * before a response was created
	 * @throws IOException
	 * @throws ConnectionException
	 */
	public Response getResponse ()
		throws IOException, ConnectionException
	{
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponse", "ENTRY this:{0}", this);
		
		try {
			// In EXCEPTION or CLOSED nothing is sent, and the current response field is returned
			// as it is, possibly null.
			if (connectionState != ConnectionState.EXCEPTION &&
					connectionState != ConnectionState.CLOSED) {
				// A non-null response means a send already succeeded. Repeated calls therefore
				// return the same Response instead of throwing as send() would.
				if (response == null) {
					send();
				}
			}
		}
		finally {
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponse", "EXIT this:{0} response:{1}", new Object[] {this, response});
		}
		return response;
	}

	/**
	 * Closes this connection and discards its connection engine.
	 * The state becomes CLOSED unless it is EXCEPTION.
	 */
	public void close() throws IOException {
		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "close", "ENTRY this:{0}", this);
		
		// EXCEPTION is kept after close so a failed connection stays distinguishable from one
		// closed normally. Either state rejects request setters, send and body reads.
		if (connectionState != ConnectionState.EXCEPTION) {
			connectionState = ConnectionState.CLOSED;
		}
		if (engine != null) {
			try {
				// The finally block clears the engine even if discard throws. A second close()
				// then skips this block, so close is safe to call more than once.
				engine.discard();
			}
			finally {
				engine = null;
			}
		}

		if (_logger.isLoggable(Level.FINE))
			LogHelper.log(_logger, Level.FINE, CLASS_NAME, "close", "EXIT this:{0}", this);
	}

	/**
	 * An inner class, so every Response reads and changes the state of the Connection that created
	 * it. Several Responses of one Connection share one engine and one body read.
	 */
	public class Response implements Closeable {
		/**
		 * The constructor performs the send. It checks the state, marks EXCEPTION, makes sure an
		 * engine exists, and pushes the request. Only if all of these succeed does it mark
		 * CONNECTED.
		 */
		protected Response (String requestingMethod)
		throws ConnectionException, IOException
		{
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "Response", "ENTRY conn:{0}", Connection.this);
			(Connection.this).assertState(requestingMethod, ConnectionState.PRECONNECT, ConnectionState.PRECONNECT_BODYSET);
			(Connection.this).connectionState = ConnectionState.EXCEPTION;

			// Make sure the sender has been created
			if (engine == null) {
				// Reached when no body was set. The engine is then created from the request data
				// as it stands at send time.
				engine = new ConnectionEngine(resource, operation, requestHeaders,
										configuredProtocolName, protocolConfiguration, requestCookies);
			}
			// If this throws, the constructor fails, the state stays EXCEPTION, and no Response
			// object is returned.
			engine.pushRequestAndPrepareForResponse();
			(Connection.this).connectionState = ConnectionState.CONNECTED;
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "Response", "EXIT conn:{0}", Connection.this);
		}
		
		public Connection getConnection ()
		{
			return Connection.this;
		}
		
		public void close() throws IOException {
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "close", "ENTRY this:{0}", this);
			
			// Closing a Response closes the whole Connection, including its engine. Closing either
			// one is enough.
			Connection.this.close();

			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "close", "EXIT this:{0}", this);
		}
		
		/** 
		 * Returns the response status for this connection. 
		 * @return the response status
		 */
		public String getResponseStatus ()
			throws IOException, ConnectionException
		{
			String result = null;
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseStatus", "ENTRY conn:{0}", Connection.this);
			
			// Metadata getters accept CONNECTED, RESPONDED and EXCEPTION, so the status and
			// headers can still be read after a failed or completed body read. CLOSED is rejected.
			// The name passed to assertState is used only in its log entry and exception message.
			try {
				(Connection.this).assertState("getResponposeStatus", ConnectionState.CONNECTED, ConnectionState.RESPONDED, ConnectionState.EXCEPTION);
				result = engine.getResponseStatus();
			}
			finally {
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseStatus", "EXIT conn:{0} result:{1}", new Object[] {Connection.this, result});
			}
			return result;
		}
		
		/**
		 * Returns a copy of the response header values for a given response header.
		 * @param key the header key name.
		 * @return the response header value or null if it does not exist
		 */
		public List<Object> getResponseHeader (String key)
			throws IOException, ConnectionException
		{
			List<Object> result = null;
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseHeader", "ENTRY conn:{0} key:{1}", new Object[] {Connection.this, key});
			
			try {
				(Connection.this).assertState("getResponposeStatus", ConnectionState.CONNECTED, ConnectionState.RESPONDED, ConnectionState.EXCEPTION);
				// The engine's header values are cast to List without a check. The copy below
				// keeps caller edits away from the engine's map.
				List<Object> values = (List) engine.getResponseHeaders().get(key);
				// An absent header gives null, not an empty list.
				result = values != null ? new ArrayList<Object>(values) : null;
			}
			finally {
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseHeader", "EXIT conn:{0} result:{1}", new Object[] {Connection.this, result});
			}
			return result;
		}
		
		/**
		 * Returns all response header keys.
		 * @return all header keys currently set for this
		 * object
		 */
		public Set<String> getResponseHeaderKeys ()
			throws IOException, ConnectionException
		{
			Set<String> result = null;
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseHeaderKeys", "ENTRY conn:{0}", Connection.this);
			
			try {
				(Connection.this).assertState("getResponseHeaderKeys", ConnectionState.CONNECTED, ConnectionState.RESPONDED, ConnectionState.EXCEPTION);
				// A copy of the keys, so changes to the returned set do not reach the engine.
				result = new HashSet<String>(engine.getResponseHeaders().keySet());
			}
			finally {
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseHeaderKeys", "EXIT conn:{0} result:{1}", new Object[] {Connection.this, result});
			}
			return result;
		}
		
		/**
		 * Returns copies of the cookies set in the response from the server
		 * @return current response cookies 
		 * @throws IOException, ConnectionException
		 */
		public List<Cookie> getResponseCookies ()
			throws IOException, ConnectionException
			{
				List<Cookie> result = null;
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseCookies", "ENTRY conn:{0}", Connection.this);
				
				try {
					(Connection.this).assertState("getResponseCookies", ConnectionState.CONNECTED, ConnectionState.RESPONDED, ConnectionState.EXCEPTION);
					// Returned cookies are copies made by cloneCookies, so changing them does not
					// affect the engine's response cookies.
					result = CookieUtilities.cloneCookies(engine.getResponseCookies());
				}
				finally {
					if (_logger.isLoggable(Level.FINE))
						LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseCookies", "EXIT conn:{0} result:{1}", new Object[] {Connection.this, result});
				}
				return result;
			}
			
			/**
			 * Returns a set of cookie names assigned in the response header
			 * @return the set of cookie names assigned in the response header
			 * @throws IOException, ConnectionException
			 */
			public Set<String> getResponseCookieNames ()
				throws IOException, ConnectionException
			{
				Set<String> result = null;
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseCookieNames", "ENTRY conn:{0}", Connection.this);
				
				try {
					(Connection.this).assertState("getResponseCookieNames", ConnectionState.CONNECTED, ConnectionState.RESPONDED, ConnectionState.EXCEPTION);
					result = CookieUtilities.getCookieNames(engine.getResponseCookies());
				}
				finally {
					if (_logger.isLoggable(Level.FINE))
						LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseCookieNames", "EXIT conn:{0} result:{1}", new Object[] {Connection.this, result});
				}
				return result;
			}
			
			/**
			 * Returns the cookie copies from the response header for the cookie name provided.
			 * If multiple cookies were set during the most recent response, a list of
			 * cookies with that name will be returned
			 * @param name the name of the cookie
			 * @return the current response cookies with the specified name, or null if
			 * there are none
			 * @throws IOException, ConnectionException
			 */
			public List<Cookie> getResponseCookie (String name)
				throws IOException, ConnectionException
			{
				List<Cookie> result = null;
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseCookie"
							, "ENTRY this:{0} name:{1}", new Object[] {this, name});
				try {
					(Connection.this).assertState("getResponseCookie", ConnectionState.CONNECTED, ConnectionState.RESPONDED, ConnectionState.EXCEPTION);
					List<Cookie> values = CookieUtilities.getCookies(engine.getResponseCookies(), name);
					// An empty match gives null, following the same convention as getRequestCookie
					// on the request side.
					result = values.size() == 0 ? null : CookieUtilities.cloneCookies(values);
				}
				finally {
					if (_logger.isLoggable(Level.FINE))
						LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseCookie"
								, "EXIT this:{0} result:{1}", new Object[] {this, result});
				}
				return result;
			}
			
		/**
		 * Gets the response body as an object provided by the connection engine.
		 * <p>
		 * The Connection must be in the CONNECTED state to allow this method 
		 * to be called; afterwards it is in the RESPONDED state, so the response
		 * body can only be read once.  After the response has been read, only
		 * the Connection.close() method should be invoked.
		 * </p>
		 * @return the response body as an object
		 * @throws IllegalStateException if the connection is not in the
		 * CONNECTED state
		 * @throws ConnectionException if a server side exception occurs
		 * @throws IOException in the case of a network problem
		 */
		public Object getResponseBody ()
			throws IOException, ConnectionException
		{
			Object response = null;
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBody", "ENTRY conn:{0}", Connection.this);
			
			// Each body getter requires CONNECTED and then leaves it. Only one of the
			// getResponseBody* forms can succeed per connection, and any later call throws
			// IllegalStateException.
			try {
				(Connection.this).assertState("getResponseBody", ConnectionState.CONNECTED);
				(Connection.this).connectionState = ConnectionState.EXCEPTION;
				// If the engine throws, the state stays EXCEPTION. Status, headers and cookies
				// remain readable, but the body cannot be read again.
				response = engine.getResponse();
				(Connection.this).connectionState = ConnectionState.RESPONDED;
			}
			finally {
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBody", "EXIT conn:{0} response:{1}", new Object[] {Connection.this, response});
			}
			return response;
		}
		
		/**
		 * Gets the response body as a string, without specifying a charset.
		 * See getResponseBodyAsString(String).
		 * @return the response body as a String
		 * @throws IllegalStateException if the connection is not in the
		 * CONNECTED state
		 * @throws ConnectionException if a server side exception occurs
		 * @throws IOException in the case of a network problem
		 */
		public String getResponseBodyAsString ()
			throws IOException, ConnectionException
		{
			// A null charset is passed on unchanged, so the engine decides which charset to use.
			return getResponseBodyAsString(null);
		}

		/**
		 * Gets the response body as a string.
		 * <p>
		 * The Connection must be in the CONNECTED state to allow this method 
		 * to be called; afterwards it is in the RESPONDED state, so the response
		 * body can only be read once.  After the response has been read, only
		 * the Connection.close() method should be invoked.
		 * </p>
		 * @param charset the charset to use for translating the response body, may be null
		 * @return the response body as a String
		 * @throws IllegalStateException if the connection is not in the
		 * CONNECTED state
		 * @throws ConnectionException if a server side exception occurs
		 * @throws IOException in the case of a network problem
		 */
		public String getResponseBodyAsString (String charset)
			throws IOException, ConnectionException
		{
			String response = null;
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBodyAsString", "ENTRY conn:{0} charset:{1}", new Object[] {Connection.this, charset});
			
			try {
				(Connection.this).assertState("getResponseBodyAsString", ConnectionState.CONNECTED);
				(Connection.this).connectionState = ConnectionState.EXCEPTION;
				response = engine.getResponseAsString(charset);
				(Connection.this).connectionState = ConnectionState.RESPONDED;
			}
			finally {
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBodyAsString", "EXIT conn:{0} response:{1}", new Object[] {Connection.this, response});
			}
			return response;
		}

		/**
		 * Gets a reader for the response body, without specifying a charset.
		 * See getResponseBodyReader(String).
		 * @return the reader for the response body
		 * @throws IllegalStateException if the connection is not in the
		 * CONNECTED state
		 * @throws ConnectionException if a server side exception occurs
		 * @throws IOException in the case of a network problem
		 */
		public Reader getResponseBodyReader ()
			throws IOException, ConnectionException
		{
			return getResponseBodyReader(null);
		}

		/**
		 * Gets a reader for the response body.
		 * <p>
		 * The Connection must be in the CONNECTED state to allow this method 
		 * to be called; afterwards it is in the RESPONDED state, so the response
		 * body can only be read once.  After the response has been read, only
		 * the Connection.close() method should be invoked.
		 * </p>
		 * @param charset the charset to use for translating the response body, may be null
		 * @return the reader for the response body
		 * @throws IllegalStateException if the connection is not in the
		 * CONNECTED state
		 * @throws ConnectionException if a server side exception occurs
		 * @throws IOException in the case of a network problem
		 */
		public Reader getResponseBodyReader (String charset)
			throws IOException, ConnectionException
		{
			Reader response = null;
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBodyReader", "ENTRY conn:{0} charset:{1}", new Object[] {Connection.this, charset});
			
			try {
				(Connection.this).assertState("getResponseBodyReader", ConnectionState.CONNECTED);
				(Connection.this).connectionState = ConnectionState.EXCEPTION;
				response = engine.getResponseReader(charset);
				(Connection.this).connectionState = ConnectionState.RESPONDED;
			}
			finally {
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBodyReader", "EXIT conn:{0} response:{1}", new Object[] {Connection.this, response});
			}
			return response;
		}
		
		/**
		 * Gets the response body as a byte[], without specifying a charset.
		 * See getResponseBodyAsBytes(String).
		 * @return the response body as a byte[]
		 * @throws IllegalStateException if the connection is not in the
		 * CONNECTED state
		 * @throws ConnectionException if a server side exception occurs
		 * @throws IOException in the case of a network problem
		 */
		public byte[] getResponseBodyAsBytes ()
			throws IOException, ConnectionException
		{
			return getResponseBodyAsBytes(null);
		}
		
		/**
		 * Gets the response body as a byte[].
		 * <p>
		 * The Connection must be in the CONNECTED state to allow this method 
		 * to be called; afterwards it is in the RESPONDED state, so the response
		 * body can only be read once.  After the response has been read, only
		 * the Connection.close() method should be invoked.
		 * </p>
		 * @param charset the charset passed to the connection engine, may be null
		 * @return the response body as a byte[]
		 * @throws IllegalStateException if the connection is not in the
		 * CONNECTED state
		 * @throws ConnectionException if a server side exception occurs
		 * @throws IOException in the case of a network problem
		 */
		public byte[] getResponseBodyAsBytes (String charset)
			throws IOException, ConnectionException
		{
			byte[] response = null;
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBodyAsBytes", "ENTRY conn:{0} charset:{1}", new Object[] {Connection.this, charset});
			
			try {
				(Connection.this).assertState("getResponseBodyAsBytes", ConnectionState.CONNECTED);
				(Connection.this).connectionState = ConnectionState.EXCEPTION;
				response = engine.getResponseAsBytes(charset);
				(Connection.this).connectionState = ConnectionState.RESPONDED;
			}
			finally {
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBodyAsBytes", "EXIT conn:{0} response:{1}", new Object[] {Connection.this, response});
			}
			return response;
		}
		
		/** 
		 * Returns an InputStream for the response body, without specifying a charset.
		 * See getResponseBodyInputStream(String).
		 * @return the InputStream for the response body
		 * @throws IllegalStateException if the connection is not in the
		 * CONNECTED state
		 * @throws ConnectionException if a server side exception occurs
		 * @throws IOException in the case of a network problem
		 */
		public InputStream getResponseBodyInputStream ()
			throws IOException, ConnectionException
		{
			return getResponseBodyInputStream(null);
		}
		
		/**
		 * Returns an InputStream for the response body.
		 * <p>
		 * The Connection must be in the CONNECTED state to allow this method 
		 * to be called; afterwards it is in the RESPONDED state, so the response
		 * body can only be read once.  After the response has been read, only
		 * the Connection.close() method should be invoked.
		 * </p>
		 * @param charset the charset passed to the connection engine, may be null
		 * @return the InputStream for the response body
		 * @throws IllegalStateException if the connection is not in the
		 * CONNECTED state
		 * @throws ConnectionException if a server side exception occurs
		 * @throws IOException in the case of a network problem
		 */
		public InputStream getResponseBodyInputStream (String charset)
			throws IOException, ConnectionException
		{
			InputStream response = null;
			if (_logger.isLoggable(Level.FINE))
				LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBodyInputStream", "ENTRY conn:{0} charset:{1}", new Object[] {Connection.this, charset});
			
			try {
				(Connection.this).assertState("getResponseBodyInputStream", ConnectionState.CONNECTED);
				(Connection.this).connectionState = ConnectionState.EXCEPTION;
				response = engine.getResponseInputStream(charset);
				(Connection.this).connectionState = ConnectionState.RESPONDED;
			}
			finally {
				if (_logger.isLoggable(Level.FINE))
					LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getResponseBodyInputStream", "EXIT conn:{0} response:{1}", new Object[] {Connection.this, response});
			}
			return response;
		}
	}

	/**
	 * Throws an IllegalStateException unless the connection is in one of the given states.
	 */
	private void assertState (String methodName, ConnectionState... validStates)
	{
		// Identity comparison is enough, because enum constants are singletons. An empty
		// validStates list always throws.
		for (ConnectionState s : validStates) {
			if (connectionState == s)
				return;
		}
		// Logged at SEVERE before the throw, with the current state, the allowed states and the
		// calling method name as message parameters.
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "assertState", "INVALID_CONNECTION_STATE", 
						new Object[] {connectionState, validStates, methodName});
		throw new IllegalStateException("Method "+methodName+" cannot be invoked when connection state is "+connectionState);
	}

	

	
}
