package zero.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds small maps inline.
 */
public class MapFactory {

    /**
     * Returns a new mutable map holding the one given entry, so that a later merge into it works.
     */
    public static Map<String, Object> create(String key, Object value) {
        // A HashMap rather than an immutable single-entry map, so a later put or merge works. Null
        // key and value are accepted.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }
}
