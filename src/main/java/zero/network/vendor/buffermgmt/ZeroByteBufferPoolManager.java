package zero.network.vendor.buffermgmt;

/**
 * Hands out byte buffers.
 */
public interface ZeroByteBufferPoolManager {

    ZeroByteBuffer allocate(int size);

    ZeroByteBuffer allocateDirect(int size);
}
