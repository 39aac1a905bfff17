package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;

/**
 * Runs exactly one handler: the first configured one, else the first one the resolvers find;
 * with none, FileNotFoundException.
 */
public class OneDispatcher extends EventDispatcher {

    public static final OneDispatcher INSTANCE = new OneDispatcher();

    @Override
    public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData)
            throws FileNotFoundException, NoSuchMethodException {
        // The resolvers are asked only when nothing is configured; a configured handler always
        // wins.
        List<HandlerData> handlers = configuredHandlers.isEmpty() ? getResolvedHandlers(eventData) : configuredHandlers;
        if (handlers.isEmpty()) {
            Object uri = GlobalContext.zget("/request/uri");
            // The message gives, for example, "No handler for event GET on /x", or leaves out " on
            // ..." when there is no request URI.
            throw new FileNotFoundException("No handler for event " + EventEngine.getCurrentEvent() + (uri == null ? "" : " on " + uri));
        }
        // Only the first handler is kept, in an immutable list of one.
        return Collections.singletonList(handlers.get(0));
    }
}
