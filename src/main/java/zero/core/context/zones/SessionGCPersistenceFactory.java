/*
 * Builds a zone's session store by looking up the class configured under /config/zonePersisters
 * for the zone name and calling its (File, String, String) constructor.
 */
package zero.core.context.zones;

import java.io.File;
import java.lang.reflect.Constructor;

public class SessionGCPersistenceFactory extends GCPersistenceFactory
{

	public static SessionGCpersistence getSessionStore(File zoneStore, String zonename, String fileSuffix,
			boolean allowBlindWrites)
	{
		try
		{
			Class<?> cl = getClass("/config/zonePersisters", zonename);
			Constructor<?> ct = cl.getConstructor(File.class, String.class, String.class);
			return (SessionGCpersistence) ct.newInstance(zoneStore, zonename, fileSuffix);
		}
		catch (Exception e)
		{
			// Reflection failures are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

}
