package zero.json.converters;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.json.Serializer;

/**
 * Writes an object through the Serializer. refMap maps each object written so far to its
 * reference (jref), so a repeated object is written as a reference.
 */
public interface Encoder {
    /**
     * The Serializer removes obj from refMap after this returns; putting obj in before writing its
     * parts makes a cycle back to it a $ref.
     */
    void write(Object obj, Map<Object, String> refMap, String jref, Serializer serializer) throws IOException,
            IllegalArgumentException, IntrospectionException, IllegalAccessException, InvocationTargetException;
}
