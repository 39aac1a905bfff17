package zero.network.internal.compression;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;

/**
 * Deflates response buffers. Type 0 is the zlib stream of HTTP "deflate"; type 1 (gzip) is not
 * offered.
 */
public final class ZeroByteBufferCompression {
    private ZeroByteBufferCompression() {
    }

    public static Deflater getDeflater(int type) {
        if (type != 0) {
            throw new IllegalArgumentException("Unsupported compression type " + type);
        }
        // nowrap false: the output has the zlib header and checksum that HTTP "deflate" uses.
        return new Deflater(Deflater.DEFAULT_COMPRESSION, false);
    }

    /**
     * Feeds the readable bytes of each buffer to the deflater and returns new buffers with the
     * output so far (all of it when finish is set).
     */
    public static List<ZeroByteBuffer> compressBuffers(ZeroByteBuffer[] in, byte[] scratch, int type, Deflater deflater,
            boolean finish) throws IOException {
        List<ZeroByteBuffer> out = new ArrayList<ZeroByteBuffer>();
        // A null array only finishes the stream when finish is set.
        if (in != null) {
            for (ZeroByteBuffer zbb : in) {
                // A duplicate, so the caller's buffer keeps its position.
                ByteBuffer bb = zbb.getWrappedByteBuffer().duplicate();
                byte[] data = new byte[bb.remaining()];
                bb.get(data);
                deflater.setInput(data);
                // With NO_FLUSH the deflater may hold back output until more input or finish.
                drain(deflater, scratch, out, Deflater.NO_FLUSH);
            }
        }
        if (finish) {
            deflater.finish();
            // scratch must not be empty: deflate then returns 0 and finished() never becomes true.
            while (!deflater.finished()) {
                drain(deflater, scratch, out, Deflater.NO_FLUSH);
            }
            // The deflater is released at finish and cannot be used for another stream.
            deflater.end();
        }
        return out;
    }

    private static void drain(Deflater deflater, byte[] scratch, List<ZeroByteBuffer> out, int flush) {
        int n;
        // Each pass gives a new pool buffer holding n bytes, flipped for reading.
        while ((n = deflater.deflate(scratch, 0, scratch.length, flush)) > 0) {
            ZeroByteBuffer b = ZeroByteBufferPoolManagerImpl.getRef().allocate(n);
            b.put(scratch, 0, n);
            b.flip();
            out.add(b);
        }
    }
}
