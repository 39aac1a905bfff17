package zero.core.context;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import zero.core.context.zones.ZoneHandler;

/**
 * The zones of one context, created by name on first use from the class named in
 * /config/zones/&lt;name&gt;, so that they are made after the config has been loaded.
 */
public class ZoneRegistry {

    /** The core zones; the config can add others, such as user and connection. */
    private static final Map<String, String> CORE_ZONES = new HashMap<String, String>();
    static {
        CORE_ZONES.put("tmp", "zero.core.context.zones.support.DefaultZoneHandlerImpl");
        CORE_ZONES.put("request", "zero.core.context.zones.RequestZoneHandler");
        CORE_ZONES.put("event", "zero.core.context.zones.support.ThreadLocalZoneHandlerImpl");
        CORE_ZONES.put("app", "zero.core.context.zones.PersistentZoneHandler");
        CORE_ZONES.put("storage", "zero.core.context.zones.PersistentZoneHandler");
    }

    private final Context context;
    /**
     * Read without locking on the fast path; creation happens only under the lock in
     * getZoneHandler.
     */
    private final Map<String, ZoneHandler> zones = new ConcurrentHashMap<String, ZoneHandler>();

    ZoneRegistry(Context context) {
        this.context = context;
    }

    public ZoneHandler getZoneHandler(String name) {
        ZoneHandler handler = zones.get(name);
        if (handler == null) {
            synchronized (this) {
                // Checked again under the lock so that two threads asking at once never build the
                // same zone twice.
                handler = zones.get(name);
                if (handler == null) {
                    // create stores the handler itself. When no class is known it returns null,
                    // nothing is cached, and every later call tries again.
                    handler = create(name);
                }
            }
        }
        return handler;
    }

    /** The zone if it has been created, without creating it. */
    ZoneHandler peek(String name) {
        return zones.get(name);
    }

    public void register(String name, ZoneHandler handler) {
        // Replaces any handler of that name, whether or not it was created already.
        zones.put(name, handler);
    }

    private ZoneHandler create(String name) {
        Object className = context.getConfigZone().get("zones/" + name);
        // A config entry that is missing or not a String falls back to the core class for that
        // name.
        if (!(className instanceof String)) {
            className = CORE_ZONES.get(name);
        }
        if (className == null) {
            return null;
        }
        try {
            // A zone class needs a public constructor that takes the zone name.
            Constructor<?> ctor = Class.forName((String) className).getConstructor(String.class);
            ZoneHandler handler = (ZoneHandler) ctor.newInstance(name);
            zones.put(name, handler);
            return handler;
        } catch (Exception e) {
            // Unwraps the failure a constructor throws, so the zone's own error is what gets
            // reported.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("Unable to create zone /" + name + " with " + className, cause);
        }
    }
}
