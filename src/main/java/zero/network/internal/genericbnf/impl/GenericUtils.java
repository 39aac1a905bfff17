/*
 * Converts text to its ISO-8859-1 bytes; null gives null, and characters outside that set become
 * '?'.
 */
package zero.network.internal.genericbnf.impl;

import java.nio.charset.StandardCharsets;

public final class GenericUtils {
    private GenericUtils() {
    }

    /** The ISO-8859-1 bytes of the text. */
    public static byte[] getEnglishBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.ISO_8859_1);
    }
}
