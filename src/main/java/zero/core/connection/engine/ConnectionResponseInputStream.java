package zero.core.connection.engine;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The response body stream handed to the caller; closing it runs with the engine's connection
 * context pushed.
 */
class ConnectionResponseInputStream extends FilterInputStream {

    private final ConnectionEngine engine;

    ConnectionResponseInputStream(ConnectionEngine engine, InputStream in) {
        super(in);
        this.engine = engine;
    }

    @Override
    public void close() throws IOException {
        // Not guarded against a second call; popContext in finally keeps push and pop paired even
        // when close throws.
        engine.pushContext();
        try {
            in.close();
        } finally {
            engine.popContext();
        }
    }
}
