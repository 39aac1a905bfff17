package zero.core.context.zones;

import zero.core.context.GlobalContext;

/**
 * Finds the classes that store a persistent zone, by zone name.
 */
public class GCPersistenceFactory {

    /**
     * Returns the class named at &lt;configKey&gt;/&lt;zoneName&gt;.
     */
    public static Class<?> getClass(String configKey, String zoneName) throws ClassNotFoundException {
        // Key example: configKey "/config/x" and zone "app" read "/config/x/app".
        String className = GlobalContext.zget(configKey + "/" + zoneName);
        if (className == null) {
            throw new ClassNotFoundException("No class configured at " + configKey + "/" + zoneName);
        }
        return Class.forName(className);
    }

    public static ZoneSerializer getSerializer(String zoneName) {
        // Every zone gets the same Java serializer, whatever its name.
        return new ZoneSerializer();
    }
}
