/*
 * Sets out how an event's handlers are chosen and run. resolveHandlers picks the handlers to run;
 * this base version returns the configured list unchanged. invoke runs one handler, either a Java
 * class through reflection or a script through an interpreter, and its return value tells the
 * caller whether to go on to the next handler. getResolvedHandlers asks the resolver handlers by
 * firing resolveHandlers with an empty list in the event data, and returns that list once they
 * have filled it. Subclasses override one or both methods.
 */
package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.interpreter.Interpreter;
import zero.core.interpreter.InterpreterFactory;

/**
 * Decides which of an event's handlers run, and runs each. This base dispatcher runs all the
 * handlers whose condition holds, in order.
 */
public class EventDispatcher {

    public EventDispatcher() {
    }

    /**
     * Returns the list as given, even when it is empty; eventData is not read here.
     */
    public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData)
            throws FileNotFoundException, NoSuchMethodException {
        return configuredHandlers;
    }

    /**
     * Runs the handler: a Java handler "pkg.Class.class" gets on&lt;Event&gt;() called on a new
     * instance; a script runs through its interpreter. Returns whether the next handler runs.
     */
    public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        String handler = handlerInfo.handler;
        // A handler that already has an interpreter always takes the script route, even when its
        // name ends in ".class".
        if (handlerInfo.interpreter == null && handler.endsWith(".class")) {
            String event = EventEngine.getCurrentEvent();
            // Event "requestEnd" gives "onRequestEnd" and event "GET" gives "onGET".
            String methodName = "on" + Character.toUpperCase(event.charAt(0)) + event.substring(1);
            Object instance;
            Method method;
            try {
                Class<?> handlerClass = loadClass(handler.substring(0, handler.length() - ".class".length()));
                // getMethod finds only a public method with no parameters, and looking it up
                // before creating the instance means a missing method fails without running the
                // constructor.
                method = handlerClass.getMethod(methodName);
                instance = handlerClass.getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                FileNotFoundException fnf = new FileNotFoundException("Handler class not found: " + handler);
                fnf.initCause(e);
                throw fnf;
            } catch (NoSuchMethodException e) {
                // The exception is rebuilt with a clearer message, and the original is not
                // attached.
                throw new NoSuchMethodException(handler + " has no method " + methodName + "()");
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Unable to create handler " + handler, e);
            }
            try {
                method.invoke(instance);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                } else if (cause instanceof Error) {
                    throw (Error) cause;
                } else if (cause instanceof FileNotFoundException) {
                    throw (FileNotFoundException) cause;
                } else if (cause instanceof NoSuchMethodException) {
                    throw (NoSuchMethodException) cause;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("Unable to call " + handler + "." + methodName, e);
            }
        } else {
            // An interpreter set on the HandlerInfo is preferred; otherwise one is chosen from the
            // file extension.
            Interpreter interpreter = handlerInfo.interpreter != null ? handlerInfo.interpreter : InterpreterFactory.create(handler);
            if (interpreter == null) {
                throw new FileNotFoundException("No interpreter for handler " + handler);
            }
            interpreter.invoke(handlerInfo);
        }
        // The base dispatcher always lets the next handler run.
        return true;
    }

    protected List<HandlerData> getResolvedHandlers(Map<String, ? extends Object> eventData)
            throws FileNotFoundException, NoSuchMethodException {
        return getResolvedHandlers(eventData, null);
    }

    /**
     * Fires resolveHandlers, with /event/resolvingEvent and the list /event/resolvedHandlers that
     * the resolvers add to; returns that list.
     */
    public List<HandlerData> getResolvedHandlers(Map<String, ? extends Object> eventData, EventDispatcher dispatcher)
            throws FileNotFoundException, NoSuchMethodException {
        // The caller's map is copied, so eventData is never changed. The same list object is
        // handed to the resolvers and returned after fire, which is how their additions reach the
        // caller.
        List<HandlerData> resolved = new ArrayList<HandlerData>();
        Map<String, Object> data = new HashMap<String, Object>();
        if (eventData != null) {
            data.putAll(eventData);
        }
        // Read before firing, so it names the event being resolved rather than resolveHandlers.
        data.put("resolvingEvent", EventEngine.getCurrentEvent());
        data.put("resolvedHandlers", resolved);
        if (dispatcher == null) {
            EventEngine.fire("resolveHandlers", data);
        } else {
            EventEngine.fire("resolveHandlers", data, dispatcher);
        }
        return resolved;
    }

    /**
     * Tries the loader of this class first and then the thread's context class loader. When there
     * is no context loader, the first ClassNotFoundException is rethrown.
     */
    private static Class<?> loadClass(String name) throws ClassNotFoundException {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                throw e;
            }
            return Class.forName(name, true, loader);
        }
    }
}
