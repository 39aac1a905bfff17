/*
 * Writes access-log lines through an off-thread file logger. Each entry is built into a pooled
 * byte buffer ending in CRLF, flipped for reading and handed to the superclass log. Request
 * entries are formatted by the AccessLogger given to the constructor, while raw byte and String
 * messages are written as given. Every log call returns at once until the logger is started, and
 * any Throwable is passed to FFDCFilter rather than reaching the caller.
 */
package zero.core.cfadapter;

import java.io.FileNotFoundException;

import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.internal.genericbnf.impl.GenericUtils;
import zero.network.internal.http.logging.AccessLog;
import zero.network.internal.http.logging.impl.LoggerOffThread;
import zero.network.util.ffdc.FFDCFilter;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.http.channel.HttpChannelUtils;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

public class ZeroLogger extends LoggerOffThread implements AccessLog {
    protected AccessLogger al;

    public void log(HttpRequestMessage req, HttpResponseMessage resp, String reqVersion, String userid, String remoteAddr, long numBytes) {
        if (!isStarted()){
            return;
        }
        try {
            // log the event
            StringBuilder buff = new StringBuilder( 256);
            // The AccessLogger fills buff and returns false to skip the entry, in which case
            // nothing is written.
            if ( this.al.log(buff , req, resp, reqVersion, userid, remoteAddr, numBytes) ) {
                // The two extra bytes leave room for the CRLF terminator.
                ZeroByteBuffer wsbb = ZeroByteBufferPoolManagerImpl.getRef().allocate(buff.length()+2);
                wsbb.put(HttpChannelUtils.getBytes( buff ));
                wsbb.put(CRLF);
                // flip switches the buffer from writing to reading so the consumer sees the bytes
                // just put.
                wsbb.flip();
                super.log( wsbb );
            }
        } catch (Throwable exp) {
            FFDCFilter.processException(exp, this.getClass().getName() + ".logAccess", "59", this);
        }
    }    
    
    public void log(byte[] message) {
        if ( !isStarted() ){
            return;
        }
        try {
            ZeroByteBuffer wsbb = ZeroByteBufferPoolManagerImpl.getRef().allocate(message.length+2);
            wsbb.put(message);
            wsbb.put(CRLF);
            wsbb.flip();
            super.log( wsbb );
        } catch ( Throwable t ) {
            FFDCFilter.processException(t, this.getClass().getName() + ".log", "77", this);
        }
    }
    
    public void log(String message) {
        if (isStarted()){
                // Strings are converted with getEnglishBytes and then written through the
                // byte-array overload.
                log( GenericUtils.getEnglishBytes( message ) );
        }
    }
    
    public ZeroLogger(AccessLogger al, String filename) throws FileNotFoundException {
        super(filename);
        this.al = al;
    }

    /**
     * The format is fixed at COMBINED, and setFormat ignores its argument.
     */
    public Format getFormat() {
        return Format.COMBINED;
    }
    
    public void setFormat(Format f) {
    }

}
