package zero.network.internal.http.channel.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream whose single-byte read goes through read(byte[], int, int).
 */
public abstract class BulkReadInputStream extends InputStream {

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        // Masked to 0..255 so a 0xFF byte is not taken for end of stream (-1).
        return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
    }

    @Override
    public abstract int read(byte[] b, int off, int len) throws IOException;
}
