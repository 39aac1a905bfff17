/*
 * Keeps a per-thread stack of connection contexts, each owning its own data map, and routes this
 * zone's reads and writes to whichever context is current on the calling thread. The static
 * create, push and pop methods lazily build the thread's holder from the handler registered for
 * CONNECTION, so that handler must be registered before they are called. Pushing installs the
 * pushed context's map through set_map; popping reinstalls the previous context's map, or passes
 * null once the first push is undone. Reads yield NO_VALUE or an empty list when no context is
 * current, writes and deletes throw instead, and configuration keys cannot be changed through put
 * or delete. deactivate runs the discard handlers of every context the thread created and drops
 * the holder; each constructed handler also registers a request-end event that calls deactivate().
 */
package zero.core.connection.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;
import zero.core.events.EventEngine;
import zero.core.events.TrueCondition;
import zero.core.handlers.RequestEndHandler;
import zero.core.logging.LogHelper;

public final class ConnectionContextZoneHandler extends ThreadLocalZoneHandlerImpl {

    /**
     * The last three keys are computed relative to "/connection", so they share the form of the
     * paths that put, delete and assertNotConfigurationKey compare against.
     */
    public static final String CONNECTION = GlobalContextURIs.getRelativeUri("", "/connection");
    public static final String CONFIGURATION = GlobalContextURIs.getRelativeUri("/connection", "/connection/configuration");
    public static final String REQUEST_HEADERS = GlobalContextURIs.getRelativeUri("/connection", "/connection/request/headers");
    public static final String RESPONSE_HEADERS = GlobalContextURIs.getRelativeUri("/connection", "/connection/response/headers");
    /**
     * For a prefix of length n, a key made of the prefix, a '/', and a name with no further slash
     * has its last '/' at index n; put uses this to spot single-header keys.
     */
    private static final int REQUEST_HEADERS_LAST_SLASH_INDEX = REQUEST_HEADERS.length();
    private static final int RESPONSE_HEADERS_LAST_SLASH_INDEX = RESPONSE_HEADERS.length();

    private static final String CLASS_NAME = ConnectionContextZoneHandler.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");

    /**
     * Static and shared by all handler instances, but each holder is an inner object bound to the
     * handler found in the zone registry when it was created.
     */
    private static final ThreadLocal<ThreadConnectionContext> connectionContextThreadLocal = new ThreadLocal<ThreadConnectionContext>();

