package zero.core.security.userservice;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import zero.core.security.util.EncoderCommand;

/**
 * Small helpers shared by the user services.
 */
public class ToolBox {

    /**
     * Starts a password digest made by getSaltedDigest.
     */
    public static final String SALTED_DIGEST_PREFIX = "{PBKDF2WithHmacSHA256}";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Produces "[a, b]" style text for logging.
     */
    public static String convertStringArrayToPrintFormat(String[] strArray) {
        return EncoderCommand.convertStringArrayToPrintFormat(strArray);
    }

    /**
     * @return the digest of the UTF-8 bytes of text
     */
    public static byte[] getDigest(String algorithm, String text) throws NoSuchAlgorithmException {
        // Fixed UTF-8, so the same text gives the same digest whatever the platform charset.
        return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return SALTED_DIGEST_PREFIX, the salt, "$" and the PBKDF2 hash of password (65536 rounds),
     *         both in lower-case hex; the salt is that of the stored digest, or new when it is null
     */
    public static String getSaltedDigest(String password, String stored) throws GeneralSecurityException {
        // 16 bytes of salt, random when no stored digest is given.
        byte[] salt = new byte[16];
        if (stored == null) RANDOM.nextBytes(salt);
        else salt = HexFormat.of().parseHex(stored, SALTED_DIGEST_PREFIX.length(), stored.indexOf('$'));
        byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();
        // Total length: 22 + 32 hex of salt + 1 + 64 hex of the 32-byte hash = 119 characters.
        return SALTED_DIGEST_PREFIX + convertDigestToHexString(salt) + "$" + convertDigestToHexString(hash);
    }

    /**
     * @return the digest as lower-case hex
     */
    public static String convertDigestToHexString(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Shifting a negative byte sign-extends it, and & 0xf keeps only the high nibble; e.g.
            // 0xAB gives "ab".
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
