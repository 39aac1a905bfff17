/*
 * Collects an HTTP request body in one pooled buffer of CHUNK_BUFFER_SIZE bytes before sending.
 * Each time the buffer fills, write calls sendChunk, which switches the request to chunked
 * transfer encoding on its first use and streams the buffer through the outbound context. A body
 * that never fills the buffer stays held until close. Close then flips the buffer and hands it to
 * the sender's asynchronous request send. Close and discard null the buffer, so later writes fail
 * and repeated closes do nothing.
 */
package zero.core.connection.transports.impl.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.logging.LogHelper;
import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.buffermgmt.ZeroByteBufferPoolManager;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpConstants;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.outbound.HttpOutboundServiceContext;

public class HttpTransportRequestOutputStream extends OutputStream {
    
    // trace stuff
    private static final String CLASS_NAME = HttpTransportRequestOutputStream.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");
    
    /**
     * Size of the pooled buffer, so a full buffer holds 32768 bytes of body data.
     */
    public static final int CHUNK_BUFFER_SIZE = 32768;
    
    private HttpTransportSender httpSender;
    private HttpOutboundServiceContext outboundContext;
    /**
     * The pooled buffer being filled; null once the stream is closed or discarded, which is how
     * write detects a closed stream.
     */
    private ZeroByteBuffer byteBuffer;
    private HttpRequestMessage requestMessage;
    /**
     * Set on the first sendChunk so the chunked encoding header is set only once, and read by
     * flush to decide whether partial data may go out.
     */
    private boolean chunkPreviouslySent;
    
    public HttpTransportRequestOutputStream(HttpTransportSender httpSender, HttpOutboundServiceContext outboundContext, HttpRequestMessage requestMessage) {
        this.httpSender = httpSender;
        this.outboundContext = outboundContext;
        this.requestMessage = requestMessage;
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportRequestOutputStream", "this:{0} httpSender:{1} outboundContext:{2} requestMessage:{3}", new Object[]{this, httpSender, outboundContext, requestMessage});
        }
        ZeroByteBufferPoolManager poolManager = ZeroByteBufferPoolManagerImpl.getRef();
        // The buffer comes from a pool, so it must go back through release, which discard does.
        byteBuffer = poolManager.allocate(CHUNK_BUFFER_SIZE);
        if(_logger.isLoggable(Level.FINEST)) {
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "HttpTransportRequestOutputStream", "this:{0} byteBuffer:{1}", new Object[]{this, byteBuffer});
        }
    }

    @Override
    public void write(int b) throws IOException {
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "write", "ENTRY this:{0} b:{1}", new Object[]{this, b});
        }
        if(byteBuffer == null) {
            throw new IOException(toString() + " already closed.");
        }
        // Fill the buffer one byte at a time; a full buffer triggers sendChunk, for example on the
        // 32768th byte when the limit equals the allocated size.
        byteBuffer.put((byte) b);
        if(byteBuffer.position() >= byteBuffer.limit()) {
            sendChunk();
        }
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "write", "EXIT this:{0}", new Object[]{this});
        }        
    }
    
    private void sendChunk() throws IOException {
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "sendChunk", "ENTRY this:{0} byteBuffer:{1} chunkPreviouslySent:{2}", new Object[]{this, byteBuffer, chunkPreviouslySent});
        }
        // once body data goes out before close, the request switches to chunked transfer encoding
        if(chunkPreviouslySent == false){
            requestMessage.setTransferEncoding(HttpConstants.TRANSFER_ENCODING_CHUNKED);
            chunkPreviouslySent = true;
        }
        try {
            // Flip so the body send sees the bytes written so far, then clear so later writes
            // start again at position zero.
            byteBuffer.flip();
            outboundContext.sendRequestBody(new ZeroByteBuffer[]{byteBuffer});
            byteBuffer.clear();
        } catch (MessageSentException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "sendChunk", "CWPZC1181", e,e );
            // MessageSentException is wrapped so callers see only IOException, keeping the
            // original as the cause.
            IOException ioe = new IOException(e.toString());
            ioe.initCause(e);
            throw ioe;
        }
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "sendChunk", "EXIT this:{0} byteBuffer:{1}", new Object[]{this, byteBuffer});
        }        
    }

    @Override
    public void flush() throws IOException {
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "flush", "ENTRY this:{0} byteBuffer:{1}", new Object[]{this, byteBuffer});
        }
        // Flushing is skipped until a chunk has gone out, so a small body is not forced into
        // chunked encoding and still goes out whole at close.
        if(byteBuffer != null && chunkPreviouslySent) {
            sendChunk();
        }
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "flush", "EXIT this:{0} byteBuffer:{1}", new Object[]{this, byteBuffer});
        }        
    }

    @Override
    public void close() throws IOException {
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "ENTRY this:{0} byteBuffer:{1}", new Object[]{this, byteBuffer});
        }
        if(byteBuffer != null) {
            try {
                // Flipped here because the sender receives the pending bytes directly rather than
                // through sendChunk.
                byteBuffer.flip();
                httpSender.sendRequestMessageAsynchronously(byteBuffer);
                // Nulling the field before the finally block means discard does not release a
                // buffer already passed to the sender; if the send throws, the field is still set
                // and discard releases it.
                byteBuffer = null;
            } finally {
                discard();
            }
        }
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "EXIT this:{0}", new Object[]{this});
        }        
    }
    
    protected void discard() {
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0} byteBuffer:{1}", new Object[]{this, byteBuffer});
        }
        if(byteBuffer != null) {
            byteBuffer.release();
            byteBuffer = null;
        }    
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Returns the pooled buffer if the stream was never closed.
        discard();
        super.finalize();
    }
}
