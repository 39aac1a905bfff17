package zero.core.connection.engine;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.config.HandlerConfig;
import zero.core.connection.handlers.Handler;
import zero.core.connection.handlers.impl.EventBasedHandler;
import zero.core.logging.LogHelper;

/**
 * Handler engine for Connection.
 *
 */
final class HandlerEngine {
	private static final String CLASS_NAME = HandlerEngine.class.getCanonicalName();
	private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");

	private DestinationEngine parent;
	private String handlerName;
	private Class handlerClass;
	private Map<String, Object> handlerConfigurationContext;
	private Handler handlerInstance;

	/**
	 * Create a handler engine.
	 * <p>
	 *
	 * @param  parent   The destination engine processing the handler
	 * @param  handlerConfig  The configuration for the handler
	 *
	 * @throws ConnectionException
	 */
	protected HandlerEngine( DestinationEngine parent, HandlerConfig handlerConfig ) throws ConnectionException {
		if ( _logger.isLoggable( Level.FINER ) )
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HandlerEngine", "ENTRY this:{0} parent:{1} handlerConfig:{2}", new Object[]{this, parent, handlerConfig});

		this.parent = parent;

		String destinationName = parent.getDestinationName();

		handlerName = handlerConfig.getHandlerName();
		// A missing implementation class name leaves handlerClass null, which makes doRequest fall
		// back to an EventBasedHandler named after the handler.
		String className = handlerConfig.getImplementationClassName();
		if (className != null)
			handlerClass = loadClassForInterface(destinationName, className, Handler.class);

		handlerConfigurationContext = handlerConfig.getConfig();

		if ( _logger.isLoggable( Level.FINER ) )
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HandlerEngine", "EXIT this:{0} handlerName:{1} handlerClass:{2} handlerConfigurationContext:{3}", new Object[]{this, handlerName, handlerClass, handlerConfigurationContext});
	}

	/**
	 * Build a handler instance, set connection attribute for handler configuration and invoke the handler's onRequest.
	 */
	protected void doRequest() {
		// Each call replaces handlerInstance, so doResponse acts on the instance created by the
		// most recent doRequest.
		if ( _logger.isLoggable( Level.FINER ) )
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doRequest", "ENTRY this:{0}", new Object[]{this});

		// Set connection context with handler configuration
		parent.getConnectionEngine().setHandlerConfigurationMap(handlerConfigurationContext);
		
		try {

			// With no configured class, the handler name is used to build an EventBasedHandler.
			if (handlerClass == null)
				handlerInstance = new EventBasedHandler(handlerName);
			else
				handlerInstance = (Handler) createInstance(handlerClass);

			if (_logger.isLoggable(Level.FINEST))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doRequest", "this:{0} handlerInstance:{1}", new Object[]{this, handlerInstance});

			// Runtime failures inside the handler are logged and recorded on the parent instead of
			// being thrown, so the caller continues with the exception captured.
			try {
				handlerInstance.onRequest();
			}
			catch(RuntimeException e) {
				setUncaughtException("onRequest()", e);
			}
		}
		catch (ConnectionException e) {
			// Only failures to build the handler land here, and onRequest is then never called.
			parent.setException(e);
		}
		finally {
			// Clearing in finally keeps one handler's configuration from leaking into code that
			// runs after it, even when the handler throws.
			parent.getConnectionEngine().setHandlerConfigurationMap(null);

			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doRequest", "EXIT this:{0}", new Object[]{this});
		}
	}

	/**
	 * Set the connection context and invoke the handler instance's onResponse().
	 *
	 */
	protected void doResponse() {
		if ( _logger.isLoggable( Level.FINER ) )
			LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doResponse", "ENTRY this:{0}", new Object[]{this});

		// Set connection context with handler configuration
		parent.getConnectionEngine().setHandlerConfigurationMap(handlerConfigurationContext);

		// Depends on doRequest having run first; if it never did, or instance creation failed,
		// handlerInstance is null and a NullPointerException is caught here as a handler failure.
		try {
			handlerInstance.onResponse();
		}
		catch(RuntimeException e) {
			setUncaughtException("doResponse()", e);
		}
		finally {
			parent.getConnectionEngine().setHandlerConfigurationMap(null);

			if (_logger.isLoggable(Level.FINER))
				LogHelper.log(_logger, Level.FINER, CLASS_NAME, "doResponse", "EXIT this:{0}", new Object[]{this});
		}
	}

