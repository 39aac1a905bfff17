/*
 * Copies bytes to a log file opened in append mode and to an optional response stream set later.
 * useLimit caps the total bytes sent to the file over all writes made while it is set; the
 * response gets every byte whenever a source is set and write2source is on. flush and close act on
 * the file and then on the source.
 */
package zero.core.cfadapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to the request log file and, once set, to the response stream. While useLimit is set, at
 * most limit bytes reach the file; the response always gets everything unless write2source is off.
 */
public class RequestDataFileOutputStream extends OutputStream {

    public boolean useLimit = false;

    private final OutputStream file;
    private final int limit;
    /**
     * Running count of bytes sent to the file while useLimit was on; it is never reset.
     */
    private int limited = 0;
    private OutputStream source;
    private boolean write2source = true;

    public RequestDataFileOutputStream(File f, int limit) throws FileNotFoundException {
        this.file = new FileOutputStream(f, true);
        this.limit = limit;
    }

    public void setSourceOS(OutputStream source) {
        this.source = source;
    }

    public void setWrite2source(boolean write2source) {
        this.write2source = write2source;
    }

    @Override
    public void write(int b) throws IOException {
        // A single byte goes through the array write, so the limit applies to it too.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int toFile = len;
        if (useLimit) {
            // With limit 100, limited 90 and len 25, 10 bytes reach the file and limited becomes
            // 100; later writes send 0 bytes.
            toFile = Math.max(0, Math.min(len, limit - limited));
            limited += toFile;
        }
        if (toFile > 0) {
            file.write(b, off, toFile);
        }
        if (source != null && write2source) {
            // Always the full len, whatever the file cap cut off.
            source.write(b, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        file.flush();
        if (source != null) {
            source.flush();
        }
    }

    @Override
    public void close() throws IOException {
        file.close();
        if (source != null) {
            source.close();
        }
    }
}
