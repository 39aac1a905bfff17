package zero.core.security;

import java.security.Principal;

/**
 * Marks a principal that names a group (takes the place of the removed java.security.acl.Group).
 */
public interface Group extends Principal {
}
