/*
 * Reads an HTTP response body as a byte stream from buffers pulled one at a time from the outbound
 * context. Before each read, precheckBuffer releases an exhausted buffer and asks
 * getResponseBodyBuffer for the next one; a null result means the body has ended, so the stream
 * returns -1. After each read, postcheckBuffer releases the buffer as soon as it is empty, so no
 * exhausted buffer is held between calls. Close releases any held buffer and then discards the
 * sender.
 */
package zero.core.connection.transports.impl.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.http.channel.outbound.HttpOutboundServiceContext;

public class HttpTransportResponseInputStream extends InputStream {
    
    // trace stuff
    private static final String CLASS_NAME = HttpTransportResponseInputStream.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME);
    
    // fields injected by ctor
    private HttpTransportSender httpSender;
    private HttpOutboundServiceContext outboundContext;
    /**
     * The body buffer currently being read; null when no buffer is held, whether before the first
     * read, between buffers or at the end of the body.
     */
    private ZeroByteBuffer byteBuffer;
    
    public HttpTransportResponseInputStream(HttpTransportSender httpSender, HttpOutboundServiceContext outboundContext) {
        this.httpSender = httpSender;
        this.outboundContext = outboundContext;
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpResponseInputStream", "this:{0} httpSender:{1} outboundContext:{2}", new Object[]{this, httpSender, outboundContext});
        }
    }

    @Override
    public int read() throws IOException {
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "read", "ENTRY this:{0} byteBuffer:{1}", new Object[]{this, byteBuffer});
        }
        precheckBuffer();
        int result = -1;
        if(byteBuffer==null) {
            result = -1;
        } else {
            // Masking turns the signed byte into the 0 to 255 range that InputStream requires, so
            // a stored byte of -1 is returned as 255 and cannot be mistaken for end of stream.
            result = byteBuffer.get() & 0xFF;
        }
        postcheckBuffer();
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "read", "ENTRY this:{0} result:{1}", new Object[]{this, result});
        }
        return result;
    }
    
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "read", "ENTRY this:{0} b:{1} off:{2} len:{3} byteBuffer:{4}", new Object[]{this, b, off, len, byteBuffer});
        }
        // The precheck runs even when len is zero, so a zero-length read can still fetch the next
        // body buffer.
        precheckBuffer();
        int result = -1;
        if(len > 0) {
            if(byteBuffer==null) {
                result = -1;
            } else {
                // A read never spans two buffers, so it may return fewer bytes than asked; for
                // example, asking for 100 bytes when 40 remain returns 40, and the emptied buffer
                // is then released.
                result = Math.min(len, byteBuffer.remaining());
                byteBuffer.get(b, off, result);
            }
        } else {
            result = 0;
        }
        postcheckBuffer();
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "read", "ENTRY this:{0} result:{1}", new Object[]{this, result});
        }
        return result;
    }
    
    private void precheckBuffer() throws IOException {
        // A buffer emptied by an earlier read is released before the next one is fetched, so at
        // most one body buffer is held at a time.
        if(byteBuffer != null && byteBuffer.hasRemaining() == false) {
            if(_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "precheckBuffer", "this:{0} release byteBuffer:{1}", new Object[]{this, byteBuffer});
            }
            byteBuffer.release();
            byteBuffer = null;
        }
        if(byteBuffer == null) {
            // A null result here leaves the field null, and the read methods then report end of
            // stream with -1.
            byteBuffer = outboundContext.getResponseBodyBuffer();
            if(_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "precheckBuffer", "this:{0} next byteBuffer:{1}", new Object[]{this, byteBuffer});
            }
        }        
    }

    private void postcheckBuffer() {
        if(byteBuffer != null && byteBuffer.hasRemaining() == false) {
            if(_logger.isLoggable(Level.FINEST)) {
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "postcheckBuffer", "this:{0} release byteBuffer:{1}", new Object[]{this, byteBuffer});
            }
            byteBuffer.release();
            byteBuffer = null;
        }
    }

    @Override
    public void close() throws IOException {
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "ENTRY this:{0} byteBuffer:{1}", new Object[]{this, byteBuffer});
        }
        discard();
        // Besides releasing its own buffer, closing the stream also discards the sender.
        httpSender.discard();
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "close", "EXIT this:{0}", new Object[]{this});
        }        
    }
    
    protected void discard() {
        if(_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0} release byteBuffer:{1}", new Object[]{this, byteBuffer});
        }
        if(byteBuffer != null) {
            byteBuffer.release();
            byteBuffer = null;
        }    
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Releases any buffer still held if the stream was never closed.
        discard();
        super.finalize();
    }
    
}
