package zero.core.security.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Base64 helpers over java.util.Base64.
 */
public class Base64 {

    /**
     * @return the bytes of the Base64 text (line breaks are ignored)
     */
    public static byte[] decode(String text) {
        // The MIME decoder skips characters outside the Base64 alphabet, so text wrapped in CRLF
        // lines decodes as well as one line.
        return java.util.Base64.getMimeDecoder().decode(text);
    }

    /**
     * @return the Base64 text of the bytes, on one line
     */
    public static String encode(byte[] data) {
        // The basic encoder adds no line separators.
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Writes the Base64 text of everything in the stream to the writer.
     * @param lineBreaks true to break the text into MIME lines of 76 characters ending in CRLF
     */
    public static void encode(InputStream in, Writer writer, final boolean lineBreaks) throws IOException {
        final Writer w = writer;
        // Base64 output is pure ASCII, so each encoded byte maps to exactly one character of the
        // writer.
        OutputStream sink = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                w.write(b);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                w.write(new String(b, off, len, StandardCharsets.US_ASCII));
            }
        };
        // The MIME encoder breaks the output every 76 characters with CRLF; the basic one writes a
        // single line.
        OutputStream out = lineBreaks ? java.util.Base64.getMimeEncoder().wrap(sink) : java.util.Base64.getEncoder().wrap(sink);
        // The encoder keeps leftover bytes between writes, so reads need not come in multiples of
        // three.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        // closing the wrapper writes the final padding; the writer stays open (the sink does not close it)
        out.close();
    }
}
