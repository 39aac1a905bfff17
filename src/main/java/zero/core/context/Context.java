/*
 * Resolves URIs of the form /zone/path#valuePath against zone handlers held in a ZoneRegistry,
 * which has "config" registered from construction. Reads go through lookup: the zone gives the
 * stored value, a Command stored there may answer instead, and getValueAt then walks the value
 * path into maps and lists. zput, zpost and zdelete write the same way, and setValueAt edits
 * inside a stored value. For the process global context, a read that finds nothing may fire a
 * "gcMiss" event, which can supply and store the value. zlist and zdump enumerate zones.
 */
package zero.core.context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zero.core.context.types.commands.Command;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.PersistentZoneHandler;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.support.DefaultZoneHandlerImpl;
import zero.core.events.EventEngine;
import zero.util.FirstElementArrayList;

/**
 * A global context: zones addressed by URIs of the form /zone/path#valuePath. The value path
 * reads into the stored value: a map key, a list index, or * for the whole list.
 */
public class Context {

    /** Answered by zone handlers for a value that is not there. */
    public static final Object NO_VALUE = new Object() {
        // Gives the sentinel a readable name when it is printed.
        @Override
        public String toString() {
            return "NO_VALUE";
        }
    };

    /**
     * Set only while gcMiss runs on this thread, so a zget made by a gcMiss handler cannot fire
     * gcMiss again.
     */
    private static final ThreadLocal<Boolean> inGcMiss = new ThreadLocal<Boolean>();

    private final ZoneRegistry registry = new ZoneRegistry(this);
    private final DefaultZoneHandlerImpl config = new DefaultZoneHandlerImpl("config");

    public Context() {
        registry.register("config", config);
    }

    DefaultZoneHandlerImpl getConfigZone() {
        return config;
    }

    public ZoneRegistry getZoneRegistry() {
        return registry;
    }

    public ZoneHandler getZoneHandler(String zoneName) {
        return registry.getZoneHandler(zoneName);
    }

