package zero.core.connection.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Collects a request body in memory, moving to a temporary file once it grows past
 * MEMORY_LIMIT bytes. The listener is told once, when the stream is first closed; the data can
 * then be read back with getBufferAsInputStream().
 */
public class TemporaryBufferOutputStream extends OutputStream {

    /** Told when the stream is closed. */
    public interface Listener {
        void notifyClosed(TemporaryBufferOutputStream stream);
    }

    /**
     * 1,048,576 bytes.
     */
    public static final int MEMORY_LIMIT = 1024 * 1024;

    private final Listener listener;
    private ByteArrayOutputStream memory = new ByteArrayOutputStream();
    private File file;
    private OutputStream fileStream;
    private boolean closed;

    public TemporaryBufferOutputStream(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void write(int b) throws IOException {
        // Goes through the array write, so the closed check and the limit apply here too.
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        if (closed) {
            throw new IOException("Stream closed");
        }
        // Spills when this write would pass the limit: with 1,048,000 bytes held, a 1,000-byte
        // write moves everything to the file first. Exactly MEMORY_LIMIT stays in memory.
        if (fileStream == null && memory.size() + len > MEMORY_LIMIT) {
            file = File.createTempFile("zero-connection", ".tmp");
            // Covers a buffer whose stream is never read back and closed.
            file.deleteOnExit();
            fileStream = new FileOutputStream(file);
            memory.writeTo(fileStream);
            // From here on every write goes to the file.
            memory = null;
        }
        if (fileStream != null) {
            fileStream.write(b, off, len);
        } else {
            memory.write(b, off, len);
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before notifying, so a listener that closes again is not told twice.
        closed = true;
        if (fileStream != null) {
            fileStream.close();
        }
        if (listener != null) {
            listener.notifyClosed(this);
        }
    }

    /**
     * @return the collected bytes; a temporary file is deleted when the returned stream is closed
     */
    public InputStream getBufferAsInputStream() {
        // In memory each call returns a fresh copy. A file can be read back only once, since
        // closing its stream deletes it.
        if (file == null) {
            return new ByteArrayInputStream(memory.toByteArray());
        }
        final File tmp = file;
        try {
            return new FileInputStream(tmp) {
                @Override
                public void close() throws IOException {
                    super.close();
                    tmp.delete();
                }
            };
        } catch (IOException e) {
            // The file is expected to exist; the failure becomes unchecked since the method
            // declares none.
            throw new IllegalStateException(e);
        }
    }
}
