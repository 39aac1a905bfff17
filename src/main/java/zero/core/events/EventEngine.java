/*
 * Keeps handlers in a static map from event name to list, filled from config by init and from code
 * by register. fire copies the event data into a fresh frame, makes it the /event zone on this
 * thread, keeps the handlers whose conditions hold, and lets the dispatcher order and invoke them
 * one at a time. Around each invocation the handler's instance data is laid over the frame and
 * then undone, so a handler sees the event data plus the changes of those before it. A fire from
 * inside a handler works because the event name goes on a per-thread stack and the outer frame is
 * restored afterwards.
 */
package zero.core.events;

import java.io.FileNotFoundException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;
import zero.core.events.dispatcher.EventDispatcher;
import zero.core.logging.LogHelper;

/**
 * Fires events to the handlers registered for them in config (/config/handlers) or by code.
 * While the handlers run, the event data, with each handler's instance data over it, is the
 * /event zone.
 */
public class EventEngine {

    private static final String CLASS_NAME = EventEngine.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.events.messages");

    private static final EventDispatcher ALL = new EventDispatcher();
    /**
     * Copy-on-write lists let fire iterate while register adds, without copying the list first.
     */
    private static final Map<String, List<HandlerData>> handlers = new ConcurrentHashMap<String, List<HandlerData>>();
    /**
     * A stack per thread, because a handler can fire another event; getCurrentEvent reports the
     * innermost one.
     */
    private static final ThreadLocal<Deque<String>> currentEvents = new ThreadLocal<Deque<String>>() {
        @Override
        protected Deque<String> initialValue() {
            return new ArrayDeque<String>();
        }
    };

    /**
     * Registers the handlers listed in /config/handlers, in place of any registered before.
     * Each entry is a map with "events" (a name or a list), "handler", and optional
     * "conditions" and "instanceData".
     */
    @SuppressWarnings("unchecked")
    public static void init() {
        // Clearing first also drops handlers that code registered, not only earlier config
        // entries.
        handlers.clear();
        List<Map<String, Object>> entries = GlobalContext.zget("/config/handlers", Collections.<Map<String, Object>>emptyList());
        for (Map<String, Object> entry : entries) {
            Object events = entry.get("events");
            // A single name becomes a one-item list; a value that is neither a List nor a String
            // throws ClassCastException.
            List<String> names = events instanceof List ? (List<String>) events : Collections.singletonList((String) events);
            String conditions = (String) entry.get("conditions");
            // Without conditions the handler always takes part; one Condition object is shared by
            // all names of the entry.
            Condition condition = conditions == null ? TrueCondition.INSTANCE : new ExpressionCondition(conditions);
            for (String name : names) {
                register(name, condition, (String) entry.get("handler"), (Map<String, Object>) entry.get("instanceData"));
            }
        }
    }

    public static void register(String event, Condition condition, String handler, Map<String, Object> instanceData) {
        HandlerInfo info = new HandlerInfo();
        info.handler = handler;
        info.instanceData = instanceData;
        List<HandlerData> list = handlers.get(event);
        // putIfAbsent followed by a second get keeps a list that another thread created meanwhile
        // instead of replacing it.
        if (list == null) {
            handlers.putIfAbsent(event, new CopyOnWriteArrayList<HandlerData>());
            list = handlers.get(event);
        }
        list.add(new HandlerData(info, condition));
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "register", "{0}: {1}", new Object[] { event, info });
        }
    }

    public static boolean hasHandlers(String event) {
        List<HandlerData> list = handlers.get(event);
        return list != null && !list.isEmpty();
    }

    /** The event being fired on this thread, or null. */
    public static String getCurrentEvent() {
        return currentEvents.get().peek();
    }

    public static Map<String, Object> fire(String event, Map<String, ?> data) throws FileNotFoundException, NoSuchMethodException {
        return fire(event, data, ALL);
    }

    /**
     * Fires event to the handlers whose condition holds, as the dispatcher resolves and invokes
     * them. Returns the event data as the handlers left it.
     */
    public static Map<String, Object> fire(String event, Map<String, ?> data, EventDispatcher dispatcher)
            throws FileNotFoundException, NoSuchMethodException {
        // The copy keeps handlers' changes out of the caller's map; null data gives an empty
        // frame.
        Map<String, Object> frame = new HashMap<String, Object>();
        if (data != null) {
            frame.putAll(data);
        }
        ThreadLocalZoneHandlerImpl eventZone = (ThreadLocalZoneHandlerImpl) GlobalContext.getContext().getZoneHandler("event");
        // The frame of an outer fire on this thread, or null; the finally block puts it back.
        Map<String, Object> previous = eventZone.get_map();
        eventZone.activate(frame);
        currentEvents.get().push(event);
        try {
            List<HandlerData> configured = new ArrayList<HandlerData>();
            List<HandlerData> registered = handlers.get(event);
            if (registered != null) {
                for (HandlerData handlerData : registered) {
                    // Conditions run while the frame is already active as /event.
                    if (handlerData.condition.evaluate()) {
                        configured.add(handlerData);
                    }
                }
            }
            if (logger.isLoggable(Level.FINEST)) {
                LogHelper.log(logger, Level.FINEST, CLASS_NAME, "fire", "{0}: {1}", new Object[] { event, configured });
            }
            // The dispatcher receives the filtered handlers and the frame and decides which of
            // them run, and in what order.
            for (HandlerData handlerData : dispatcher.resolveHandlers(configured, frame)) {
                Map<String, Object> instanceData = handlerData.handlerInfo.instanceData;
                Map<String, Object> hidden = new HashMap<String, Object>();
                if (instanceData != null) {
                    for (Map.Entry<String, Object> entry : instanceData.entrySet()) {
                        // Values hidden by instance data are saved so restoring brings them back,
                        // while keys that were absent are removed. Example: frame {a:1} with
                        // instance data {a:2, b:3}: the handler sees a=2 and b=3, and afterwards
                        // a=1 and b is gone, along with any value the handler wrote to a or b.
                        if (frame.containsKey(entry.getKey())) {
                            hidden.put(entry.getKey(), frame.get(entry.getKey()));
                        }
                        frame.put(entry.getKey(), entry.getValue());
                    }
                }
                boolean goOn;
                try {
                    goOn = dispatcher.invoke(handlerData.handlerInfo);
                } finally {
                    if (instanceData != null) {
                        for (String key : instanceData.keySet()) {
                            if (hidden.containsKey(key)) {
                                frame.put(key, hidden.get(key));
                            } else {
                                frame.remove(key);
                            }
                        }
                    }
                }
                // A false result from invoke skips the remaining handlers.
                if (!goOn) {
                    break;
                }
            }
        } finally {
            currentEvents.get().pop();
            // Restoring previous rather than deactivating keeps an outer fire's frame active; at
            // the top level previous is null, so the zone becomes unavailable again.
            eventZone.activate(previous);
        }
        // The same frame the handlers changed, with every instance data key set back to its value
        // before the invocation.
        return frame;
    }
}
