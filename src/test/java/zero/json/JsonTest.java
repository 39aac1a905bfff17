/*
 * Checks JSON encoding and decoding of maps, lists, scalars and escapes, of Groovy objects and
 * Java beans by their properties, and of self-referencing structures. It also checks decode
 * errors, blank input and UTF-8 byte streams.
 */
package zero.json;

import static org.junit.jupiter.api.Assertions.*;

import groovy.lang.GroovyShell;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JsonTest {

    @Test
    void encodeThenDecodeGivesTheSameValues() throws Exception {
        Map<String, Object> in = new LinkedHashMap<String, Object>();
        in.put("text", "say \"hi\"\n\u00e9");
        in.put("list", Arrays.asList(1, 2.5, true, null));
        in.put("nested", new LinkedHashMap<String, Object>());
        String json = Json.encode(in);
        assertEquals("{\"text\":\"say \\\"hi\\\"\\n\\u00e9\",\"list\":[1,2.5,true,null],\"nested\":{}}", json);
        // Compared through toString, so the decoded map must print the same keys, order and
        // values.
        assertEquals(in.toString(), Json.decode(json).toString());
    }

    @Test
    void groovyObjectIsWrittenByItsProperties() throws Exception {
        Object p = new GroovyShell().evaluate("class P { String name = 'Ann'; int age = 31 }; new P()");
        Map<?, ?> decoded = (Map<?, ?>) Json.decode(Json.encode(p));
        assertEquals("Ann", decoded.get("name"));
        assertEquals(31, decoded.get("age"));
        // Only the two declared properties appear; Groovy's class and metaClass properties are
        // left out.
        assertEquals(2, decoded.size(), "class and metaClass are not written: " + decoded);
    }

    @Test
    void cycleIsWrittenAsReference() throws Exception {
        Map<String, Object> a = new LinkedHashMap<String, Object>();
        List<Object> list = new java.util.ArrayList<Object>();
        a.put("items", list);
        list.add(a);
        // The inner list points back to the root map, so it is written as a $ref to "$" instead of
        // being encoded again.
        assertEquals("{\"items\":[{\"$ref\":\"$\"}]}", Json.encode(a));
    }

    @Test
    void beanIsWrittenByItsGetters() throws Exception {
        assertEquals("{\"x\":7}", Json.encode(new Bean()));
    }

    @Test
    void decodeErrorsAndStreams() throws Exception {
        assertThrows(IOException.class, () -> Json.decode("{\"a\":"));
        // Blank input decodes to null rather than throwing.
        assertNull(Json.decode(" "));
        byte[] utf8 = "{\"n\":\"\u00fc\"}".getBytes(StandardCharsets.UTF_8);
        // Stream input is read as UTF-8, so the two-byte ü comes back as one char.
        assertEquals("\u00fc", ((Map<?, ?>) Json.decode(new ByteArrayInputStream(utf8))).get("n"));
    }

    /**
     * getX gives the bean its single property x.
     */
    public static class Bean {
        public int getX() {
            return 7;
        }
    }
}
