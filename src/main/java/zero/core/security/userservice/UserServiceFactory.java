/*
 * Creates the configured UserService implementation by reflection, building a new instance on each
 * call. The no-argument getUserService reads the registry type and a parameter map for that type
 * from the global context, then delegates to the map-based overload. The overload resolves the
 * type through getRegistryType and the implementation class name from the overrides or from the
 * context. A public constructor taking a Map is preferred and receives the overrides; otherwise
 * the no-argument constructor is used. Reflective failures are logged at SEVERE and rethrown as
 * RuntimeException.
 */
package zero.core.security.userservice;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

public class UserServiceFactory {
    protected static final String CLASS_NAME = UserServiceFactory.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.security.userservice.resource.messages");

    /**
     * Generate a user service instance based on configuration
     * defined in the global context.
     * @return UserService - Return a user service base on parameters found in the
     * global context.
     * @see zero.core.security.userservice.UserService
     */
    public static UserService getUserService() {
        // For example, type "file" reads its parameters from
        // "/config/security/userservice/registryImpl/file/parameters".
        String registryType = (String) GlobalContext.zget( "/config/security/userservice/registryType" );
        @SuppressWarnings("unchecked")
        Map<String,String> params = (Map<String,String>) GlobalContext.zget("/config/security/userservice/registryImpl" + "/" + registryType + "/" + "parameters" );

        UserService us;
        // A missing parameter map is replaced by an empty map, because the overload calls
        // containsKey on it.
        if (null == params) {
            us = getUserService(Collections.<String,String>emptyMap());
        } else {
            us = getUserService(params);
        }

        return us;
    }

    /**
     * Generate a user service instance based on configuration
     * contained in overrides map.
     * @param overrides - The overrides map will contain key/value pairs
     * that will override the same entry already contained in the global
     * context.
     * @return UserService
     * @see zero.core.security.userservice.UserService
     * @see GlobalContext
     */
    public static UserService getUserService(final Map<String,String> overrides) {
        // overrides must not be null, since containsKey is called on it directly.
        if (logger.isLoggable(Level.FINER))
    	    logger.entering(CLASS_NAME,"getUserService");


        UserService userService = null;
        String registryType = getRegistryType(overrides);
        final String registryImpl;
        // An implementation named in the overrides wins; otherwise the key is built from the
        // registry type, for example "file" gives
        // "/config/security/userservice/registryImpl/file".
        if(overrides.containsKey("/config/security/userservice/registryImpl" ) ) {
        	registryImpl = overrides.get( "/config/security/userservice/registryImpl" );
        } else {
			registryImpl = (String) GlobalContext.zget( "/config/security/userservice/registryImpl" + "/" + registryType );
        }
        try {
            // asSubclass throws an unchecked ClassCastException, which the catches below do not
            // handle, when the class is not a UserService.
            Class<? extends UserService> clazz = Class.forName(registryImpl).asSubclass(UserService.class);
            Constructor<?> constructor = null;
            try {
            	// getConstructor only finds public constructors whose single parameter type is
            	// exactly Map.
            	constructor = clazz.getConstructor(new Class<?>[]{Map.class});
            } catch (final NoSuchMethodException nsme) {
            	// no Map constructor, the default constructor is used
            }
            // Without a Map constructor, a no-argument constructor is required; its absence or
            // inaccessibility surfaces as InstantiationException or IllegalAccessException below.
            if (constructor == null) {
            	userService = clazz.newInstance();
            } else {
            	userService = (UserService) constructor.newInstance(overrides);
            }
        } catch (InstantiationException e) {
            if ( logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE,CLASS_NAME,"getUserService","failed to create user service impl",e);
            }
            throw new RuntimeException( "Unable to create user service of type ->" + registryType + " impl ->" + registryImpl,e);
        } catch (InvocationTargetException e) {
            if ( logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE,CLASS_NAME,"getUserService","failed to create user service impl",e);
            }
            throw new RuntimeException( "Unable to create user service of type ->" + registryType + " impl ->" + registryImpl,e);
		} catch (IllegalAccessException e) {
            if ( logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE,CLASS_NAME,"getUserService","failed to create user service impl",e);
            }
            throw new RuntimeException( "Unable to create user service of type ->" + registryType + " impl ->" + registryImpl,e);
        } catch (ClassNotFoundException e) {
        	if ( logger.isLoggable(Level.SEVERE)) {
                logger.logp(Level.SEVERE,CLASS_NAME,"getUserService","failed to create user service impl",e);
            }
            throw new RuntimeException( "Unable to create user service of type ->" + registryType + " impl ->" + registryImpl,e);
        } finally {
	        // The exit is logged even when an exception is thrown, in which case userService is
	        // still null.
	        if (logger.isLoggable(Level.FINER))
	            logger.exiting(CLASS_NAME,"getUserService",userService);
		}
		return userService;
    }

    /**
     * Get the registry type
     * @param overrides The override map may contain the registry type used to look up the right user service
     * @return The registry type
     */
    protected static String getRegistryType(final Map<String,String> overrides){
        // The overrides are checked first and the global context second, and only when a context
        // exists; null is returned when neither has the key.
        if ( logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME,"getRegistryType",overrides);
        }
        String registryType = null;
        if ( overrides.containsKey("/config/security/userservice/registryType") ) {
            registryType = overrides.get("/config/security/userservice/registryType");
        } else if ( GlobalContext.getContext() != null && GlobalContext.zcontains("/config/security/userservice/registryType") ) {
            registryType = (String) GlobalContext.zget("/config/security/userservice/registryType");
        }

        if ( logger.isLoggable(Level.FINEST) ) {
            LogHelper.log(logger,Level.FINEST,CLASS_NAME,"getRegistryType","The registry type \"{0}\" is set.",new String[] {registryType});
        }
        if ( logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getRegistryType", registryType);
        }
        return registryType;
    }
}