	/**
	 * Log the uncaught exception and set it in the connection.
	 * <p>
	 * @param  methodName  The name of the handler method that failed
	 * @param  e     The exception
	 */
	private void setUncaughtException(String methodName, RuntimeException e) {
		// The failing method name and the handler instance go into the log entry so the failure
		// can be traced to the handler.
		LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "setUncaughtException", "CWPZC1115", new Object[] {e, methodName, handlerInstance}, e);

		// Capture the error on the connection
		parent.setException(e);
	}

	/**
	 * Load a class and verify it implements a given interface.
	 * <p>
	 * @param  destinationName     The name of the destination associated with the class
	 * @param  classname           The class name
	 * @param  requiredInterface   The interface the class must implement
	 *
	 * @return  The class
	 *
	 * @throws ConnectionException
	 */
	protected static Class loadClassForInterface(String destinationName, String classname, Class requiredInterface) throws ConnectionException {
		if (_logger.isLoggable(Level.FINEST))
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "loadClassForInterface", "destinationName:{0} classname:{1} requiredInterface:{2}", new Object[]{destinationName, classname, requiredInterface});

		if (classname == null)
			return null;

		try {
			// Whitespace around the configured name is trimmed, so " a.B " resolves as "a.B".
			Class clazz = Class.forName(classname.trim());
			if (_logger.isLoggable(Level.FINEST))
				LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "loadClassForInterface", "clazz:{0}", new Object[]{clazz});

			// Class.forName reports failure by throwing, so this branch is a defensive guard.
			if (clazz == null) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "loadClassForInterface", "CWPZC1121", new Object[] {destinationName, classname, null});
				throw new ConnectionException("Unable to load class: " + classname);
			}
			else if (requiredInterface != null)
				verifyInterfaceImplementation(destinationName, classname, clazz, requiredInterface);
			return clazz;
		}
		catch (ClassNotFoundException e) {
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "loadClassForInterface", "CWPZC1121", new Object[] {destinationName, classname, e}, e);
			throw new ConnectionException("Unable to load class: " + classname + " Exception:" + e.toString(), e);
		}
	}

	/**
	 * Process the interfaces for the class and its superclass to verify the class implements the given interface;
	 * recurse if necessary.
	 * <p>
	 * Note: Superclasses are checked until the requiredInterface is found in the implemented list.
	 *
	 * @param  destinationName    The name of the destination associated with the class
	 * @param  classname          The classname
	 * @param  clazz              The class
	 * @param  requiredInterface  The interface the class must implement
	 *
	 * @throws ConnectionException
	 */
	private static void verifyInterfaceImplementation(String destinationName, String classname, Class clazz, Class requiredInterface) throws ConnectionException {
		if (clazz == null) {
			String interfaceName = requiredInterface.getCanonicalName();
			LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "loadClassForInterface", "CWPZC1122", new Object[] {destinationName, classname, interfaceName});
			throw new ConnectionException("Handler class does not implement required interface: class:" + classname + " interface:" + interfaceName);
		}
		else if (!requiredInterface.isAssignableFrom(clazz))
			verifyInterfaceImplementation(destinationName, classname, clazz.getSuperclass(), requiredInterface);
	}

	/**
	 * Create an instance of the given class.
	 *
	 * @param  clazz  The class to construct
	 *
	 * @return  An instance of clazz
	 *
	 * @throws ConnectionException
	 */
	protected static Object createInstance(Class clazz) throws ConnectionException {
		if ( _logger.isLoggable( Level.FINEST ) )
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "createInstance", "ENTRY clazz:{0}", new Object[]{clazz});

		Object result = null;
		if (clazz != null) {
			try {
				// Needs an accessible no-argument constructor; every reflective failure is turned
				// into a ConnectionException.
				result = clazz.newInstance();
			}
			catch (Exception e) {
				LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "createInstance", "CWPZC1111", new Object[] {clazz.getCanonicalName(), e}, e);
				throw new ConnectionException("Unable to create handler instance: " + e, e);
			}
		}

		if ( _logger.isLoggable( Level.FINEST ) )
			LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "createInstance", "EXIT result:{0}", new Object[]{result});

		// A null class gives back null rather than throwing.
		return result;
	}
}
