package zero.core.security.token.ltpa;

/**
 * A signed, encrypted token naming a user.
 */
public interface Token {

    /**
     * @return the token in its protected (signed and encrypted) form
     */
    byte[] getBytes();

    /**
     * @return the unique id the token was made for, e.g. "user:realm/name"
     */
    String getId();
}
