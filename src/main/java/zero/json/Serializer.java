/*
 * Serializes Java values to JSON text by a recursive write: scalars go through JsonOutput, maps,
 * collections and arrays are written entry by entry, and other objects go to a registered
 * converter or become a map of their bean properties. refMap holds the objects on the current path
 * with their jref path, such as "$.a[0]". Each container is added before its children and removed
 * after them. As a result only a cycle becomes a $ref, while one object reached twice in separate
 * branches is written out twice.
 */
package zero.json;

import groovy.json.JsonOutput;
import groovy.lang.GroovyObject;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import zero.json.converters.Converter;
import zero.json.converters.Encoder;
import zero.json.converters.groovy.lang.GroovyObjectConverter;

/**
 * Writes Java objects as JSON text: maps and beans as objects, collections and arrays as arrays.
 * Classes with a registered Converter or Encoder (GroovyObject: GroovyObjectConverter) go through
 * it. An object met again while it is being written is written as {"$ref": path}.
 */
public class Serializer {
    /**
     * Matched in insertion order by isAssignableFrom, so the first registered supertype of a class
     * wins.
     */
    private static final Map<Class<?>, Object> converters = new LinkedHashMap<Class<?>, Object>();
    static {
        converters.put(GroovyObject.class, new GroovyObjectConverter());
    }

    private final Appendable out;

    public Serializer(Appendable out) {
        this.out = out;
    }

    public void write(Object value, Map<Object, String> refMap, String jref) throws IOException,
            IntrospectionException, IllegalAccessException, InvocationTargetException {
        if (value == null) {
            out.append("null");
        } else if (value instanceof CharSequence || value instanceof Character || value instanceof Enum) {
            out.append(JsonOutput.toJson(value.toString()));
        } else if (value instanceof Number || value instanceof Boolean || value instanceof Date) {
            out.append(JsonOutput.toJson(value));
        } else if (refMap.containsKey(value)) {
            out.append("{\"$ref\":").append(JsonOutput.toJson(refMap.get(value))).append('}');
        } else if (value instanceof Map) {
            refMap.put(value, jref);
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) out.append(',');
                first = false;
                // Keys pass through String.valueOf, so a null key is written as "null". The child
                // path extends jref with a dot, giving for example "$.items".
                String key = String.valueOf(e.getKey());
                out.append(JsonOutput.toJson(key)).append(':');
                write(e.getValue(), refMap, jref + "." + key);
            }
            out.append('}');
            refMap.remove(value);
        } else if (value instanceof Collection || value.getClass().isArray()) {
            refMap.put(value, jref);
            Iterator<?> it = value instanceof Collection ? ((Collection<?>) value).iterator() : null;
            // Arrays are read by index through reflection, so primitive arrays work as well; for
            // collections the length stays -1 and the iterator drives the loop.
            int length = it == null ? Array.getLength(value) : -1;
            out.append('[');
            for (int i = 0; it == null ? i < length : it.hasNext(); i++) {
                if (i > 0) out.append(',');
                // The element path adds the index, so the third entry of "$.list" is "$.list[2]".
                write(it == null ? Array.get(value, i) : it.next(), refMap, jref + "[" + i + "]");
            }
            out.append(']');
            refMap.remove(value);
        } else {
            Object converter = getConverter(value.getClass());
            if (converter instanceof Encoder) {
                ((Encoder) converter).write(value, refMap, jref, this);
                // Drops any entry the encoder left for this object once it has been written.
                refMap.remove(value);
            } else if (converter != null) {
                // The converted value is written again at the same jref, so it may itself be a
                // map, a list or another converted object.
                write(((Converter) converter).toJson(value), refMap, jref);
            } else {
                writeBean(value, refMap, jref);
            }
        }
    }

    private void writeBean(Object bean, Map<Object, String> refMap, String jref) throws IOException,
            IntrospectionException, IllegalAccessException, InvocationTargetException {
        // Stopping introspection at Object leaves out getClass, so no "class" property is written.
        BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
        Map<String, Object> repr = new LinkedHashMap<String, Object>();
        for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
            if (pd.getReadMethod() != null) {
                repr.put(pd.getName(), pd.getReadMethod().invoke(bean));
            }
        }
        // The bean is registered before its property map is written, so a property pointing back
        // to the bean is written as a $ref to this jref.
        refMap.put(bean, jref);
        write(repr, refMap, jref);
        refMap.remove(bean);
    }

    private static Object getConverter(Class<?> c) {
        for (Map.Entry<Class<?>, Object> e : converters.entrySet()) {
            if (e.getKey().isAssignableFrom(c)) {
                return e.getValue();
            }
        }
        return null;
    }
}
