package zero.core.connection.engine;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * The response body reader handed to the caller; closing it runs with the engine's connection
 * context pushed.
 */
class ConnectionResponseReader extends FilterReader {

    private final ConnectionEngine engine;

    ConnectionResponseReader(ConnectionEngine engine, Reader in) {
        super(in);
        this.engine = engine;
    }

    @Override
    public void close() throws IOException {
        // popContext in finally keeps push and pop paired even when close throws.
        engine.pushContext();
        try {
            in.close();
        } finally {
            engine.popContext();
        }
    }
}
