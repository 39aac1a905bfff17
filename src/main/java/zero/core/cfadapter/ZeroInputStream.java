package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;

import zero.network.internal.http.channel.impl.BulkReadInputStream;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

/**
 * The request body. While buffering is set, the bytes read are kept so that resetToBeginning and
 * resetToMark can replay them (request logging reads the body before the application does).
 */
public class ZeroInputStream extends BulkReadInputStream {

    /**
     * Bytes read while this is false are not kept, so no reset can replay them.
     */
    public boolean buffering = false;

    private HttpInboundServiceContext isc;
    private InputStream source;
    /** Bytes read since buffering was first set. */
    private byte[] kept = new byte[0];
    private int keptCount = 0;
    /** Replay position in kept; equals keptCount when reading from the source. */
    private int position = 0;
    private int mark = 0;

    public void init(HttpInboundServiceContext isc) {
        this.isc = isc;
    }

    /**
     * The body stream is fetched on the first read, so init must have run by then.
     */
    private InputStream source() {
        if (source == null) {
            source = isc.getRequestBodyInputStream();
        }
        return source;
    }

    /**
     * The mark is a position in kept, so resetToMark can only return to bytes kept while buffering
     * was set.
     */
    public void markCurrentPosition() {
        mark = position;
    }

    public void resetToBeginning() {
        position = 0;
    }

    public void resetToMark() {
        position = mark;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        // While position is behind keptCount, bytes come from kept and the source is not read.
        if (position < keptCount) {
            int n = Math.min(len, keptCount - position);
            System.arraycopy(kept, position, b, off, n);
            position += n;
            return n;
        }
        int n = source().read(b, off, len);
        if (n > 0 && buffering) {
            if (keptCount + n > kept.length) {
                // Doubles, or grows to exactly the needed size when one read is larger. With 8
                // bytes kept in a full 8-byte array, a 20-byte read gives max(16, 28) = 28.
                byte[] bigger = new byte[Math.max(kept.length * 2, keptCount + n)];
                System.arraycopy(kept, 0, bigger, 0, keptCount);
                kept = bigger;
            }
            System.arraycopy(b, off, kept, keptCount, n);
            keptCount += n;
            // Keeps position equal to keptCount, so the next read goes to the source and a later
            // reset covers these bytes.
            position = keptCount;
        }
        return n;
    }
}
