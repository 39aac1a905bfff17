package zero.core.security.token.ltpa;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

/**
 * The RSA public key that checks token signatures, from its X.509 (SubjectPublicKeyInfo) DER encoding.
 */
public class LTPAPublicKey {

    private final byte[] encoded;

    public LTPAPublicKey(byte[] encoded) {
        // Cloned so later changes to the caller's array do not alter the key; a null array throws
        // NullPointerException.
        this.encoded = encoded.clone();
    }

    PublicKey toPublicKey() throws TokenException {
        try {
            // The key is parsed again on every call; nothing is cached.
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
        } catch (Exception e) {
            throw new TokenException("The public key is not an X.509 RSA key", e);
        }
    }
}
