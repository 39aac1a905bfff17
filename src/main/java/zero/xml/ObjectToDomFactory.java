/*
 * Walks an object graph depth-first and appends it under a DOM element. The public toXml makes the
 * document and root element, then calls the recursive toXml with an identity map and an id counter
 * that starts at 0. Each nested value goes back through caller, which is this factory or the
 * caller passed down to a custom writer. The counter is threaded through every call and returned,
 * so ids follow visit order.
 */
package zero.xml;

import groovy.lang.GroovyObject;
import groovy.lang.Writable;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Turns Java objects into a DOM: map entries and bean properties become child elements named
 * after the key, collection and array entries become "item" elements, other values text.
 * Writable and GroovyObject values go through WritableToDom and GroovyObjectToDom. With idRefs,
 * every map or bean element gets an "id" attribute and a repeated object becomes an element with
 * an "idref" attribute.
 */
public class ObjectToDomFactory implements ObjectToDomCustom {
    /**
     * Single shared instance; the constructor is private.
     */
    private static final ObjectToDomFactory INSTANCE = new ObjectToDomFactory();
    private static final String DEFAULT_ROOT = "root";

    /**
     * Checked in insertion order and the first match wins, so an object that is both Writable and
     * GroovyObject goes to WritableToDom.
     */
    private final Map<Class<?>, ObjectToDomCustom> customs = new LinkedHashMap<Class<?>, ObjectToDomCustom>();

    private ObjectToDomFactory() {
        customs.put(Writable.class, new WritableToDom());
        customs.put(GroovyObject.class, new GroovyObjectToDom());
    }

    public static ObjectToDomFactory getInstance() {
        return INSTANCE;
    }

    public Node toXml(Object bean, boolean idRefs, String rootElementName) throws IllegalAccessException,
            InvocationTargetException, IntrospectionException {
        try {
            // Each call builds a new, separate Document.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(rootElementName != null ? rootElementName : DEFAULT_ROOT);
            doc.appendChild(root);
            // IdentityHashMap tracks objects by reference, so two equal but distinct beans get
            // separate ids instead of one idref.
            toXml(bean, root, new IdentityHashMap<Object, String>(), 0, idRefs, this);
            return doc;
        } catch (ParserConfigurationException e) {
            // Both checked exceptions are wrapped unchecked, so this method declares only the
            // reflection and introspection ones.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int toXml(Object bean, Element parent, Map<Object, String> objects, int id, boolean idRefs,
            ObjectToDomCustom caller) throws IntrospectionException, IllegalAccessException,
            InvocationTargetException, IOException {
        // A null value adds nothing, leaving the element empty, and does not use up an id.
        if (bean == null) {
            return id;
        }
        // Scalars are handled before the idref check, so a repeated String or Integer is written
        // out again each time and never gets an idref.
        if (bean instanceof CharSequence || bean instanceof Number || bean instanceof Boolean
                || bean instanceof Character || bean instanceof Enum) {
            parent.appendChild(parent.getOwnerDocument().createTextNode(bean.toString()));
            return id;
        }
        // An object already given an id becomes an empty element with only an idref attribute.
        // Because ids are recorded before children are written, a cycle back to an ancestor also
        // ends here.
        if (idRefs && objects.containsKey(bean)) {
            parent.setAttribute("idref", objects.get(bean));
            return id;
        }
        for (Map.Entry<Class<?>, ObjectToDomCustom> e : customs.entrySet()) {
            if (e.getKey().isInstance(bean)) {
                return e.getValue().toXml(bean, parent, objects, id, idRefs, caller);
            }
        }
        // Collections and arrays are never put in objects, so they get no id and are never
        // replaced by an idref.
        if (bean instanceof Collection || bean.getClass().isArray()) {
            Object[] items = bean instanceof Collection ? ((Collection<?>) bean).toArray() : null;
            // Arrays are read through java.lang.reflect.Array, so primitive arrays such as int[]
            // work too.
            int length = items != null ? items.length : Array.getLength(bean);
            for (int i = 0; i < length; i++) {
                Element child = parent.getOwnerDocument().createElement("item");
                parent.appendChild(child);
                id = caller.toXml(items != null ? items[i] : Array.get(bean, i), child, objects, id, idRefs, caller);
            }
            return id;
        }
        Map<?, ?> map;
        if (bean instanceof Map) {
            map = (Map<?, ?>) bean;
        } else {
            Map<String, Object> props = new LinkedHashMap<String, Object>();
            // Stopping at Object.class leaves out getClass, so "class" never becomes a child
            // element.
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                if (pd.getReadMethod() != null) {
                    // Only readable properties are written; a getter that throws surfaces as an
                    // InvocationTargetException.
                    props.put(pd.getName(), pd.getReadMethod().invoke(bean));
                }
            }
            map = props;
        }
        // This only runs for a seen object when idRefs is off, since the idref branch returned
        // earlier; such an object keeps its first id.
        if (!objects.containsKey(bean)) {
            objects.put(bean, Integer.toString(id));
        }
        if (idRefs) {
            parent.setAttribute("id", objects.get(bean));
        }
        // The id is used up even when idRefs is off. Example: a root bean gets "0" and its first
        // nested bean gets "1".
        id++;
        for (Map.Entry<?, ?> e : map.entrySet()) {
            // The key's string form becomes the element name; a key that is not a valid XML name
            // makes createElement throw a DOMException.
            Element child = parent.getOwnerDocument().createElement(String.valueOf(e.getKey()));
            parent.appendChild(child);
            id = caller.toXml(e.getValue(), child, objects, id, idRefs, caller);
        }
        return id;
    }
}
