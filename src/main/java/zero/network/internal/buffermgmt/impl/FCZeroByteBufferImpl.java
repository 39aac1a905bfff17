package zero.network.internal.buffermgmt.impl;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * A buffer standing for the content of a file channel.
 */
public class FCZeroByteBufferImpl extends ZeroByteBufferImpl {
    protected FileChannel channel;
    protected int status;

    public FCZeroByteBufferImpl(FileChannel channel) {
        super(ByteBuffer.allocate(0));
        this.channel = channel;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
