package zero.core.cfadapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.internal.buffermgmt.impl.FCZeroByteBufferImpl;
import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;

/**
 * Output stream that collects the written bytes in a pooled direct buffer and
 * hands them to the response whenever the buffer is full, on flush and on
 * close.
 */
public class ByteArrayOutputStream extends OutputStream {
	/**
	 * Single-element array because response.write takes an array of buffers; this one pooled
	 * buffer is reused after every flush.
	 */
	protected ZeroByteBuffer[] buffer = new ZeroByteBuffer[1];
	/**
	 * Capacity requested at construction, as returned by getSize, not the number of bytes written.
	 */
	protected int size;
	protected ZeroHttpResponseImpl response;

	/**
	 * Set only by close, so only the final write to the response carries complete = true.
	 */
	protected boolean complete = false;
	protected boolean closed = false;

	protected Writer w = null;

	/** The Constant CLASS_NAME. */
	private static final String CLASS_NAME = 
		ByteArrayOutputStream.class.getCanonicalName();

	/**
	 * A Logger to log messages for this component.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.cfadapter.messages");
	
	/**
	 * Creates a new output stream with a buffer of the default size.
	 */
	public ByteArrayOutputStream(ZeroHttpResponseImpl response) {
		this(response, 8192);
	}

	/**
	 * Creates a new output stream with a buffer of the specified size.
	 * 
	 * @param size
	 *            the buffer size
	 */
	public ByteArrayOutputStream(ZeroHttpResponseImpl response, int size) {
		init(size);
		this.response = response;
	}

	protected void init(int size) {
		// Zero is accepted; a negative size throws before any buffer is taken from the pool.
		if (size < 0) {
			throw new IllegalArgumentException("Ilegal size: " + size);
		}

		this.size = size;

		buffer[0] = ZeroByteBufferPoolManagerImpl.getRef().allocateDirect(
				size);
	}

	public void flush() {
		// Nothing is sent while no bytes are pending, so an empty flush never reaches the
		// response; only the last one of a response already under way does, to complete it.
		if (buffer[0].position() == 0 && !(complete && response.headersSet))
			return;

		// flip limits the buffer to the bytes written; clear afterwards rewinds the same buffer
		// for the next writes.
		buffer[0].flip();

		response.write(buffer, complete);
		buffer[0].clear();
	}

	@Override
	public void write(int b) throws IOException {
		// if the buffer cannot hold the new byte, we try to flush it
		if (buffer[0].remaining() < 1) {
			flush();
		}

		// put the byte into the buffer
		buffer[0].put((byte) b);
	}

	protected void setWriter(Writer writer) {
		w = writer;
	}

	/**
	 * Write a portion of a byte array to the byte array output stream.
	 * 
	 * @param b
	 *            buffer containing data to be written
	 * @param off
	 *            index in buffer from which to start
	 * @param len
	 *            number of bytes to be written
	 * @throws IndexOutOfBoundsException
	 *             if off or len are out of bounds
	 */
	@Override
	public void write(byte[] b, int off, int len)
			throws java.io.IOException {
		int bytesToWrite;
		int bytesWritten;
		int left2Write;
		int currentOffset;
		int remaining;

		if (len < 1)
			return;

		// Pending output in the attached writer is flushed first so it goes out ahead of these
		// bytes.
		if (w != null)
			w.flush();

		// Can the whole thing fit in what we've got?
		remaining = buffer[0].remaining();
		bytesToWrite = len;
		if (bytesToWrite <= remaining) {
			buffer[0].put(b, off, len);
		} else {
			// Fill what is left, flush, then continue in chunks of at most the buffer capacity.
			// With 8000 of 8192 bytes used, writing 500 puts 192, flushes, then puts the remaining
			// 308.
			bytesWritten = 0;
			bytesToWrite = remaining;
			left2Write = len;
			currentOffset = off;

			do {
				buffer[0].put(b, currentOffset, bytesToWrite);
				bytesWritten += bytesToWrite;
				currentOffset += bytesToWrite;
				remaining = buffer[0].remaining();
				if (remaining < 1) {
					flush();
					remaining = buffer[0].remaining();
				}
				left2Write = len - bytesWritten;
				bytesToWrite = (remaining < left2Write) ? remaining
						: left2Write;
			} while (bytesWritten < len);
		}

	}

	public void write(byte b[]) throws IOException {
		write(b, 0, b.length);
	}

	public void write(File f) throws IOException {
		FileInputStream fis = null;

		// Bytes written before the file go out ahead of it.
		if (w != null)
			w.flush();
		flush();
		try {
			fis = new FileInputStream(f);

			FileChannel channel = fis.getChannel();
			ZeroByteBuffer[] wsBufArray = new ZeroByteBuffer[1];
			FCZeroByteBufferImpl fcw = new FCZeroByteBufferImpl(channel);
			fcw.setStatus(2);

			wsBufArray[0] = fcw;

			response.write(wsBufArray, false);
		} finally {
			if (fis != null)
				fis.close();
		}
	}

	/**
	 * Returns the size of the buffer.
	 * 
	 * @return the buffer size this stream was created with.
	 */
	public int getSize() {
		return size;
	}

	@Override
	public void close() {
		// A second close does nothing, so the buffer is released only once.
		if (closed)
			return;

		// Must precede the flush so the last bytes go out marked complete.
		complete = true;
		flush();
		buffer[0].release();

		try {
			super.close();
		} catch (IOException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "close",
					"ERROR_CLOSING_OUTPUT_STREAM", e.getMessage(), e);
		}

		// Set only after flush and release; an exception from either leaves the stream marked
		// open.
		closed = true;
	}
}
