/*
 * Builds and sends the HTTP response for one request through the channel service context, using
 * the status and headers the request handler supplies. init must run first to bind the context,
 * the response message and the handler. The first body write or completeRequest commits the
 * headers through setAllHeaders, which takes effect only once per instance. write then sends body
 * buffers, compressed if compressResponse chose an encoding. completeRequest closes the caller's
 * streams, finishes an empty response if nothing was sent, and appends the outbound headers to the
 * handler's request log file.
 */
package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpConstants;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

public class ZeroHttpResponseImpl {
    
    private static final String CLASS_NAME = ZeroHttpResponseImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");

    protected HttpResponseMessage response = null;
    protected HttpInboundServiceContext isc = null;
    /**
     * Stream and writer are supplied through the setters; this class only stores and returns them.
     */
    protected ByteArrayOutputStream bos;
    protected Writer writer;
    protected ZeroHttpRequestHandler handler;
    
    /**
     * Guards setAllHeaders so the handler callbacks and status setting happen once.
     */
    protected boolean headersSet = false;
    /**
     * Placeholder until setAllHeaders copies the handler's status.
     */
    protected int status = 500;
    /**
     * Null until compressResponse runs, so writes before that are sent uncompressed.
     */
    protected CompressedResponse compressedResponse = null;

    public ZeroHttpResponseImpl() {
    
    }
    
    public void init(HttpInboundServiceContext _isc, ZeroHttpRequestHandler _handler) {
        if (logger.isLoggable(Level.FINER)){
            logger.logp(Level.FINER, CLASS_NAME, "init", "entering init(ZeroLink, HttpInboundServiceContext)");
        }
        isc = _isc;
        response = isc.getResponse();
        handler = _handler;
    }
    
    public void setWriter(Writer writer) {
        this.writer = writer;
    }
    
    public void setOutputStream(ByteArrayOutputStream bos) {
        this.bos = bos;
    }
    
