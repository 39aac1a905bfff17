/*
 * Turns a unique id into token bytes and back again, using the expiry, the AES shared key and the
 * RSA keys that initialize stores. createToken signs the id and expiry with the private key,
 * appends the signature, and encrypts the whole under a fresh random IV. validateTokenBytes undoes
 * those steps, rebuilds the signed bytes with the same body helper, and checks the signature and
 * then the expiry. A token therefore passes only in a factory holding the same shared key and the
 * public half of the signing key.
 */
package zero.core.security.token.ltpa;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Makes and checks tokens.
 * <p>
 * Token bytes: a 12-byte IV, then AES/GCM (shared key) of: the unique id (modified UTF-8 with a
 * 2-byte length), the expiry time (8 bytes, ms since the epoch), the signature length (2 bytes)
 * and the SHA256withRSA signature (private key) of the id and expiry bytes. A token validates
 * when it decrypts, its signature checks with the public key, and it has not expired.
 * The "expiration" parameter is in minutes (default 120).
 */
public class LTPAToken2Factory implements TokenFactory {

    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();

    private long expirationMinutes = 120;
    private SecretKeySpec sharedKey;
    private LTPAPublicKey publicKey;
    private LTPAPrivateKey privateKey;

    public void initialize(Map<String, Object> params) throws TokenException {
        Object expiration = params.get("expiration");
        if (expiration != null) {
            // Any Number is accepted; for example, an Integer 30 gives tokens that live 30 × 60000
            // = 1,800,000 ms.
            expirationMinutes = ((Number) expiration).longValue();
        }
        byte[] key = (byte[]) params.get("ltpa_shared_key");
        // These are the AES-128, AES-192 and AES-256 key sizes; any other length is refused before
        // a cipher is built.
        if (key == null || (key.length != 16 && key.length != 24 && key.length != 32)) {
            throw new TokenException("The shared key must be 16, 24 or 32 bytes");
        }
        sharedKey = new SecretKeySpec(key, "AES");
        // Either RSA key may be absent: with only the public key the factory can validate but not
        // create, and with only the private key it can create but not validate.
        publicKey = (LTPAPublicKey) params.get("ltpa_public_key");
        privateKey = (LTPAPrivateKey) params.get("ltpa_private_key");
    }

    public Token createToken(Map<String, Object> params) throws TokenException {
        String id = (String) params.get("unique_id");
        if (id == null || privateKey == null) {
            throw new TokenException("A token needs a unique id and a private key");
        }
        // With the default 120 minutes, the token expires 7,200,000 ms after now.
        long expires = System.currentTimeMillis() + expirationMinutes * 60000L;
        try {
            byte[] body = body(id, expires);
            Signature signer = Signature.getInstance("SHA256withRSA");
            signer.initSign(privateKey.toPrivateKey());
            signer.update(body);
            // Only the id and expiry bytes are signed, so validation checks the signature against
            // a body rebuilt from the decrypted id and expiry.
            byte[] sig = signer.sign();
            ByteArrayOutputStream plain = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(plain);
            out.write(body);
            // The 2-byte length lets the reader size the signature array; a 2048-bit RSA key gives
            // a 256-byte signature.
            out.writeShort(sig.length);
            out.write(sig);
            out.flush();

            byte[] iv = new byte[IV_LENGTH];
            // A new random IV for each token keeps GCM from reusing an IV under the same shared
            // key.
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sharedKey, new GCMParameterSpec(TAG_BITS, iv));
            byte[] enc = cipher.doFinal(plain.toByteArray());
            // Puts the IV in the first 12 bytes and the ciphertext, which ends with the 16-byte
            // tag, after it.
            byte[] bytes = Arrays.copyOf(iv, IV_LENGTH + enc.length);
            System.arraycopy(enc, 0, bytes, IV_LENGTH, enc.length);
            return new LTPAToken2(id, expires, bytes);
        } catch (GeneralSecurityException e) {
            throw new TokenException("Cannot create a token", e);
        } catch (IOException e) {
            throw new TokenException("Cannot create a token", e);
        }
    }

    public Token validateTokenBytes(byte[] tokenBytes) throws TokenException {
        // A token must be longer than the 12-byte IV plus the 16-byte tag, so at least 29 bytes,
        // so that some ciphertext is present.
        if (tokenBytes == null || tokenBytes.length <= IV_LENGTH + TAG_BITS / 8) {
            throw new TokenException("The token is too short");
        }
        if (publicKey == null) {
            throw new TokenException("No public key to check the token");
        }
        byte[] plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, sharedKey, new GCMParameterSpec(TAG_BITS, tokenBytes, 0, IV_LENGTH));
            // GCM checks the tag before it releases any plaintext, so an altered byte or a
            // different shared key fails here.
            plain = cipher.doFinal(tokenBytes, IV_LENGTH, tokenBytes.length - IV_LENGTH);
        } catch (GeneralSecurityException e) {
            throw new TokenException("The token does not decrypt (altered or made with other keys)", e);
        }
        String id;
        long expires;
        byte[] sig;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));
            id = in.readUTF();
            expires = in.readLong();
            // readUnsignedShort gives a length from 0 to 65535; readFully then throws
            // EOFException, an IOException, when fewer bytes remain.
            sig = new byte[in.readUnsignedShort()];
            in.readFully(sig);
        } catch (IOException e) {
            throw new TokenException("The token is malformed", e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(publicKey.toPublicKey());
            // The body is rebuilt with the same writeUTF/writeLong layout used at creation, so the
            // bytes match exactly when the id and expiry are unchanged.
            verifier.update(body(id, expires));
            if (!verifier.verify(sig)) {
                throw new TokenException("The token signature does not match");
            }
        } catch (GeneralSecurityException e) {
            throw new TokenException("The token signature cannot be checked", e);
        } catch (IOException e) {
            throw new TokenException("The token is malformed", e);
        }
        // The expiry is checked last, after the signature; a token is refused from the exact
        // millisecond of its expiry onward.
        if (System.currentTimeMillis() >= expires) {
            throw new TokenException("The token has expired");
        }
        // The copy keeps later changes to the caller's array from reaching the returned token.
        return new LTPAToken2(id, expires, tokenBytes.clone());
    }

    private static byte[] body(String id, long expires) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // writeUTF throws UTFDataFormatException when the encoded id exceeds 65535 bytes, and
        // createToken reports this as a TokenException.
        out.writeUTF(id);
        out.writeLong(expires);
        out.flush();
        return bytes.toByteArray();
    }

    private static final class LTPAToken2 implements Token {
        private final String id;
        private final long expires;
        private final byte[] bytes;

        LTPAToken2(String id, long expires, byte[] bytes) {
            this.id = id;
            this.expires = expires;
            this.bytes = bytes;
        }

        public byte[] getBytes() {
            return bytes.clone();
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return "LTPAToken2[" + id + ", expires " + expires + "]";
        }
    }
}
