package zero.core.connection.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Helpers for header maps (name to list of values) and for copying maps into and out of the
 * global context.
 */
public class CollectionUtilities {

    /**
     * CLASS_NAME is passed to LogHelper as the source class of each log record.
     */
    private static final String CLASS_NAME = CollectionUtilities.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    /**
     * Copies the entries of source into target; an existing key is replaced only if overwrite.
     */
    public static void mergeMaps(Map<String, Object> target, Map<String, ?> source, boolean overwrite) {
        if (source == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : source.entrySet()) {
            // When overwrite is false, any key the target already holds is kept, even one mapped
            // to null.
            if (overwrite || !target.containsKey(entry.getKey())) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Appends one value to the list of the header key.
     */
    public static void addToHeaders(Map<String, List<Object>> headers, String key, Object value) {
        List<Object> values = headers.get(key);
        // The new list is stored in the map, so later calls append to it. Keys compare exactly:
        // "Accept" and "accept" end up as separate entries.
        if (values == null) {
            values = new ArrayList<Object>();
            headers.put(key, values);
        }
        values.add(value);
    }

    /**
     * Appends all values of the given headers (which may be null) to the header map.
     */
    public static void addToHeaders(Map<String, List<Object>> headers, Map<String, List<Object>> moreHeaders) {
        if (moreHeaders == null) {
            return;
        }
        for (Map.Entry<String, List<Object>> entry : moreHeaders.entrySet()) {
            // A null list is skipped. An empty list adds nothing and creates no entry, because an
            // entry is only made when a value is added.
            if (entry.getValue() == null) {
                continue;
            }
            for (Object value : entry.getValue()) {
                addToHeaders(headers, entry.getKey(), value);
            }
        }
    }

    /**
     * Removes every header whose name equals key, ignoring case.
     */
    public static void removeAllIgnoreCase(Map<String, List<Object>> headers, String key) {
        // Removing through the iterator avoids the ConcurrentModificationException that
        // headers.remove would raise inside this loop. A null name never matches.
        for (Iterator<String> it = headers.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            if (name != null && name.equalsIgnoreCase(key)) {
                it.remove();
            }
        }
    }

    /**
     * @return the first header entry whose name equals key ignoring case, or null
     */
    public static Map.Entry<String, List<Object>> getFirstIngoreCase(Map<String, List<Object>> headers, String key) {
        if (headers == null) {
            return null;
        }
        // "First" follows the map's iteration order, which is insertion order for a LinkedHashMap.
        // The returned entry and its list are the ones stored in the map.
        for (Map.Entry<String, List<Object>> entry : headers.entrySet()) {
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(key)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Puts each entry of the map under uri/key in the global context; an existing value is
     * replaced only if overwrite.
     */
    public static void mergeIntoContext(String uri, Map<String, ?> map, boolean overwrite) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            // For example, uri "/request/headers" and key "Accept" give "/request/headers/Accept".
            String key = uri + "/" + entry.getKey();
            // zcontains treats a stored null as absent, so a null value is replaced even when
            // overwrite is false.
            if (overwrite || !GlobalContext.zcontains(key)) {
                GlobalContext.zput(key, entry.getValue());
            }
        }
    }

    /**
     * Merges the map stored at sourceUri (or, if none, the values listed under it) into targetUri.
     */
    @SuppressWarnings("unchecked")
    public static void mergeContext(String targetUri, String sourceUri, boolean overwrite) {
        Object source = GlobalContext.zget(sourceUri, null);
        Map<String, Object> map;
        // A map stored at sourceUri is used as it is. Otherwise the children are read one by one,
        // in the order zlist gives them.
        if (source instanceof Map) {
            map = (Map<String, Object>) source;
        } else {
            map = new LinkedHashMap<String, Object>();
            for (String name : GlobalContext.zlist(sourceUri)) {
                map.put(name, GlobalContext.zget(sourceUri + "/" + name, null));
            }
        }
        // The guard avoids building the array, and calling the map's toString, when FINEST is off.
        if (_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "mergeContext", "targetUri:{0} sourceUri:{1} map:{2}", new Object[] { targetUri, sourceUri, map });
        }
        mergeIntoContext(targetUri, map, overwrite);
    }

    /**
     * @return the headers stored under uri (one entry per name, values as a list)
     */
    @SuppressWarnings("unchecked")
    public static Map<String, List<Object>> getHeadersFromContext(String uri) {
        Map<String, List<Object>> result = new LinkedHashMap<String, List<Object>>();
        for (String name : GlobalContext.zlist(uri)) {
            Object value = GlobalContext.zget(uri + "/" + name, null);
            List<Object> values;
            // The list is copied, so changes to the result do not reach the context. A single
            // value becomes a one-element list, and null gives an empty list under its name.
            if (value instanceof List) {
                values = new ArrayList<Object>((List<Object>) value);
            } else {
                values = new ArrayList<Object>();
                if (value != null) {
                    values.add(value);
                }
            }
            result.put(name, values);
        }
        return result;
    }
}
