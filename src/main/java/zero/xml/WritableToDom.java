/*
 * Serializes any object as its toString() text by passing that string to the calling serializer,
 * along with the same parent, identity map, id and idRefs flag.
 */
package zero.xml;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.w3c.dom.Element;

public class WritableToDom implements ObjectToDomCustom {
    
    @Override
    public int toXml(
            Object bean, 
            Element parentElement, 
            Map<Object, String> objects, 
            int id, 
            boolean idRefs,
            ObjectToDomCustom caller) 
    throws 
        IntrospectionException, 
        IllegalAccessException, 
        InvocationTargetException, 
        IOException 
    {
        // Unlike the Groovy handler, this does not record the bean itself in objects. Any id
        // bookkeeping comes from the caller's handling of the string.
        return caller.toXml(
                bean.toString(), 
                parentElement, 
                objects, 
                id, 
                idRefs, 
                caller);
    }
}
