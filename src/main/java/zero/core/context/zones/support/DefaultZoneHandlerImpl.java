/*
 * Keeps a zone in one synchronized map whose keys are full relative paths, so "a/b/c" is a single
 * entry and folders exist only as key prefixes. get falls back to reading into a Map stored at the
 * nearest ancestor key, and list derives children both from key prefixes and from such a Map.
 * Subclasses move the map elsewhere by overriding get_map and set_map; a null map means the zone
 * is unavailable, so reads give NO_VALUE, deletes do nothing and puts throw.
 */
package zero.core.context.zones.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import zero.core.context.Context;
import zero.core.context.zones.ZoneHandler;

/**
 * A zone kept in memory as a flat map keyed by the relative path ("headers/out/Content-Type").
 * A path below a stored Map value reads into that map ("zones/user" finds the "user" entry of the
 * map stored at "zones").
 */
public class DefaultZoneHandlerImpl implements ZoneHandler {

    protected String zoneName;
    /**
     * Single calls lock the map on their own; delete and list hold its lock for their multi-step
     * work and iteration.
     */
    private Map<String, Object> map = Collections.synchronizedMap(new HashMap<String, Object>());

    public DefaultZoneHandlerImpl(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZoneName() {
        return zoneName;
    }

    public Map<String, Object> get_map() {
        return map;
    }

    protected void set_map(Map<String, Object> map) {
        this.map = map;
    }

    public boolean isAvailable() {
        return get_map() != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String path) {
        Map<String, Object> m = get_map();
        if (m == null) {
            return (T) Context.NO_VALUE;
        }
        // containsKey is used rather than a null check, so a stored null is returned as null and
        // not as NO_VALUE.
        if (m.containsKey(path)) {
            return (T) m.get(path);
        }
        // look for a Map stored at an ancestor path and read into it
        int slash = path.lastIndexOf('/');
        // Tries prefixes from longest to shortest: for "a/b/c" it checks "a/b", then "a", and with
        // a value at "a" passes the rest "b/c" to Context.getValueAt. A path starting with '/'
        // ends the walk at index 0.
        while (slash > 0) {
            String prefix = path.substring(0, slash);
            if (m.containsKey(prefix)) {
                return (T) Context.getValueAt(m.get(prefix), path.substring(slash + 1));
            }
            slash = prefix.lastIndexOf('/');
        }
        return (T) Context.NO_VALUE;
    }

    @SuppressWarnings("unchecked")
    public <T, V> T put(String path, V value) {
        Map<String, Object> m = get_map();
        if (m == null) {
            throw new IllegalStateException("Zone /" + zoneName + " is not active on this thread");
        }
        // had is tracked separately so that replacing a stored null returns null rather than
        // NO_VALUE.
        boolean had = m.containsKey(path);
        Object previous = m.put(path, value);
        return (T) (had ? previous : Context.NO_VALUE);
    }

    public void delete(String path) {
        delete(path, false);
    }

    public void delete(String path, boolean recursive) {
        Map<String, Object> m = get_map();
        if (m == null) {
            return;
        }
        synchronized (m) {
            // An empty path with recursive clears the whole zone; without recursive, "" removes
            // only a value stored at key "".
            if (path.length() == 0 && recursive) {
                m.clear();
                return;
            }
            m.remove(path);
            // Matching on path plus "/" keeps siblings: deleting "a" recursively removes "a/b" but
            // not "ab".
            if (recursive) {
                m.keySet().removeIf(k -> k.startsWith(path + "/"));
            }
        }
    }

    public List<String> list(String path) {
        return list(path, false);
    }

    /**
     * Lists the names of the children of path, or with recursive the relative paths of all its
     * descendants. "" is listed when path itself holds a value that is not a Map.
     */
    @SuppressWarnings("unchecked")
    public List<String> list(String path, boolean recursive) {
        Set<String> result = new LinkedHashSet<String>();
        Map<String, Object> m = get_map();
        if (m == null) {
            return new ArrayList<String>();
        }
        String prefix = path.length() == 0 ? "" : path + "/";
        synchronized (m) {
            for (String key : m.keySet()) {
                // The length check drops a key equal to the prefix itself, which would give an
                // empty name.
                if (key.startsWith(prefix) && key.length() > prefix.length()) {
                    String rest = key.substring(prefix.length());
                    if (recursive) {
                        addParents(result, rest);
                    } else {
                        int slash = rest.indexOf('/');
                        // Keys "a/x/1" and "a/x/2" both give child "x"; the LinkedHashSet keeps it
                        // once, in first-seen order.
                        result.add(slash < 0 ? rest : rest.substring(0, slash));
                    }
                }
            }
        }
        // For the zone root no single value is looked up, so "" is never listed there and stored
        // Maps are not expanded.
        Object value = path.length() == 0 ? Context.NO_VALUE : get(path);
        if (value instanceof Map) {
            for (Object key : ((Map<Object, Object>) value).keySet()) {
                result.add(String.valueOf(key));
            }
        } else if (value != Context.NO_VALUE && !recursive) {
            // "" tells the caller that path holds a plain value of its own besides any children.
            result.add("");
        }
        return new ArrayList<String>(result);
    }

    /**
     * For "x/y/z" this adds "x", "x/y" and "x/y/z", so a recursive listing includes the implied
     * folders.
     */
    private static void addParents(Set<String> result, String rest) {
        int slash = rest.indexOf('/');
        while (slash > 0) {
            result.add(rest.substring(0, slash));
            slash = rest.indexOf('/', slash + 1);
        }
        result.add(rest);
    }

    @Override
    public String toString() {
        return getClass().getName() + "[/" + zoneName + "]";
    }
}