    /**
     * Returns the calling thread's context holder, creating it on first use.
     */
    private static ThreadConnectionContext getActivatedThreadConnectionContext() {
        ThreadConnectionContext threadContext = connectionContextThreadLocal.get();
        if (threadContext == null) {
            // The cast throws ClassCastException if the handler registered for CONNECTION is of
            // another type; the holder is created from that registered instance so its set_map
            // calls reach it.
            final ConnectionContextZoneHandler zoneHandler = (ConnectionContextZoneHandler) GlobalContext.getContext().getZoneRegistry()
                            .getZoneHandler(CONNECTION);
            threadContext = zoneHandler.new ThreadConnectionContext();
            if (_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "getActivatedThreadConnectionContext", "connectionContextThreadLocal:{0} threadContext:{1} zoneHandler:{2}", new Object[]{connectionContextThreadLocal, threadContext,
                                zoneHandler});
            }
            // Stored only after creation succeeds, so a failed lookup leaves the thread without a
            // holder and the next call retries.
            connectionContextThreadLocal.set(threadContext);
        }
        return threadContext;
    }

    /**
     * Makes context current on the calling thread; each push must later be undone by popContext
     * with the same context, in strict nesting order.
     */
    public static void pushContext(ConnectionContext context) {
        getActivatedThreadConnectionContext().pushContext(context);
    }

    public static void popContext(ConnectionContext context) {
        getActivatedThreadConnectionContext().popContext(context);
    }

    /**
     * create a connection context that can then be pushed
     */
    public static ConnectionContext createContext(Object owner) {
        // The context is recorded for discarding at deactivate even if it is never pushed.
        return getActivatedThreadConnectionContext().createContext(owner);
    }

    protected static int getStackSize() {
        // Counts pushes not yet popped; the first push on a thread stores a null entry, so one
        // active push gives a size of 1.
        return getActivatedThreadConnectionContext().getStackSize();
    }

    /**
     * Holds the connection contexts of a single thread.
     */
    private class ThreadConnectionContext {

        /**
         * When a connection context is pushed, the previous current context is pushed on this stack
         */
        private final Stack<ConnectionContext> contextStack = new Stack<ConnectionContext>();

        /** current context (the previous one is held on the stack) */
        private ConnectionContext currentContext;

        /**
         * every created context is placed here so its discard handlers can be run when the thread's contexts are discarded
         */
        private final List<ConnectionContext> discardList = new ArrayList<ConnectionContext>();

        /**
         * Only logs; the stack starts empty and the current context null.
         */
        protected ThreadConnectionContext() {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ThreadContext", "this:{0} Thread.currentThread():{1}", new Object[]{this, Thread.currentThread()});
            }
        }

        protected ConnectionContext createContext(Object owner) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createContext", "ENTRY this:{0} owner:{1}", new Object[]{this, owner});
            }
            final ConnectionContext context = new ConnectionContext(owner);
            // Every created context is kept here until discardContexts, whether or not it was
            // pushed or already popped.
            discardList.add(context);
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "createContext", "EXIT this:{0} context:{1}", new Object[]{this, context});
            }
            return context;
        }

        /**
         * discard the resources of every created context
         */
        protected void discardContexts() {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discardContexts", "ENTRY this:{0} discardList:{1}", new Object[]{this, discardList});
            }
            // Runs in creation order; discardResources swallows RuntimeExceptions from handlers,
            // so one failing handler does not stop the loop.
            for (ConnectionContext context : discardList) {
                context.discardResources();
            }
            // Clearing makes a second call a no-op, so handlers are not run twice.
            discardList.clear();
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discardContexts", "EXIT this:{0}", new Object[]{this});
            }
        }

        /**
         * context holds its own map that will be swapped with the pushed map
         * 
         * @param context
         */
        protected void pushContext(ConnectionContext context) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "pushContext", "ENTRY this:{0} context:{1}", new Object[]{this, context});
            }
            // push the current context onto the stack
            contextStack.push(currentContext);
            // On the first push of a thread, the entry stored on the stack is null; popping back
            // to it marks that no context is current.
            currentContext = context;
            // swap the map for this context
            currentContext.useForThreadLocalZoneHandlerImpl();
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "pushContext", "EXIT this:{0} context:{1}", new Object[]{this, context});
            }
        }

        /**
         * context holds its own map that will be swapped with the pushed map
         * 
         * @param context
         */
        protected void popContext(ConnectionContext context) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "popContext", "ENTRY this:{0} context:{1}", new Object[]{this, context});
            }
            // Compared by identity: popping anything other than the most recently pushed context
            // fails, which keeps pushes and pops strictly nested.
            if (currentContext != context) {
                final String reason = "currentContext=" + currentContext + " context=" + context;
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "popContext", "CWPZC1120", reason);
                throw new IllegalArgumentException("Error condition: " + reason);
            }
            // Reached when currentContext equals the argument without a matching push, e.g.
            // popContext(null) on a thread that never pushed: both are null, the first check
            // passes, and the empty stack throws here.
            if (contextStack.size() == 0) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "popContext", "CWPZC1120", "contextStack.size()==0");
                throw new IllegalStateException("Error condition: contextStack.size()==0");
            }
            // Restores the context that was current before the matching push.
            currentContext = contextStack.pop();
            if (currentContext == null) {
                // The popped context was the first one pushed on this thread, so its map is no
                // longer installed and isConnectionContextActive turns false.
                set_map(null);
            } else {
                currentContext.useForThreadLocalZoneHandlerImpl();
            }
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "popContext", "EXIT this:{0} currentContext:{1}", new Object[]{this, currentContext});
            }
        }

        protected int getStackSize() {
            return contextStack.size();
        }

        /**
         * True only between a first push and the pop that brings the stack back to its bottom null
         * entry.
         */
        protected boolean isConnectionContextActive() {
            return currentContext != null;
        }
    }

    /**
     * One connection's own zone data plus its cleanup callbacks; being an inner class lets it
     * install its map through the enclosing handler's set_map.
     */
    public class ConnectionContext {

        /**
         * Stored as given and not read anywhere in this class.
         */
        public final Object owner;

        /** holds a list of discard handlers to discard when the context is discarded */
        private final List<ConnectionZoneDiscardHandler> discardHandlers = new ArrayList<ConnectionZoneDiscardHandler>();

        // New map for the data in the connection zone
        private final Map<String, Object> zoneDataMap = new HashMap<String, Object>();

        /**
         * Private, so contexts are obtained through createContext, which also records them for
         * discarding.
         */
        private ConnectionContext(Object owner) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionContext", "this:{0} owner:{1}", new Object[]{this, owner});
            }
            this.owner = owner;
        }

        protected void useForThreadLocalZoneHandlerImpl() {
            set_map(zoneDataMap);
        }

        /**
         * The put and delete overrides refuse the configuration key, so within this class this
         * direct map write is how that value is set.
         */
        protected void setConfiguration(Map<String, Object> handlerConfiguration) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "setConfiguration", "this:{0} handlerConfiguration:{1}", new Object[]{this, handlerConfiguration});
            }
            zoneDataMap.put(CONFIGURATION, handlerConfiguration);
        }

        public void addDiscardHandler(ConnectionZoneDiscardHandler handler) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "addDiscardHandler", "this:{0} handler:{1}", new Object[]{this, handler});
            }
            // Null is ignored; adding the same handler twice keeps both entries, and it is then
            // discarded twice.
            if (handler != null) {
                discardHandlers.add(handler);
            }
        }

        public void removeDiscardHandler(ConnectionZoneDiscardHandler handler) {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "removeDiscardHandler", "this:{0} handler:{1}", new Object[]{this, handler});
            }
            if (handler != null) {
                // List.remove drops only the first equal entry, so a handler added twice needs two
                // removals.
                discardHandlers.remove(handler);
            }
        }

        /**
         * Runs every registered discard handler, ignoring runtime failures, then forgets them.
         */
        protected void discardResources() {
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discardResources", "ENTRY this:{0} discardHandlers:{1}", new Object[]{this, discardHandlers});
            }
            // Handlers run in registration order.
            for (ConnectionZoneDiscardHandler handler : discardHandlers) {
                if (_logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "discardResources", "this:{0} handler:{1}", new Object[]{this, handler});
                }
                // A RuntimeException is logged at FINE and the loop moves on to the next handler;
                // an Error is not caught and skips the clear below.
                try {
                    handler.discard();
                } catch (RuntimeException e) {
                    if (_logger.isLoggable(Level.FINE)) {
                        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "discardResources", "this:{0} e:{1}", new Object[]{this, e}, e);
                    }
                }
            }
            // Forgets the handlers so a later discard of the same context does nothing.
            discardHandlers.clear();
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discardResources", "EXIT this:{0}", new Object[]{this});
            }
        }
    }

    public ConnectionContextZoneHandler(final String zoneName) {
        super(zoneName);
        // Each constructed handler registers its own request-end event, so building a second
        // instance registers a second one.
        registerEvents();

        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "ConnectionContextZoneHandler", "this:{0} zoneName:{1}", new Object[]{this, zoneName});
        }
    }

    private void registerEvents() {
        Map<String, Object> data = new HashMap<String, Object>(1);
        // The runnable is passed to RequestEndHandler.HANDLER in the event data under the key
        // "runnable".
        data.put("runnable", new Runnable() {
            @Override
            public void run() {
                ConnectionContextZoneHandler.this.deactivate();
            }
        });
        // Registered with TrueCondition.INSTANCE as its condition for the "requestEnd" event.
        EventEngine.register("requestEnd", TrueCondition.INSTANCE, RequestEndHandler.HANDLER, data);
    }

    // This method required by ZoneHandler.
    @SuppressWarnings("unchecked")
    @Override
    public <T> T get(String path) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "get", "ENTRY this:{0} path:{1}", new Object[]{this, path});
        }
        // Without a current context, including when the holder exists but nothing is pushed, the
        // map is not consulted and Context.NO_VALUE is returned.
        T result = isConnectionContextActive() ? (T) super.get(path) : (T) Context.NO_VALUE;
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "get", "EXIT this:{0} result:{1}", new Object[]{this, result});
        }
        return result;
    }

    // This method required by ZoneHandler.
    @Override
    public List<String> list(String path) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "list", "ENTRY this:{0} path:{1}", new Object[]{this, path});
        }
        // Same rule as get: no current context yields an empty list rather than an exception.
        List<String> result = isConnectionContextActive() ? super.list(path) : Collections.<String> emptyList();
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "list", "EXIT this:{0} result:{1}", new Object[]{this, result});
        }
        return result;
    }

    // This method required by ZoneHandler.
    @Override
    public <T, V> T put(String path, V value) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "put", "ENTRY this:{0} path:{1} value:{2}", new Object[]{this, path, value});
        }
        // Writes need a pushed context; otherwise an IllegalStateException is thrown before
        // anything is stored.
        assertConnectionContextIsActive();
        // Keys at or below CONFIGURATION throw here, so the value set by setConfiguration cannot
        // be replaced or removed through this zone.
        assertNotConfigurationKey(path, "CWPZC1118");
        Object storedValue;
        // A single request or response header value is stored wrapped in a list
        if (path != null && ((path.startsWith(REQUEST_HEADERS) && path.lastIndexOf('/') == REQUEST_HEADERS_LAST_SLASH_INDEX) || (path.startsWith(RESPONSE_HEADERS) && path.lastIndexOf('/') == RESPONSE_HEADERS_LAST_SLASH_INDEX))) {
            // Only keys exactly one level below a header prefix get here: REQUEST_HEADERS +
            // "/Accept" with "text/html" stores a one-element list ["text/html"], while
            // REQUEST_HEADERS + "/a/b" or the prefix itself stay unwrapped, and a List or null
            // value is stored as given.
            if (value != null && !(value instanceof List)) {
                storedValue = new ArrayList<Object>();
                ((List<Object>) storedValue).add(value);
            } else {
                storedValue = value;
            }
        } else {
            storedValue = value;
        }
        // Returns whatever the superclass put yields for the possibly wrapped value.
        T result = super.put(path, storedValue);
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "put", "EXIT this:{0} result:{1}", new Object[]{this, result});
        }
        return result;
    }

    // This method required by ZoneHandler.
    @Override
    public void delete(String path) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "delete", "ENTRY this:{0} path:{1}", new Object[]{this, path});
        }
        // Same preconditions as put: a pushed context is required and configuration keys are
        // refused.
        assertConnectionContextIsActive();
        assertNotConfigurationKey(path, "CWPZC1119");
        super.delete(path);
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "delete", "EXIT this:{0}", new Object[]{this});
        }
    }

    /**
     * will return TRUE if the zone has been populated (between calls to activate and deactivate methods)
     */
    public boolean isAvailable() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isAvailable", "ENTRY this:{0}", new Object[]{this});
        }
        // True as soon as the thread has a holder, even with nothing pushed, so it can be true
        // while get still returns NO_VALUE.
        boolean result = connectionContextThreadLocal.get() != null;
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "isAvailable", "EXIT this:{0} result:{1}", new Object[]{this, Boolean.valueOf(result)});
        }
        return result;
    }

    public void activate(final Map<String, Object> map) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "activate", "ENTRY this:{0} thread:{1} map:{2}", new Object[]{this, Thread.currentThread(), map});
        }
        // The map argument is ignored; activation only ensures the calling thread has a holder.
        getActivatedThreadConnectionContext();
    }

    /**
     * Discards the calling thread's connection contexts; always returns null.
     */
    public Map<String, Object> deactivate(final ZoneHandler.DataSettlement request) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "deactivate", "ENTRY this:{0}", new Object[]{this});
        }
        // Never reassigned, so callers always receive null.
        Map<String, Object> result = null;
        // Discard all contexts for current thread
        ThreadConnectionContext threadContext = connectionContextThreadLocal.get();
        // A thread that never activated or pushed has nothing to discard.
        if (threadContext != null) {
            try {
                // this will deregister all discarders so they won't be called twice
                threadContext.discardContexts();
            } finally {
                // In a finally block so the holder is dropped even if discarding throws; the next
                // activation then starts with an empty stack and an empty discard list.
                connectionContextThreadLocal.set(null);
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "deactivate", "EXIT this:{0}", new Object[]{this});
        }
        return result;
    }

    /**
     * Return true if the calling thread has a current ConnectionContext.
     * 
     * @return boolean true if the calling thread has a current ConnectionContext
     */
    private final boolean isConnectionContextActive() {
        ThreadConnectionContext threadContext = connectionContextThreadLocal.get();
        // False when the thread has no holder, so this never creates one.
        return threadContext == null ? false : threadContext.isConnectionContextActive();
    }

    /**
     * Assert that the calling thread has a current ConnectionContext.
     */
    private final void assertConnectionContextIsActive() {
        if (!isConnectionContextActive()) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "assertConnectionContextIsActive", "CWPZC1126", "/" + CONNECTION);
            throw new IllegalStateException("The /connection zone can only be modified during connection request and response processing.");
        }
    }

    /**
     * Assert that the key does not contain the configuration key.
     */
    private final void assertNotConfigurationKey(final String path, String messageId) {
        // Matches the configuration key itself or any key below it after a '/', but not a sibling
        // that merely shares the prefix, such as CONFIGURATION + "X".
        if (path != null && path.startsWith(CONFIGURATION) && (path.length() == CONFIGURATION.length() || path.charAt(CONFIGURATION.length()) == '/')) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "assertNotConfigurationKey", messageId, "/connection/" + path);
            throw new IllegalArgumentException("Read-only key cannot be updated:" + path);
        }
    }
}
