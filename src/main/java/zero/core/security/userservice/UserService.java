package zero.core.security.userservice;

import java.security.Principal;
import java.util.Set;

/**
 * A user registry that can look up and authenticate users.
 */
public interface UserService {

    /**
     * @return the user's principal and group principals; empty when the user is unknown
     */
    Set<Principal> getUser(String username) throws UserServiceException;

    /**
     * @return the user's principal and group principals; empty when the login fails
     */
    Set<Principal> login(String username, String password) throws UserServiceException;
}
