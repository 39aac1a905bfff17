package zero.core.connection.engine;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The request body stream handed to the caller. Flushing and closing run with the engine's
 * connection context pushed, because closing may run the transport.
 */
class ConnectionRequestOutputStream extends FilterOutputStream {

    private final ConnectionEngine engine;
    private boolean closed;

    ConnectionRequestOutputStream(ConnectionEngine engine, OutputStream out) {
        super(out);
        this.engine = engine;
    }

    /**
     * Passes the whole range at once; FilterOutputStream would otherwise write byte by byte.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    @Override
    public void flush() throws IOException {
        // After close, flush does nothing instead of reaching the closed stream.
        if (closed) {
            return;
        }
        engine.pushContext();
        try {
            out.flush();
        } finally {
            engine.popContext();
        }
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // Set before closing, so a close that throws is not attempted again.
        closed = true;
        engine.pushContext();
        try {
            out.close();
        } finally {
            engine.popContext();
        }
    }
}