    public <T> T zget(String uri) {
        return zget(uri, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T zget(String uri, T dflt) {
        ParsedURI pu = new ParsedURI(uri);
        Object value = lookup(pu);
        // The miss event fires only for the global context, outside a running gcMiss on this
        // thread, and only when handlers exist.
        if (value == NO_VALUE && this == GlobalContext.getContext() && inGcMiss.get() == null
                && EventEngine.hasHandlers("gcMiss")) {
            value = gcMiss(pu);
        }
        // A stored null and a missing value both give the default, so callers cannot tell them
        // apart.
        return (value == NO_VALUE || value == null) ? dflt : (T) value;
    }

    public boolean zcontains(String uri) {
        Object value = lookup(new ParsedURI(uri));
        return value != NO_VALUE && value != null;
    }

    public void zput(String uri, Object value) {
        ParsedURI pu = new ParsedURI(uri);
        ZoneHandler zone = zone(pu);
        // The current value is read first because a Command stored at the path takes the write
        // itself.
        Object current = zone.get(pu.getPath());
        // A Command can only be replaced by another Command; any other value is handed to it.
        if (current instanceof Command && !(value instanceof Command)) {
            ((Command) current).put(pu, value);
        } else if (pu.getValuePath() == null || pu.getValuePath().equals("*")) {
            // With no value path, or "*", the whole stored value is replaced.
            zone.put(pu.getPath(), value);
        } else {
            // An absent value becomes a new HashMap, so zput("/app/x#a", 1) on an empty path
            // stores {a=1}.
            if (current == NO_VALUE || current == null) {
                current = new HashMap<String, Object>();
                zone.put(pu.getPath(), current);
            }
            // Only the last segment is created; for "a/b" the value at "a" must already exist.
            setValueAt(current, pu.getValuePath(), value);
        }
    }

    /**
     * Adds to what is there: a list gets the value (or all of a list value) appended, a map gets
     * a map value merged in; anything else is replaced. A zone-level command (/app#lock) goes to
     * the zone's command.
     */
    @SuppressWarnings("unchecked")
    public void zpost(String uri, Object value) {
        ParsedURI pu = new ParsedURI(uri);
        ZoneHandler zone = zone(pu);
        // An empty path with a value path on a persistent zone, such as /app#lock, goes to the
        // zone's own command.
        if (pu.getPath().length() == 0 && pu.getValuePath() != null && zone instanceof PersistentZoneHandler) {
            ((PersistentZoneHandler) zone).getCommand().post(pu, value);
            return;
        }
        Object current = zone.get(pu.getPath());
        if (current instanceof Command) {
            ((Command) current).post(pu, value);
            return;
        }
        Object target = current;
        // A value path narrows the target. If it finds nothing, getValueAt returns NO_VALUE, which
        // is not a List or Map, so the call falls through to zput.
        if (pu.getValuePath() != null && !pu.getValuePath().equals("*") && current != NO_VALUE) {
            target = getValueAt(current, pu.getValuePath());
        }
        if (target instanceof List) {
            // A list value is added element by element: [1] with [2,3] posted gives [1,2,3], while
            // posting 2 gives [1,2].
            if (value instanceof List) {
                ((List<Object>) target).addAll((List<Object>) value);
            } else {
                ((List<Object>) target).add(value);
            }
        } else if (target instanceof Map && value instanceof Map) {
            ((Map<Object, Object>) target).putAll((Map<Object, Object>) value);
        } else {
            // Anything else is replaced through zput with the same URI, so the value path still
            // applies.
            zput(uri, value);
        }
    }

    public void zdelete(String uri) {
        zdelete(uri, false);
    }

    @SuppressWarnings("unchecked")
    public void zdelete(String uri, boolean recursive) {
        ParsedURI pu = new ParsedURI(uri);
        ZoneHandler zone = zone(pu);
        // With a value path, only a key of a stored map is removed, and the whole value path is
        // taken as one key; lists and other values stay unchanged.
        if (pu.getValuePath() != null) {
            Object current = zone.get(pu.getPath());
            if (current instanceof Map) {
                ((Map<Object, Object>) current).remove(pu.getValuePath());
            }
        } else if (zone instanceof DefaultZoneHandlerImpl) {
            ((DefaultZoneHandlerImpl) zone).delete(pu.getPath(), recursive);
        } else {
            zone.delete(pu.getPath());
        }
    }

    public List<String> zlist(String uri) {
        return zlist(uri, false);
    }

    /**
     * Lists the child names under uri; with recursive, the paths of all descendants relative to
     * uri.
     */
    public List<String> zlist(String uri, boolean recursive) {
        ParsedURI pu = new ParsedURI(uri);
        ZoneHandler zone = registry.getZoneHandler(pu.getZone());
        // An unknown or unavailable zone lists as empty instead of throwing, unlike zput.
        if (zone == null || !zone.isAvailable()) {
            return new ArrayList<String>();
        }
        if (zone instanceof DefaultZoneHandlerImpl) {
            return ((DefaultZoneHandlerImpl) zone).list(pu.getPath(), recursive);
        }
        List<String> list = zone.list(pu.getPath());
        // A null list from the zone becomes an empty one, so callers can always iterate.
        return list == null ? new ArrayList<String>() : list;
    }

    /**
     * Shows the values under uri, one "uri = value" line each; "/" shows every zone in use.
     */
    public String zdump(String uri) {
        ParsedURI pu = new ParsedURI(uri);
        // An empty zone, as in "/", dumps this fixed set of zones.
        List<String> zones = pu.getZone().length() == 0
                ? Arrays.asList("config", "tmp", "app", "storage", "request", "event", "user", "connection")
                : Collections.singletonList(pu.getZone());
        StringBuilder sb = new StringBuilder();
        for (String zoneName : zones) {
            ZoneHandler zone = registry.peek(zoneName);
            if (zone == null || !zone.isAvailable()) {
                continue;
            }
            String base = "/" + zoneName + (pu.getPath().length() == 0 ? "" : "/" + pu.getPath());
            // The TreeMap sorts the output lines by URI.
            Map<String, Object> sorted = new TreeMap<String, Object>();
            List<String> paths = zlist(base, true);
            // When nothing lies below the base, the base value itself is dumped.
            if (paths.isEmpty()) {
                paths = Collections.singletonList("");
            }
            for (String rel : paths) {
                String full = rel.length() == 0 ? base : base + "/" + rel;
                Object value = zone.get(new ParsedURI(full).getPath());
                // A Command is shown by its own dump text, not by the object.
                if (value instanceof Command) {
                    value = ((Command) value).dump(new ParsedURI(full));
                } else if (value == NO_VALUE || value instanceof Map && !rel.isEmpty()) {
                    continue;
                }
                sorted.put(full, value);
            }
            for (Map.Entry<String, Object> e : sorted.entrySet()) {
                sb.append(e.getKey()).append(" = ").append(e.getValue()).append('\n');
            }
        }
        return sb.toString();
    }

    private ZoneHandler zone(ParsedURI pu) {
        ZoneHandler zone = registry.getZoneHandler(pu.getZone());
        if (zone == null) {
            // Writes to an unknown zone throw, while reads give NO_VALUE.
            throw new IllegalArgumentException("Unknown zone /" + pu.getZone() + " in " + pu);
        }
        return zone;
    }

    private Object lookup(ParsedURI pu) {
        ZoneHandler zone = registry.getZoneHandler(pu.getZone());
        if (zone == null || !zone.isAvailable()) {
            return NO_VALUE;
        }
        Object value = zone.get(pu.getPath());
        if (value instanceof Command) {
            // The Command gets the full parsed URI, so it can answer any value path itself.
            value = ((Command) value).get(pu);
        }
        if (value == NO_VALUE || value == null) {
            return value;
        }
        if (pu.getValuePath() != null) {
            // "*" asks for the whole stored value without walking into it.
            return pu.getValuePath().equals("*") ? value : getValueAt(value, pu.getValuePath());
        }
        // Without a value path a FirstElementArrayList reads as its first element, or null when
        // empty, which zget then turns into the default; "*" gives the whole list.
        if (value instanceof FirstElementArrayList) {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? null : list.get(0);
        }
        return value;
    }

    private Object gcMiss(ParsedURI pu) {
        inGcMiss.set(Boolean.TRUE);
        try {
            // The fragment is cut off so the handler is asked for the whole value: "/app/x#a"
            // becomes "/app/x".
            String base = pu.getValuePath() == null ? pu.getUri() : pu.getUri().substring(0, pu.getUri().indexOf('#'));
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("uri", base);
            // The answer is read from the "result" entry of the map the fired event returns.
            Object result = EventEngine.fire("gcMiss", data).get("result");
            if (result == null) {
                return NO_VALUE;
            }
            // The value is stored, then looked up again so the value path and any Command apply to
            // it.
            zput(base, result);
            return lookup(pu);
        } catch (Exception e) {
            return NO_VALUE;
        } finally {
            // Cleared in finally so later misses on this thread can fire again.
            inGcMiss.remove();
        }
    }

    /**
     * Reads a value path ("a/0/b") into a value: map keys and list indexes; NO_VALUE when absent.
     */
    @SuppressWarnings("unchecked")
    public static Object getValueAt(Object value, String valuePath) {
        // Empty segments are skipped, so "a//b" and "/a" mean the same as "a/b" and "a".
        for (String segment : valuePath.split("/")) {
            if (segment.length() == 0) {
                continue;
            }
            if (value instanceof Map) {
                Map<Object, Object> map = (Map<Object, Object>) value;
                if (!map.containsKey(segment)) {
                    return NO_VALUE;
                }
                value = map.get(segment);
            } else if (value instanceof List && segment.matches("\\d+")) {
                List<Object> list = (List<Object>) value;
                int index = Integer.parseInt(segment);
                if (index >= list.size()) {
                    return NO_VALUE;
                }
                value = list.get(index);
            } else {
                return NO_VALUE;
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static void setValueAt(Object container, String valuePath, Object value) {
        // Splits off the last segment and walks to its parent. A slash at index 0 does not split,
        // so "/a" is used as the key "/a".
        int slash = valuePath.lastIndexOf('/');
        if (slash > 0) {
            // A missing parent comes back as NO_VALUE, which is neither a Map nor a List, so the
            // throw below is reached.
            container = getValueAt(container, valuePath.substring(0, slash));
            valuePath = valuePath.substring(slash + 1);
        }
        if (container instanceof Map) {
            ((Map<Object, Object>) container).put(valuePath, value);
        } else if (container instanceof List && valuePath.matches("\\d+")) {
            ((List<Object>) container).set(Integer.parseInt(valuePath), value);
        } else {
            // Also reached for an index on a non-list, or a non-digit key on a list; List.set
            // itself throws for an index past the end.
            throw new IllegalArgumentException("Cannot set " + valuePath + " in " + container);
        }
    }
}
