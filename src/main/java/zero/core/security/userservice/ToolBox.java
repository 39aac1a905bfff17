package zero.core.security.userservice;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import zero.core.security.util.EncoderCommand;

/**
 * Small helpers shared by the user services.
 */
public class ToolBox {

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
        return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the digest as lower-case hex
     */
    public static String convertDigestToHexString(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
