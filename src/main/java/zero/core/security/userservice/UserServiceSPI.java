/*
 * Extends UserService lookup and login with calls that add, update, delete and list users; each
 * change returns a boolean and may throw UserServiceException.
 */
package zero.core.security.userservice;

import java.util.Set;

/**
 * A user registry that can also be changed.
 */
public interface UserServiceSPI extends UserService {

    boolean addUser(String username, String password, String[] groups) throws UserServiceException;

    boolean updateUser(String username, String password, String[] groups) throws UserServiceException;

    boolean deleteUser(String username) throws UserServiceException;

    Set<User> listUsers() throws UserServiceException;
}
