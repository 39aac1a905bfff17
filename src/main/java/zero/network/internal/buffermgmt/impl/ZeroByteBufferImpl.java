/*
 * Adapts a ByteBuffer to ZeroByteBuffer: every method delegates to it, and the mutators return
 * this so calls can be chained. Position and limit live in the wrapped buffer, which is shared
 * with whoever gets it from getWrappedByteBuffer.
 */
package zero.network.internal.buffermgmt.impl;

import java.nio.ByteBuffer;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;

public class ZeroByteBufferImpl implements ZeroByteBuffer {
    protected ByteBuffer buffer;

    public ZeroByteBufferImpl(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    public int position() {
        return buffer.position();
    }

    public int limit() {
        return buffer.limit();
    }

    public int remaining() {
        return buffer.remaining();
    }

    public ZeroByteBuffer flip() {
        // After writing 5 bytes into a 16-byte buffer, flip sets limit 5 and position 0 so those
        // bytes can be read.
        buffer.flip();
        return this;
    }

    public ZeroByteBuffer clear() {
        buffer.clear();
        return this;
    }

    public ZeroByteBuffer put(byte b) {
        buffer.put(b);
        return this;
    }

    public ZeroByteBuffer put(byte[] src) {
        buffer.put(src);
        return this;
    }

    public ZeroByteBuffer put(byte[] src, int offset, int length) {
        buffer.put(src, offset, length);
        return this;
    }

    public ZeroByteBuffer get(byte[] dst, int offset, int length) {
        // Throws BufferUnderflowException, moving nothing, when length exceeds remaining().
        buffer.get(dst, offset, length);
        return this;
    }

    public ByteBuffer getWrappedByteBuffer() {
        return buffer;
    }

    public void release() {
        // Nothing is pooled; the garbage collector frees the buffer.
    }
}
