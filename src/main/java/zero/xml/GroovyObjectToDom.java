/*
 * Serializes a Groovy object by converting it to a map with Util.toMap and passing that map to the
 * calling serializer, which writes it under the same parent element.
 */
package zero.xml;

import groovy.lang.GroovyObject;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.w3c.dom.Element;

import zero.core.groovysupport.Util;

public class GroovyObjectToDom implements ObjectToDomCustom {

    @Override
    public int toXml(Object bean, Element parentElement, Map<Object, String> objects, int id, boolean idRefs, ObjectToDomCustom caller) throws IntrospectionException, IllegalAccessException, InvocationTargetException, IOException {
        GroovyObject go = (GroovyObject)bean;
        Map<String,Object> repr = Util.toMap(go);
        // Registers the bean under the id it had on entry, before delegating. The id returned is
        // whatever the caller's serialization of the map returns.
        objects.put(bean, Integer.valueOf(id).toString());
        id = caller.toXml(repr, parentElement, objects, id, idRefs, caller);
        return id;
    }
}
