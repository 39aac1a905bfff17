package zero.xml;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Writes an object into a DOM element. objects maps each object written so far to its id; the
 * next free id is returned. caller writes nested values.
 */
public interface ObjectToDomCustom {
    /**
     * Returns the id after the last one used. Nested values go to caller, not this, so every level
     * passes through the same dispatcher.
     */
    int toXml(Object bean, Element parentElement, Map<Object, String> objects, int id, boolean idRefs,
            ObjectToDomCustom caller) throws IntrospectionException, IllegalAccessException,
            InvocationTargetException, IOException;
}
