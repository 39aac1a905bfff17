/*
 * Moves the zone's map into a ThreadLocal, so each thread sees the zone only between its own
 * activate and deactivate, and otherwise gets NO_VALUE, ignored deletes and an exception on put.
 */
package zero.core.context.zones.support;

import java.util.HashMap;
import java.util.Map;

import zero.core.context.zones.ZoneHandler;

/**
 * A zone whose data belongs to the current thread; it is available between activate and
 * deactivate.
 */
public class ThreadLocalZoneHandlerImpl extends DefaultZoneHandlerImpl implements ZoneHandler {

    private final ThreadLocal<Map<String, Object>> threadMap = new ThreadLocal<Map<String, Object>>();

    public ThreadLocalZoneHandlerImpl(String zoneName) {
        super(zoneName);
    }

    @Override
    public Map<String, Object> get_map() {
        return threadMap.get();
    }

    @Override
    protected void set_map(Map<String, Object> map) {
        threadMap.set(map);
    }

    public void activate() {
        activate(new HashMap<String, Object>());
    }

    /**
     * Replaces whatever map is active on this thread without saving it; callers that nest, such as
     * EventEngine.fire, save get_map first.
     */
    public void activate(Map<String, Object> map) {
        set_map(map);
    }

    public void deactivate() {
        deactivate(DataSettlement.DISCARD);
    }

    /**
     * With RETURN the caller gets the data back and can activate it again later; with DISCARD it
     * is dropped.
     */
    public Map<String, Object> deactivate(DataSettlement settlement) {
        Map<String, Object> map = get_map();
        set_map(null);
        return settlement == DataSettlement.RETURN ? map : null;
    }
}
