/*
 * Keeps its own copy of the encoded key bytes and turns them into a JCA RSA PrivateKey on each
 * call.
 */
package zero.core.security.token.ltpa;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * The RSA private key that signs tokens, from its PKCS#8 DER encoding.
 */
public class LTPAPrivateKey {

    private final byte[] encoded;

    public LTPAPrivateKey(byte[] encoded) {
        this.encoded = encoded.clone();
    }

    PrivateKey toPrivateKey() throws TokenException {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(encoded));
        } catch (Exception e) {
            // Any parse failure, including bytes of a non-RSA key, becomes a TokenException.
            throw new TokenException("The private key is not a PKCS#8 RSA key", e);
        }
    }
}
