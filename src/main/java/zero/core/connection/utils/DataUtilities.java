/*
 * Turns a body object into bytes, a String, a Reader or an InputStream, using UTF-8 when the
 * charset passed is null. convertToBytes and convertToString fully read stream and reader bodies
 * through writeToOutputStream and writeToWriter, which read to the end and then close the source.
 * convertToReader and convertToInputStream wrap an existing stream without reading it. Any other
 * object goes through its toString().
 */
package zero.core.connection.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * Converts a body object (String, byte[], InputStream, Reader, or any object by its toString())
 * into the form a caller wants. Streams and readers are read to the end and closed.
 */
public class DataUtilities {

    /**
     * Used by charset() in place of a null charset argument, so every conversion has an encoding.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";
    private static final int BUFFER_SIZE = 8192;

    private static String charset(String charset) {
        return charset == null ? DEFAULT_CHARSET : charset;
    }

    /**
     * A byte[] comes back as the same array, not a copy. A stream is drained into memory and
     * closed. A Reader or any other object passes through convertToString and is then encoded, so
     * convertToBytes("é", null) gives the two UTF-8 bytes.
     */
    public static byte[] convertToBytes(Object body, String charset) throws IOException {
        if (body == null) {
            return null;
        }
        if (body instanceof byte[]) {
            return (byte[]) body;
        }
        if (body instanceof InputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeToOutputStream(out, body, charset);
            return out.toByteArray();
        }
        return convertToString(body, charset).getBytes(charset(charset));
    }

    public static String convertToString(Object body, String charset) throws IOException {
        if (body == null) {
            return null;
        }
        if (body instanceof String) {
            return (String) body;
        }
        if (body instanceof byte[]) {
            // The charset only matters for byte input here, since a String is returned as it is.
            return new String((byte[]) body, charset(charset));
        }
        // Both kinds are read to the end and closed inside writeToWriter; the StringWriter holds
        // only memory and needs no closing.
        if (body instanceof InputStream || body instanceof Reader) {
            StringWriter out = new StringWriter();
            writeToWriter(out, body, charset);
            return out.toString();
        }
        // Fallback for other types, so an Integer 42 becomes "42".
        return body.toString();
    }

    public static Reader convertToReader(Object body, String charset) throws IOException {
        if (body == null) {
            return null;
        }
        if (body instanceof Reader) {
            return (Reader) body;
        }
        if (body instanceof InputStream) {
            // Wraps the stream without reading it; closing the returned reader also closes the
            // stream, as InputStreamReader does.
            return new InputStreamReader((InputStream) body, charset(charset));
        }
        return new StringReader(convertToString(body, charset));
    }

    public static InputStream convertToInputStream(Object body, String charset) throws IOException {
        if (body == null) {
            return null;
        }
        if (body instanceof InputStream) {
            return (InputStream) body;
        }
        // Any non-stream body is built fully in memory first; a Reader body is read to the end and
        // closed on the way.
        return new ByteArrayInputStream(convertToBytes(body, charset));
    }

    /**
     * Writes the body to the stream (a null body writes nothing); the stream stays open.
     */
    public static void writeToOutputStream(OutputStream out, Object body, String charset) throws IOException {
        if (body == null) {
            return;
        }
        if (body instanceof InputStream) {
            InputStream in = (InputStream) body;
            try {
                byte[] buf = new byte[BUFFER_SIZE];
                int n;
                // read returns -1 at the end and may fill less than the buffer, so only the first
                // n bytes of each read are written.
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                // Closes the input even when a write fails; the output stream is only flushed,
                // never closed.
                in.close();
            }
        } else if (body instanceof Reader) {
            // The reader's characters are collected into a String and then encoded, so the charset
            // only decides the output bytes.
            out.write(convertToString(body, charset).getBytes(charset(charset)));
        } else {
            out.write(convertToBytes(body, charset));
        }
        out.flush();
    }

    /**
     * Writes the body to the writer (a null body writes nothing); the writer stays open.
     */
    public static void writeToWriter(Writer writer, Object body, String charset) throws IOException {
        if (body == null) {
            return;
        }
        Reader in;
        if (body instanceof Reader) {
            in = (Reader) body;
        } else if (body instanceof InputStream) {
            in = new InputStreamReader((InputStream) body, charset(charset));
        } else {
            // Strings, byte arrays and other objects are written in one piece, and the method
            // returns before the copy loop.
            writer.write(convertToString(body, charset));
            writer.flush();
            return;
        }
        try {
            char[] buf = new char[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                writer.write(buf, 0, n);
            }
        } finally {
            // For a stream body this also closes the underlying InputStream through its
            // InputStreamReader.
            in.close();
        }
        writer.flush();
    }
}
