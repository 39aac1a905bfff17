/*
 * Pins how HttpHeaderUtil parses header values: the charset parameter of a content type, an
 * Accept-Language list and comma-separated lists with quoted items.
 */
package zero.util.http;

import static org.junit.jupiter.api.Assertions.*;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HttpHeaderUtilTest {

    @Test
    void charsetIsTheUnquotedParameterOrNull() {
        assertEquals("utf-8", HttpHeaderUtil.getCharacterEncoding("text/html; q=1; Charset=\"utf-8\""));
        assertNull(HttpHeaderUtil.getCharacterEncoding("text/html"));
        assertNull(HttpHeaderUtil.getCharacterEncoding(null));
    }

    @Test
    void localesAreOrderedByQualityAndDropWildcardAndZero() {
        // Ordered by q, highest first, ties in header order: fr-ca and it (q=1), de (0.8), en
        // (0.5); es with q=0 and the * range are dropped, leaving 4.
        List<Map<String, String>> l = HttpHeaderUtil.getLocales("en;q=0.5, fr-ca, es;q=0, de;q=0.8, *;q=0.9, it");
        assertEquals(4, l.size());
        assertEquals("fr", l.get(0).get("language"));
        assertEquals("CA", l.get(0).get("country"));
        assertEquals("it", l.get(1).get("language"));
        assertEquals("de", l.get(2).get("language"));
        assertNull(l.get(2).get("country"));
        assertEquals("en", l.get(3).get("language"));
        assertTrue(HttpHeaderUtil.getLocales(null).isEmpty());
    }

    @Test
    void multiHeaderValueUnquotesAndRejectsBadQuoting() throws ParseException {
        // Quoted items keep their commas, the W/ prefix and spaces are dropped; an unclosed quote
        // or text after a closing quote throws.
        assertEquals(Arrays.asList("a,1", "b", "c"), HttpHeaderUtil.parseMultiHeaderValue("\"a,1\", W/\"b\" ,c"));
        assertThrows(ParseException.class, () -> HttpHeaderUtil.parseMultiHeaderValue("\"a\", \"b"));
        assertThrows(ParseException.class, () -> HttpHeaderUtil.parseMultiHeaderValue("\"a\"x, b"));
    }
}
