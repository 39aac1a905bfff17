package zero.core.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The "&lt;xor&gt;" form of passwords in configuration: each character XOR '_', as UTF-8, in base64,
 * after the "&lt;xor&gt;" prefix. This only keeps passwords from being read at a glance; it is not
 * encryption.
 */
public class XOREncoder {

    public static final String PREFIX = "<xor>";

    /**
     * XOR with the same key twice gives back the original, so encode and decode share xor().
     */
    private static final char KEY = '_';

    /**
     * Encodes a plain string; null gives null.
     */
    public static String encode(String plain) {
        if (plain == null) {
            return null;
        }
        // Example: "ab" gives the chars 0x3E 0x3D (">="), whose Base64 is "Pj0=", so the result is
        // "<xor>Pj0=".
        return PREFIX + Base64.getEncoder().encodeToString(xor(plain).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Decodes a value in the "&lt;xor&gt;" form; any other value (a plain password, null) is returned
     * as it is.
     */
    public static String decode(String value) {
        if (value == null || !value.startsWith(PREFIX)) {
            return value;
        }
        // Trimmed because the basic decoder rejects whitespace, such as a trailing newline from a
        // config file; other bad Base64 throws IllegalArgumentException.
        byte[] bytes = Base64.getDecoder().decode(value.substring(PREFIX.length()).trim());
        return xor(new String(bytes, StandardCharsets.UTF_8));
    }

    private static String xor(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // XOR with 0x5F changes only the low seven bits, so surrogate halves stay surrogates
            // and survive the UTF-8 round trip.
            chars[i] = (char) (chars[i] ^ KEY);
        }
        return new String(chars);
    }
}
