package zero.core.security.token.ltpa;

import java.util.Map;

/**
 * Makes and validates tokens with the keys given to initialize.
 */
public interface TokenFactory {

    /**
     * Called before the other two methods; the LTPA factory keeps its keys and expiry from it.
     */
    void initialize(Map<String, Object> params) throws TokenException;

    Token createToken(Map<String, Object> params) throws TokenException;

    Token validateTokenBytes(byte[] tokenBytes) throws TokenException;
}
