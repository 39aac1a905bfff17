/*
 * Turns each HTTP method handler into one of two events, a collection event or a member event,
 * fired through OneDispatcher. isCollectionResource decides from the slash count of the request
 * path. Only for odd counts above one does it fire the method's own collection event with a
 * probing dispatcher, which inspects the first handler and returns none.
 */
package zero.core.resource;

import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.HandlerData;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

public class ResourceHandler { 
    
    /**
     * The class name.
     */
    private static final String CLASS_NAME = ResourceHandler.class.getName();

    /**
     * The logger.
     */
    private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.core.resource.messages");

    /**
     * GET probes with list and fires list or retrieve; the other methods pair create/postMember,
     * putCollection/update and deleteCollection/delete the same way.
     */
    public void onGET() throws FileNotFoundException, NoSuchMethodException {
        if (isCollectionResource("list")) {
            EventEngine.fire("list", null, OneDispatcher.INSTANCE);
        } else {
            EventEngine.fire("retrieve", null, OneDispatcher.INSTANCE);
        }
    }

    public void onPOST() throws FileNotFoundException, NoSuchMethodException {
        if (isCollectionResource("create")) {
            EventEngine.fire("create", null, OneDispatcher.INSTANCE);
        } else {
            EventEngine.fire("postMember", null, OneDispatcher.INSTANCE);
        }
    }

    public void onPUT() throws FileNotFoundException, NoSuchMethodException {
        if (isCollectionResource("putCollection")) {
            EventEngine.fire("putCollection", null, OneDispatcher.INSTANCE);
        } else {
            EventEngine.fire("update", null, OneDispatcher.INSTANCE);
        }
    }

    public void onDELETE() throws FileNotFoundException, NoSuchMethodException {
        if (isCollectionResource("deleteCollection")) {
            EventEngine.fire("deleteCollection", null, OneDispatcher.INSTANCE);
        } else {
            EventEngine.fire("delete", null, OneDispatcher.INSTANCE);
        }
    }

    /**
     * @param collectionEvent The collection event.
     * @return The collection flag.
     */
    @SuppressWarnings("unchecked")
    boolean isCollectionResource(String collectionEvent) throws FileNotFoundException, NoSuchMethodException {
        String path = (String)GlobalContext.zget("/request/path"); 
        // Drops the first ten characters exactly as ResourceResolver does, so both read the same
        // segments.
        String resourcePath = path.substring(10);
        if (resourcePath.endsWith("/")) {
            if (_logger.isLoggable(Level.FINE)) {
                LogHelper.log(_logger, Level.FINE, CLASS_NAME, "isCollectionResource", "Invalid request; resource request cannot end with a slash.");
            }
            throw new FileNotFoundException("Invalid request:  cannot end with a slash [" + path + "]");
        }
        int segmentCount = 0;
        // The empty loop body counts slashes by moving index past each match, e.g. "/people/5"
        // gives 2.
        for (int index = -1; (index = resourcePath.indexOf('/', index + 1)) != -1; segmentCount++);
        boolean isCollection;
        // One slash, e.g. "/people", is a collection, and an even count, e.g. "/people/5", is a
        // member. Odd counts of three or more, e.g. "/groups/7/people" versus "/people/5/extra",
        // hinge on the resolved handler.
        if (segmentCount == 1) {
            // collection only
            isCollection = true;
        } else if ((segmentCount % 2) == 0) {
            // member only
            isCollection = false;
        } else {
            final Map<String, Object> collectionResult = new HashMap<String, Object>();
            // The answer leaves the anonymous dispatcher through the final map, and the empty list
            // it returns gives the event no handler to run.
            EventEngine.fire(collectionEvent, null, new EventDispatcher() {
                public List<HandlerData> resolveHandlers(List<HandlerData> configuredHandlers, Map<String, ? extends Object> eventData) throws FileNotFoundException, NoSuchMethodException {
                    HandlerData firstHandler;
                    if (!configuredHandlers.isEmpty()) {
                        firstHandler = configuredHandlers.get(0);
                    } else {
                        // With no configured handler it asks getResolvedHandlers, and throws
                        // FileNotFoundException when that also yields none.
                        List<HandlerData> handlerData = getResolvedHandlers(eventData);
                        if (handlerData.isEmpty()) {
                            throw new FileNotFoundException("No resource handler found.");
                        }
                        firstHandler = handlerData.get(0);
                    }
                    // No instanceData means a collection. A pathInfo entry, set by
                    // ResourceResolver for segments after a member id, means a member, so
                    // "/people/5/extra" resolved to people is a member and "/groups/7/people" is a
                    // collection.
                    if (firstHandler.handlerInfo.instanceData == null) {
                        collectionResult.put("isCollection", true);
                    } else {
                        collectionResult.put("isCollection", !firstHandler.handlerInfo.instanceData.containsKey("pathInfo"));
                    }
                    return Collections.emptyList();
                }
            });
            isCollection = (Boolean)collectionResult.get("isCollection");
        }
        return isCollection;
    }
}
