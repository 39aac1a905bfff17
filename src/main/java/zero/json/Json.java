package zero.json;

import groovy.json.JsonException;
import groovy.json.JsonSlurper;

import java.beans.IntrospectionException;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.IdentityHashMap;

/**
 * JSON text to and from Java values: objects decode to Maps, arrays to Lists.
 */
public class Json {

    public static String encode(Object value) throws IOException, IntrospectionException, IllegalAccessException,
            InvocationTargetException {
        StringBuilder sb = new StringBuilder();
        // Identity keys, so equal but distinct objects are never taken for one another; "$" is the
        // root of every reference path.
        new Serializer(sb).write(value, new IdentityHashMap<Object, String>(), "$");
        return sb.toString();
    }

    /**
     * @return the decoded value, or null for empty text
     * @throws IOException if the text is not JSON
     */
    public static Object decode(String text) throws IOException {
        // Null, empty or whitespace-only text gives null rather than an error.
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        try {
            return new JsonSlurper().parseText(text);
        } catch (JsonException e) {
            // JsonException is unchecked; wrapping it gives callers a single checked type.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Reads the stream (UTF-8) to its end; the stream is not closed.
     */
    public static Object decode(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, n);
        }
        // The whole stream is buffered first; malformed UTF-8 bytes become U+FFFD rather than
        // failing.
        return decode(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
    }
}
