package zero.network.vendor.buffermgmt;

import java.nio.ByteBuffer;

/**
 * A byte buffer with the java.nio.ByteBuffer positions (position, limit, flip, clear).
 */
public interface ZeroByteBuffer {
    int position();

    int limit();

    int remaining();

    ZeroByteBuffer flip();

    ZeroByteBuffer clear();

    ZeroByteBuffer put(byte b);

    ZeroByteBuffer put(byte[] src);

    ZeroByteBuffer put(byte[] src, int offset, int length);

    ZeroByteBuffer get(byte[] dst, int offset, int length);

    ByteBuffer getWrappedByteBuffer();

    void release();

    /** Reads one byte (used by the outbound HTTP response stream). */
    default byte get() {
        // Goes through the bulk get, so the position moves by one. Each call allocates a one-byte
        // array.
        byte[] b = new byte[1];
        get(b, 0, 1);
        return b[0];
    }

    /**
     * True while the position is below the limit, as with ByteBuffer.
     */
    default boolean hasRemaining() {
        return remaining() > 0;
    }
}
