/*
 * Checks EventEngine registration, condition matching, dispatchers and error reporting. Handlers
 * are the nested classes, named by class name plus .class, whose on<Event> methods append to the
 * static calls list. setUp gives each test a new global Context with an empty /config/handlers
 * list, reinitializes the engine and clears calls. Event data passed to fire is readable under
 * /event while handlers run, and their writes there come back in the map fire returns.
 */
package zero.core.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.events.dispatcher.IgnoreExceptionsDispatcher;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.events.dispatcher.OneOrNoneDispatcher;
import zero.core.events.dispatcher.ResolveFirstDispatcher;

public class EventEngineTest {

    /**
     * Static so the handler instances the engine creates record into the same list the test reads.
     */
    static final List<String> calls = new ArrayList<String>();
    static final String A = Recorder.class.getName() + ".class";
    static final String B = Other.class.getName() + ".class";
    static final String R = Resolver.class.getName() + ".class";

    public static class Recorder {
        public void onPing() {
            // who comes from the fired event data, tag from the instance data given at
            // registration.
            calls.add("A:" + GlobalContext.zget("/event/who") + ":" + GlobalContext.zget("/event/tag"));
            // Written into the event zone; fire returns it under answer.
            GlobalContext.zput("/event/answer", 42);
        }

        public void onBoom() {
            throw new IllegalStateException("boom");
        }
    }

    public static class Other {
        public void onPing() {
            calls.add("B");
        }
    }

    public static class Resolver {
        public void onResolveHandlers() {
            HandlerInfo info = new HandlerInfo();
            info.handler = B;
            calls.add("resolve:" + GlobalContext.zget("/event/resolvingEvent"));
            // Posting HandlerData names the resolved handler, Other, for the dispatcher to run.
            GlobalContext.zpost("/event/resolvedHandlers", new HandlerData(info));
        }
    }

    @TempDir
    Path appDir;

    @BeforeEach
    void setUp() throws Exception {
        Context ctx = new Context();
        GlobalContext.setContext(ctx);
        ConfigLoader.initialize(appDir.toString(), ctx);
        // An empty handler list, so only the handlers each test registers exist.
        ctx.zput("/config/handlers", new ArrayList<Object>());
        EventEngine.init();
        calls.clear();
    }

    private static Map<String, Object> data(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }

    @Test
    void conditionsSelectHandlersAndInstanceDataIsVisible() throws Exception {
        EventEngine.register("ping", new ExpressionCondition("/event/who == ann && /tmp/on"), A, data("tag", "t1"));
        EventEngine.register("ping", new ExpressionCondition("/event/who =~ b.* || /event/who == carl"), B, null);
        GlobalContext.zput("/tmp/on", true);

        // Trace: ann with /tmp/on true matches A only; bob matches b.* and carl the second branch,
        // both B; ann after /tmp/on turns false matches nothing.
        Map<String, Object> result = EventEngine.fire("ping", data("who", "ann"));
        EventEngine.fire("ping", data("who", "bob"));
        EventEngine.fire("ping", data("who", "carl"));
        GlobalContext.zput("/tmp/on", false);
        EventEngine.fire("ping", data("who", "ann"));

        assertEquals(Arrays.asList("A:ann:t1", "B", "B"), calls);
        assertEquals(42, result.get("answer"));
        assertTrue(!result.containsKey("tag"), "instance data is removed after the handler");
    }

    @Test
    void dispatchersPickHandlers() throws Exception {
        EventEngine.register("ping", TrueCondition.INSTANCE, A, null);
        EventEngine.register("ping", TrueCondition.INSTANCE, B, null);
        // OneOrNone and One each run only the first matching handler, A.
        EventEngine.fire("ping", null, OneOrNoneDispatcher.INSTANCE);
        EventEngine.fire("ping", null, OneDispatcher.INSTANCE);
        assertEquals(Arrays.asList("A:null:null", "A:null:null"), calls);

        calls.clear();
        EventEngine.fire("pong", null, OneOrNoneDispatcher.INSTANCE);
        // With no handler for pong, OneOrNone runs nothing while One throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> EventEngine.fire("pong", null, OneDispatcher.INSTANCE));
        EventEngine.register("resolveHandlers", new ExpressionCondition("/event/resolvingEvent == ping"), R, null);
        EventEngine.register("resolveHandlers", TrueCondition.INSTANCE, R, null);
        // This dispatcher asks the resolveHandlers event for handlers with ResolveFirst; both
        // resolvers match ping, but only the first runs, adding one resolve line and then B.
        EventEngine.fire("ping", null, new zero.core.events.dispatcher.EventDispatcher() {
            @Override
            public List<HandlerData> resolveHandlers(List<HandlerData> configured, Map<String, ?> eventData)
                    throws FileNotFoundException, NoSuchMethodException {
                return getResolvedHandlers(eventData, ResolveFirstDispatcher.INSTANCE);
            }
        });
        assertEquals(Arrays.asList("resolve:ping", "B"), calls, "ResolveFirst stops after the first resolver that found one");
    }

    @Test
    void failingAndMissingHandlers() throws Exception {
        EventEngine.register("boom", TrueCondition.INSTANCE, A, null);
        EventEngine.register("boom", TrueCondition.INSTANCE, B, null);
        // Recorder.onBoom throws and the exception reaches the caller.
        assertThrows(IllegalStateException.class, () -> EventEngine.fire("boom", null));
        EventEngine.register("boom2", TrueCondition.INSTANCE, B, null);
        // Other has no onBoom, giving NoSuchMethodException.
        assertThrows(NoSuchMethodException.class, () -> EventEngine.fire("boom2", null));
        // IgnoreExceptions lets fire return despite both failures.
        EventEngine.fire("boom", null, IgnoreExceptionsDispatcher.INSTANCE);

        EventEngine.register("nothere", TrueCondition.INSTANCE, "no.such.Handler.class", null);
        // A class name that cannot be found yields FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> EventEngine.fire("nothere", null));
        assertEquals(null, (Object) GlobalContext.zget("/event/who"), "the event zone is gone after the event");
    }
}
