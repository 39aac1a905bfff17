/*
 * Maps a whole file channel read-only into a buffer, from offset 0 to its size at construction,
 * and keeps the channel and a settable status beside it.
 */
package zero.network.internal.buffermgmt.impl;

import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * A buffer standing for the content of a file channel.
 */
public class FCZeroByteBufferImpl extends ZeroByteBufferImpl {
    protected FileChannel channel;
    protected int status;

    public FCZeroByteBufferImpl(FileChannel channel) throws IOException {
        // A put on this mapped buffer throws ReadOnlyBufferException.
        super(channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size()));
        this.channel = channel;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
