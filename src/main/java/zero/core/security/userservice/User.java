package zero.core.security.userservice;

import java.security.Principal;
import java.util.Set;

/**
 * A user of a registry: its principal, password digest and groups.
 */
public interface User {

    Set<Principal> getGroupPrincipals();

    String getPasswordDigest();

    Principal getUserPrincipal();

    /**
     * Every principal of the user, where the two getters above give the user principal and the
     * group principals apart.
     */
    Set<Principal> getAllPrincipals();

    void setGroupPrincipals(Set<Principal> groups);

    void setPasswordDigest(String passwdDigest);

    void setUserPrincipal(Principal user);
}
