/*
 * Maps the current request's user and groups to the security roles defined in configuration, and
 * serves that list as a context command value. getRoles walks every role name under
 * /config/security/roles and asks _getRoles whether the user name or any group is listed for that
 * role. get computes the list once from the request subject and caches it in the instance field;
 * put replaces the cache and dump only reports it.
 */
package zero.core.security.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;

public class RoleMapper extends BaseCommandImpl {

    private static final String CLASS_NAME    = RoleMapper.class.getCanonicalName();
    private static final Logger logger        = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * Cached role list for this instance, filled lazily by get or set by put; it is never cleared
     * here.
     */
    private Object value = null;

    /* (non-Javadoc)
     * @see zero.core.context.types.commands.BaseCommandImpl#dump(zero.core.context.uri.ParsedURI)
     */
    @Override
    public <V> V dump(ParsedURI pu) {
        // Unlike get, dump does not compute the roles, so before the first get or put it returns a
        // placeholder string.
        if (value == null)
            return (V) "Value not Initialized";
        else
            return (V) value;
    }

    /* (non-Javadoc)
     * @see zero.core.context.types.commands.BaseCommandImpl#get(zero.core.context.uri.ParsedURI)
     */
    @Override
    public <V> V get(ParsedURI pu) {
        // Roles are computed only while the cache is null; later calls return the cached list even
        // if the subject entries change.
        if (value == null) {
            String remoteUser = (String) GlobalContext.zget("/request/subject/remoteUser", null);
            List<String> groups = (List<String>) GlobalContext.zget("/request/subject/groups", null);
            value = getRoles(remoteUser, groups);
        }
        return (V) value;
    }

    /* (non-Javadoc)
     * @see zero.core.context.types.commands.BaseCommandImpl#put(zero.core.context.uri.ParsedURI, java.lang.Object)
     */
    @Override
    public <V, X> V put(ParsedURI pu, X newValue) {
        // Replaces the cached value; putting null makes the next get compute the roles again.
        value = newValue;
        return (V) value;
    }

    public static List<String> getRoles(String username, List<String> groups) {
        List<String> userToRoleMapping = new ArrayList<String>();

        // Each configured role name is checked in turn and its matches are appended, so the result
        // follows the order of the role list.
        List<String> listOfDefinedRoles = GlobalContext.zlist("/config/security/roles", false);

        for (String role : listOfDefinedRoles) {
            userToRoleMapping.addAll(_getRoles(username, groups, role));
        }

        return userToRoleMapping;
    }

    /**
     * Returns the role name once for each rule that matches, so it can repeat. Example: role admin
     * with users [bob] and groups [ops, ALL_AUTHENTICATED_USERS], for bob in group ops, gives
     * [admin, admin, admin].
     */
    private static List<String> _getRoles(String username, List<String> groups, String roleName) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "_getRoles", "username ->" + username + " roleName-->" + roleName + " groups ->" + groups);
        }

        List<String> rolesToAdd = new ArrayList<String>();

        //Check if the user maps to the role
        List<String> userRoleMap = (List<String>) GlobalContext.zget("/config/security/roles/" + roleName + "/users", null);
        if (userRoleMap != null) {
            // Direct user match against the role's users list.
            if (userRoleMap.contains(username)) {
                if (logger.isLoggable(Level.FINER)) {
                    logger.entering(CLASS_NAME, "_getRoles", "adding role " + roleName + " after matching userRoleMap");
                }
                rolesToAdd.add(roleName);
            }
        }

        //Check if the any of the groups maps to the role
        List<String> groupRoleMap = (List<String>) GlobalContext.zget("/config/security/roles/" + roleName + "/groups", null);
        if (groupRoleMap != null) {
            // A null groups list is taken as no groups.
            for (String group : groups != null ? groups : Collections.<String>emptyList()) {
                // Each matching group adds the role again.
                if (groupRoleMap.contains(group)) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.entering(CLASS_NAME, "_getRoles", "adding role " + roleName + " after matching groupRoleMap entry " + group);
                    }
                    rolesToAdd.add(roleName);
                }
            }
            //check for ALL_AUTHENTICATED_USERS
            if (groupRoleMap.contains("ALL_AUTHENTICATED_USERS")) {
                // This entry grants the role whatever the username or groups are, provided the
                // role has a groups list.
                rolesToAdd.add(roleName);
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "_getRoles", "roles ->" + rolesToAdd);
        }
        return rolesToAdd;
    }


}
