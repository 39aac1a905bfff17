package zero.core.security;

import java.io.Serializable;
import java.security.Principal;

/**
 * A principal for code rather than a user: the CSRF check marks a request that carried a valid
 * CSRF value with the CodePrincipal of this server name and context root.
 */
public class CodePrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;

	public CodePrincipal(String serverName, String contextRoot) {
		// The "csrf:" prefix keeps this name apart from user names. A null context root is left
		// out; "host" with "/app" gives "csrf:host/app".
		this.name = "csrf:" + serverName + (contextRoot == null ? "" : contextRoot);
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		// Equality goes by name only, so principals built from the same server name and context
		// root are equal. hashCode agrees with this.
		return o instanceof CodePrincipal && name.equals(((CodePrincipal) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
