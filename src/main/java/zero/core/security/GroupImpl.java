/*
 * Keeps one group name as the whole identity of the principal.
 */
package zero.core.security;

import java.io.Serializable;

/**
 * A group principal, equal to another group of the same name.
 */
public class GroupImpl implements Group, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    public GroupImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // Null names match each other, and instanceof lets subclasses of GroupImpl match by name
        // too.
        return o instanceof GroupImpl && (name == null ? ((GroupImpl) o).name == null : name.equals(((GroupImpl) o).name));
    }

    @Override
    public int hashCode() {
        // A null name hashes to 0, matching equals.
        return name == null ? 0 : name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
