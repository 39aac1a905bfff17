/*
 * Fires the "render" event for the view named at /request/view and turns resolution failures into
 * error pages. The custom dispatcher keeps any configured render handlers. Only when there are
 * none does it ask ResolveFirstDispatcher to resolve them, and if that also yields nothing it
 * raises FileNotFoundException. render maps that exception to a 404 error page and
 * NoSuchMethodException to a 500 page.
 */
package zero.core.views;

import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.ResolveFirstDispatcher;
import zero.core.logging.LogHelper;

/***********************************************************
 * Invoke a rendering engine for a handler
 *
 */
public class ViewEngine {

    private static final String CLASS_NAME = ViewEngine.class.getName();


    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.views.messages");



    public static void render() {
        //
        // Check to ensure the view was specified
        //
        if(GlobalContext.zget("/request/view", null) == null) {
            // Fails before any event fires, since resolvers and the not-found message both depend
            // on /request/view.
            throw new IllegalArgumentException("/request/view is not defined in the GlobalContext");
        }
        //
        // Now call out to any views
        // Dispatch the events
        //
        try {
            EventEngine.fire("render", null, renderDispatcher);
        }
        catch(FileNotFoundException e) {
            if(logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "render", "", e);
            }
            // Reached when neither configured nor resolved render handlers exist; the exception is
            // attached to the error page.
            ErrorPage.send(404, null, "No renderer found", e);
        }
        catch(NoSuchMethodException e) {
            if(logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "render", "", e);
            }
            ErrorPage.send(500, null, "Error calling render", e);
        }
    }


    private static EventDispatcher renderDispatcher = new EventDispatcher() {
        // Configured handlers take precedence; resolution runs only when that list is empty.
        public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ?extends Object> eventData)
                throws FileNotFoundException, NoSuchMethodException {
            if(configuredHandlers.isEmpty()) {
                configuredHandlers = getResolvedHandlers(eventData, ResolveFirstDispatcher.INSTANCE);
            }
            if(configuredHandlers.isEmpty()) {
                // An empty list is never returned, so callers of render always see a 404 instead
                // of a silent no-op.
                throw new FileNotFoundException("No render handlers found for " + GlobalContext.zget("/request/view"));
            }
            return configuredHandlers;
        }
    };
}