    public ByteArrayOutputStream getOutputStream() {
        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger,
                    Level.FINER, CLASS_NAME, "getOutputStream",
                    "getting output stream for response");
        }
        return bos;
    }
    
    public Writer getWriter() {
        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger,
                    Level.FINER, CLASS_NAME, "getOutputStream",
                    "getting output stream for response");
        }
        return writer;
    }
    
    /**
     * Returns true only on the first call. The handler is told that headers are going out before
     * its status and headers are read. The status is applied, and then /request/committed is
     * published in GlobalContext. hasResponseEntity tells the handler whether a body follows:
     * write passes true, completeRequest passes false.
     */
    protected boolean setAllHeaders(boolean hasResponseEntity) {
        if (headersSet ) {
            return false;
        }
        handler.headersSent();
        status = handler.getResponseStatus();
        response.setStatusCode(status);
        
        handler.setHeaders(this, hasResponseEntity);
        
        headersSet = true;
        GlobalContext.zput("/request/committed", true);
        return true;
    }
    
    public void completeRequest(InputStream in, OutputStream out, Writer w){
        
        try {
            if (in != null) {
                in.close();
            }
            if (w != null) {
                // Flushed before closing so that any buffered characters are pushed out first.
                w.flush();
                w.close();
            }
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "completeRequest",
                    "ERROR_COMPLETING_REQUEST", e.getMessage(), e);
        }
        
        // If no write has committed the headers yet, the response is finished with no body. After
        // a write, setAllHeaders returns false and nothing more is sent here.
        if(setAllHeaders(false)){
            try {
                isc.finishResponseMessage(null);
            } catch (IOException e) {
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "completeRequest",
                            "ERROR_COMPLETING_REQUEST", e.getMessage(), e);
                }
            } catch (MessageSentException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "completeRequest",
                        "ERROR_COMPLETING_REQUEST", e.getMessage(), e);
            }

        } 
        // Runs whether or not headers were sent here, recording whatever headers the response
        // message holds at this point.
        logResponseHeaders();
    }
    
    protected void logResponseHeaders() {
        try (RandomAccessFile raf = handler.openRequestLogFile()) {
            if (raf != null) {
                // Seeks to the end so headers are appended after the file's existing content; a
                // null file skips logging, and try-with-resources closes the file.
                raf.seek(raf.length());
                raf.write("\r\n=========================HEADERS OUTBOUND=========================\r\n".getBytes());
                Vector<String> v = response.getAllHeaders();
                for (String headerKey : v) {
                    String headerValue = response.getHeaderAsString(headerKey);
                    StringBuilder sb = new StringBuilder()
                    .append(headerKey).append(": ").append(headerValue).append("\r\n");
                    
                    raf.write(sb.toString().getBytes());
                }
            }
        } catch (IOException e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "logResponseHeaders",
                    "ERROR_LOGGING_REQUEST", e.getMessage(), e);
        }
        
    }
 
    public void appendHeader(HttpHeaderKeys header, String value) {
        response.appendHeader(header, value);
    }
    
    public void appendHeader(String name, String value) {
        if (name == null) {
            // A null name is logged as a warning and dropped rather than passed to the response.
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "setHeader", "HEADER_NAME_NULL");            
            return;
        }
        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger,
                    Level.FINER, CLASS_NAME, "setHeader",
                    "setting header for response: name = "+name+" value = "+value);
        }
        response.appendHeader(name, value);
    }
    
    public void compressResponse() {

        // A Content-Encoding already set on the response takes priority; otherwise the client's
        // Accept-Encoding drives the choice made by CompressedResponse.
        String encoding = response.getHeaderAsString(HttpConstants.HDR_CONTENT_ENCODING);
        if (encoding == null){
            encoding = isc.getRequest().getHeaderAsString(HttpConstants.HDR_ACCEPT_ENCODING);
        }
        compressedResponse = new CompressedResponse(encoding);
        if (compressedResponse.shouldCompressResponse()) {
            String headerValue = compressedResponse.getCompressionHeaderString();
            response.setHeader(HttpConstants.HDR_CONTENT_ENCODING, headerValue);
            // Content-Length is removed because it would state the uncompressed size.
            response.removeHeader("Content-Length"); // the length before compression
        }
    }
    
    
    public void write(ZeroByteBuffer[] buffer, boolean complete) {
        if (logger.isLoggable(Level.FINER)){
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "write",
            "entering write(), will first check the status and then write the body or send error");
        }
        // Does nothing after the first call; on the first write it commits status and headers with
        // a body expected.
        setAllHeaders(true);
        try {
            if (compressedResponse != null && compressedResponse.shouldCompressResponse()) {
                ZeroByteBuffer[] buffers = compressedResponse.compressBytes(buffer, complete);
                // When compressBytes returns null, nothing is sent on this call.
                if (buffers != null) {
                    if (complete) {
                        isc.finishResponseMessage(buffers);
                    } else {
                        isc.sendResponseBody(buffers);
                    }
                    for (ZeroByteBuffer zbb : buffers) {
                        // Only the compressed buffers created here are released; the caller's
                        // input buffers are not released by this method.
                        zbb.release();
                    }
                }
            } else {
                if (complete) {
                    isc.finishResponseMessage(buffer);
                } else {
                    isc.sendResponseBody(buffer);
                }
            }

        } catch (IOException e) {
              // IOExceptions are logged only at FINE, whereas MessageSentException is logged as
              // SEVERE.
              if (logger.isLoggable(Level.FINE)) {
                  LogHelper.log(logger, Level.FINE, CLASS_NAME, "write",
                          "ERROR_SENDING_RESPONSE", e.getMessage(), e);
              }
          } catch (MessageSentException e) {
              LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "write",
                      "ERROR_SENDING_RESPONSE", e.getMessage(), e);
            }
    }
}
