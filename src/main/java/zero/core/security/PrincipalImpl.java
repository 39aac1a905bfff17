/*
 * Pairs a display name with a unique name, and both take part in equality.
 */
package zero.core.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A user principal: a name and, optionally, a unique name (such as an LDAP DN).
 */
public class PrincipalImpl implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String uniqueName;

    public PrincipalImpl(String name) {
        // The one-argument form also uses the name as the unique name, so new PrincipalImpl("bob")
        // equals new PrincipalImpl("bob", "bob").
        this(name, name);
    }

    public PrincipalImpl(String name, String uniqueName) {
        this.name = name;
        this.uniqueName = uniqueName;
    }

    public String getName() {
        return name;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes means a subclass instance never equals a PrincipalImpl, even
        // when the names match.
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        PrincipalImpl p = (PrincipalImpl) o;
        return (name == null ? p.name == null : name.equals(p.name))
                && (uniqueName == null ? p.uniqueName == null : uniqueName.equals(p.uniqueName));
    }

    @Override
    public int hashCode() {
        // Hashes only the name, so principals that differ just in unique name share a hash, and
        // equals tells them apart.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
