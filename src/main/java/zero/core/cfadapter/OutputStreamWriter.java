/*
 * Buffers characters in a 4096-char array and encodes them with one charset into the wrapped byte
 * stream only when the buffer fills, on flush, or on close. Charsets come from a static cache
 * shared by all instances, and a null or unknown charset name falls back to UTF-8. flush writes
 * pending bytes but never flushes the wrapped stream; close flushes pending characters and then
 * closes it.
 */
package zero.core.cfadapter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OutputStreamWriter extends Writer {
    public static final String DEFAULT_CHARSET_ENCODING = "UTF-8";
    
    /**
     * Seeded with UTF-8 so the fallback lookup in retrieveCharset always finds an entry.
     */
    protected static final Map<String, Charset> charSetCache = new ConcurrentHashMap<String, Charset>();
    static {
        Charset defaultCharset = Charset.forName(DEFAULT_CHARSET_ENCODING);
        charSetCache.put(DEFAULT_CHARSET_ENCODING, defaultCharset);
    }
    protected Charset charSet;
    protected OutputStream out;
    protected char[] cbuf;
    protected int pos;
    protected static final int BUFFERSIZE = 4096;
    
    public OutputStreamWriter(OutputStream out) {
        this(out, DEFAULT_CHARSET_ENCODING);
    }
    public OutputStreamWriter(OutputStream out, String csn) {
        this.out = out;
        this.cbuf = new char[BUFFERSIZE];
        this.pos = 0;
        if (csn != null) {
            charSet = retrieveCharset(csn);
        } else {
            charSet = retrieveCharset(DEFAULT_CHARSET_ENCODING);
        }
    } 
    public void close() throws IOException {
        if (this.pos > 0) {
            flush();
        }
        out.close();
    }
    
    public void flush() throws IOException {
        if (this.pos < 1) {
            return;
        }
        CharBuffer charBuff = CharBuffer.wrap(cbuf, 0, pos);
        // Resetting pos here empties the buffer before encoding; the pending characters survive
        // only in charBuff.
        pos = 0;
        // Charset.encode replaces malformed or unmappable characters instead of throwing, and only
        // bytes up to limit are valid.
        ByteBuffer byteBuffer = charSet.encode(charBuff);
        out.write(byteBuffer.array(), 0, byteBuffer.limit());
    }
    public void write(char[] cbuf, int off, int len) throws IOException {
        if (len < 1) {
            return;
        }
        // Input that would exactly fill the buffer skips this path, so a full buffer is always
        // flushed in the loop.
        if(pos + len < BUFFERSIZE) {
            for (int i = 0; i < len; i++) this.cbuf[pos++] = cbuf[off++];
            return;
        }
        // Example: with pos 4000 and len 200, the first pass copies 96 and flushes 4096 chars,
        // leaving len 104; the second copies 104, reaches pos 104 and stops.
        for(;;){
            int limit = len;
            if(limit > BUFFERSIZE - pos) {
                limit = BUFFERSIZE - pos;
            }
            for (int i = 0; i < limit; i++) this.cbuf[pos++] = cbuf[off++];
            if(pos < BUFFERSIZE){
                break;
            }
            // A high surrogate at the end waits for its low half, so the pair is encoded whole.
            char last = this.cbuf[pos - 1];
            boolean held = Character.isHighSurrogate(last);
            if (held) pos--;
            flush();
            // The held high surrogate goes back to index 0, so the next pass has room for 4095 new
            // characters.
            if (held) this.cbuf[pos++] = last;
            len = len - limit;
        }
    }
    
    private Charset retrieveCharset(String charsetName) {
        Charset result = charSetCache.get(charsetName);
        if (result == null) {
            try {
                result = Charset.forName(charsetName);
                charSetCache.put(charsetName, result);
            } catch (Exception e) {
                result = charSetCache.get(DEFAULT_CHARSET_ENCODING);
            }
        }
        return result;        
    }
}
