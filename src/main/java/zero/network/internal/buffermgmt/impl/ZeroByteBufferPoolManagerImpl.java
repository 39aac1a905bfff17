/*
 * Creates a new heap, direct or wrapping buffer on every call; getRef gives the single shared
 * instance.
 */
package zero.network.internal.buffermgmt.impl;

import java.nio.ByteBuffer;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;

/**
 * Hands out buffers; nothing is pooled.
 */
public class ZeroByteBufferPoolManagerImpl implements zero.network.vendor.buffermgmt.ZeroByteBufferPoolManager {
    private static final ZeroByteBufferPoolManagerImpl INSTANCE = new ZeroByteBufferPoolManagerImpl();

    public static ZeroByteBufferPoolManagerImpl getRef() {
        return INSTANCE;
    }

    public ZeroByteBuffer allocate(int size) {
        return new ZeroByteBufferImpl(ByteBuffer.allocate(size));
    }

    public ZeroByteBuffer allocateDirect(int size) {
        // Direct buffers live outside the Java heap.
        return new ZeroByteBufferImpl(ByteBuffer.allocateDirect(size));
    }

    public ZeroByteBuffer wrap(byte[] data) {
        // The buffer shares the array, so writes through one show in the other.
        return new ZeroByteBufferImpl(ByteBuffer.wrap(data));
    }
}
