/*
 * Keeps only the first configured handler and never asks the resolvers.
 */
package zero.core.events.dispatcher;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import zero.core.events.HandlerData;

/**
 * Runs the first configured handler, if there is one.
 */
public class OneOrNoneDispatcher extends EventDispatcher {

    public static final OneOrNoneDispatcher INSTANCE = new OneOrNoneDispatcher();

    @Override
    public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) {
        // An empty list is returned as it is, so nothing runs and no error is raised.
        return configuredHandlers.isEmpty() ? configuredHandlers : Collections.singletonList(configuredHandlers.get(0));
    }
}
