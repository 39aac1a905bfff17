/*
 * Converts Groovy objects for JSON output. toJson uses the object's string form and toObject
 * returns its input unchanged. write records the object's reference, then serializes the map
 * produced by Util.toMap through the shared serializer.
 */
package zero.json.converters.groovy.lang;

import groovy.lang.GroovyObject;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import zero.core.groovysupport.Util;
import zero.json.Serializer;
import zero.json.converters.Converter;
import zero.json.converters.Encoder;

public class GroovyObjectConverter implements Converter, Encoder {

	public Object toJson(Object obj) {
		return obj.toString();
	}

	public Object toObject(Object json) {
		return json; // not invertible
	}

    public void write(Object obj, Map<Object, String> refMap, String jref, Serializer serializer) throws IOException, IllegalArgumentException,
            IntrospectionException, IllegalAccessException, InvocationTargetException {

        // The reference is recorded before the nested write, so refMap already holds this object
        // while its properties are being serialized.
        refMap.put(obj, jref);

        GroovyObject go = (GroovyObject) obj;
        Map<String, Object> repr = Util.toMap(go);
        serializer.write(repr, refMap, jref);

    }
}
