package zero.core.groovysupport;

import groovy.lang.GroovyObject;
import groovy.lang.MetaBeanProperty;
import groovy.lang.MetaClass;
import groovy.lang.MetaProperty;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class.
 */
public class Util {
	/**
	 * @param obj a groovy object to convert to a raw Map
	 * @return a raw Map that the obj represents.
	 */
	public static Map<String, Object> toMap(GroovyObject obj) {
		Map<String, Object> repr = new HashMap<String, Object>();
		List<MetaProperty> properties = obj.getMetaClass().getProperties();
		for (MetaProperty metaProperty : properties) {
			MetaBeanProperty property = metaProperty instanceof MetaBeanProperty ? (MetaBeanProperty) metaProperty : null;
			// Properties typed Class or MetaClass are skipped so the map holds only data values;
			// each other value is read through its getter.
			if (property != null && property.getGetter() != null && property.getType() != Class.class && property.getType() != MetaClass.class) {
				repr.put(property.getName(), property.getGetter().invoke(obj, null));
			}
		}
		return repr;
	}
}
