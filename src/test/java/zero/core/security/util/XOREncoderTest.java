/*
 * Pins the encoder's output for a single character, a round trip through accented characters, a
 * euro sign and a surrogate pair, and that null and unprefixed text pass through unchanged.
 */
package zero.core.security.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class XOREncoderTest {

    @Test
    void encodesEachCharXorUnderscoreInBase64AndRoundTrips() {
        // 'a' ^ '_' = '>' and base64(">") = "Pg=="
        assertEquals("<xor>Pg==", XOREncoder.encode("a"));
        String secret = "p\u00e4ss w\u20acrd\uD83D\uDE00";
        assertEquals(secret, XOREncoder.decode(XOREncoder.encode(secret)));
    }

    @Test
    void plainValuesAndNullPassThrough() {
        assertEquals("plain", XOREncoder.decode("plain"));
        assertNull(XOREncoder.decode(null));
        assertNull(XOREncoder.encode(null));
    }
}
