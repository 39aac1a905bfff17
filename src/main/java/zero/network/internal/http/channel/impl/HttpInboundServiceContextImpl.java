/*
 * Serves one parsed request on an inbound socket. The constructor decides keep-alive from the
 * version and the Connection header, and wraps the input in a body stream limited by
 * Content-Length or by chunking. The application reads the body through that stream, writes the
 * response with sendResponseBody and ends it with finishResponseMessage. Both methods are
 * synchronized, and the first of them to run calls commit, which fixes the framing and writes the
 * head. finishResponseMessage, called directly or from close, writes the last chunk, flushes and
 * logs the access; canContinue then tells whether the socket may take another request.
 */
package zero.network.internal.http.channel.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.internal.http.logging.AccessLog;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.framework.VirtualConnection;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

/**
 * One request and its response on an inbound connection. The response head is written on the
 * first body write or at finish; the body is framed by Content-Length (set by the application, or
 * known at finish), by chunks (HTTP/1.1) or by closing the connection (HTTP/1.0). A HEAD request
 * gets the head only.
 */
public class HttpInboundServiceContextImpl implements HttpInboundServiceContext, ConnectionLink {

    private static final Map<Integer, String> REASONS = new HashMap<Integer, String>();
    static {
        String[] r = { "100 Continue", "101 Switching Protocols", "200 OK", "201 Created", "202 Accepted",
                "204 No Content", "206 Partial Content", "301 Moved Permanently", "302 Found", "303 See Other",
                "304 Not Modified", "307 Temporary Redirect", "308 Permanent Redirect", "400 Bad Request",
                "401 Unauthorized", "403 Forbidden", "404 Not Found", "405 Method Not Allowed",
                "406 Not Acceptable", "408 Request Timeout", "409 Conflict", "410 Gone", "411 Length Required",
                "412 Precondition Failed", "413 Payload Too Large", "415 Unsupported Media Type",
                "500 Internal Server Error", "501 Not Implemented", "502 Bad Gateway", "503 Service Unavailable",
                "504 Gateway Timeout" };
        for (String s : r) {
            // Maps the leading three digits to the phrase after the space, so "404 Not Found"
            // gives 404 and "Not Found".
            REASONS.put(Integer.valueOf(s.substring(0, 3)), s.substring(4));
        }
    }

    /**
     * Body framing chosen by commit: no body, Content-Length, chunked, or ended by closing the
     * connection.
     */
    private static final int NONE = 0, FIXED = 1, CHUNKED = 2, CLOSE = 3;
    /**
     * Draining stops once at least this many bytes (1 MiB) have been dropped. The connection is
     * then reused only if the body had ended.
     */
    private static final int MAX_DRAIN = 1024 * 1024;

    private final Socket socket;
    private final OutputStream out;
    private final HttpRequestMessageImpl request;
    private final HttpResponseMessageImpl response = new HttpResponseMessageImpl();
    private final BodyInputStream body;
    private final String serverHeader;
    private final AccessLog accessLog;
    private final boolean head;
    private final boolean http11;
    private boolean persistent;
    private boolean committed;
    private boolean finished;
    private int bodyMode;
    /**
     * Counts every non-empty body byte handed in, even those not written for a bodyless response.
     * The access log records this count.
     */
    private long bytesSent;

    public HttpInboundServiceContextImpl(Socket socket, InputStream in, OutputStream out, HttpRequestMessageImpl request,
            String serverHeader, AccessLog accessLog, boolean mayPersist) throws IOException {
        this.socket = socket;
        this.out = out;
        this.request = request;
        this.serverHeader = serverHeader;
        this.accessLog = accessLog;
        request.setServiceContext(this);
        head = "HEAD".equals(request.getMethod());
        http11 = "HTTP/1.1".equals(request.getVersion());
        String connection = request.getHeaderAsString("Connection");
        connection = connection == null ? "" : connection.toLowerCase();
        // HTTP/1.1 persists unless Connection contains close, and HTTP/1.0 persists only when it
        // contains keep-alive. If mayPersist is false, neither persists.
        persistent = mayPersist && (http11 ? !connection.contains("close") : connection.contains("keep-alive"));
        String te = request.getHeaderAsString("Transfer-Encoding");
        boolean chunked = te != null && te.toLowerCase().contains("chunked");
        // Chunking takes precedence over Content-Length. A Content-Length header that
        // getContentLength reports as negative is refused.
        long length = chunked ? -1 : request.getContentLength();
        if (!chunked && length < 0 && request.getHeaderAsString("Content-Length") != null) {
            throw new java.net.ProtocolException("Bad Content-Length");
        }
        boolean expectContinue = "100-continue".equalsIgnoreCase(request.getHeaderAsString("Expect"));
        // Without chunking or a length, the body is empty, with length 0.
        body = new BodyInputStream(in, chunked, chunked ? 0 : Math.max(length, 0), expectContinue);
    }

    public HttpRequestMessage getRequest() {
        return request;
    }

    public HttpResponseMessage getResponse() {
        return response;
    }

    public InetAddress getLocalAddr() {
        return socket.getLocalAddress();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public InetAddress getRemoteAddr() {
        return socket.getInetAddress();
    }

    public int getRemotePort() {
        return socket.getPort();
    }

    public InputStream getRequestBodyInputStream() {
        return body;
    }

    public ZeroByteBuffer getRawRequestBodyBuffer() throws IOException, IllegalHttpBodyException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = body.read(b)) != -1) {
            all.write(b, 0, n);
        }
        return ZeroByteBufferPoolManagerImpl.getRef().wrap(all.toByteArray());
    }

    public synchronized void sendResponseBody(ZeroByteBuffer[] buffers) throws IOException, MessageSentException {
        if (finished) {
            throw new MessageSentException("Response already finished");
        }
        if (!committed) {
            // -1 means the length is unknown, so commit picks chunked framing for HTTP/1.1 or
            // close framing otherwise.
            commit(-1);
        }
        writeBody(buffers);
    }

    public synchronized void finishResponseMessage(ZeroByteBuffer[] buffers) throws IOException, MessageSentException {
        if (finished) {
            throw new MessageSentException("Response already finished");
        }
        // Set before writing so that a second call fails even if this one throws. The finally
        // block logs the response either way.
        finished = true;
        try {
            if (!committed) {
                // The whole body is in hand here, so its length can be sent as Content-Length:
                // buffers with 100 and 50 readable bytes give 150.
                long length = 0;
                if (buffers != null) {
                    for (ZeroByteBuffer b : buffers) {
                        length += b.remaining();
                    }
                }
                commit(length);
            }
            writeBody(buffers);
            if (bodyMode == CHUNKED) {
                // A zero-size last chunk, with no trailers.
                out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            }
            out.flush();
        } finally {
            if (accessLog != null) {
                accessLog.log(request, response, request.getVersion(), null, getRemoteAddr().getHostAddress(), bytesSent);
            }
        }
    }

    /** Writes the status line and headers and picks the body framing. */
    private void commit(long knownLength) throws IOException {
        // Status 204, 304, any 1xx and any HEAD response get no body. A HEAD response with a known
        // positive length still advertises it as Content-Length.
        committed = true;
        int status = response.getStatusCodeAsInt();
        boolean noBody = head || status == 204 || status == 304 || (status >= 100 && status < 200);
        String contentLength = response.getHeaderAsString("Content-Length");
        if (noBody) {
            bodyMode = NONE;
            if (head && contentLength == null && knownLength > 0) {
                response.appendHeader("Content-Length", Long.toString(knownLength));
            }
        } else if (contentLength != null) {
            bodyMode = FIXED;
        } else if (knownLength >= 0) {
            bodyMode = FIXED;
            response.appendHeader("Content-Length", Long.toString(knownLength));
        } else if (http11) {
            bodyMode = CHUNKED;
            // Any Transfer-Encoding the application set is replaced by chunked.
            response.removeHeader("Transfer-Encoding");
            response.appendHeader("Transfer-Encoding", "chunked");
        } else {
            bodyMode = CLOSE;
            persistent = false;
        }
        // If 100 Continue was requested but not sent, and the body is still unread, the client may
        // or may not send the body. The connection is closed rather than guess where the next
        // request starts.
        if (body.expectContinue && !body.continueSent && !body.isComplete()) {
            // the client may still be waiting to send the body
            persistent = false;
        }
        if (response.getHeaderAsString("Date") == null) {
            response.appendHeader("Date", HttpDateFormat.getRef().getRFC1123Time());
        }
        if (serverHeader != null && response.getHeaderAsString("Server") == null) {
            response.appendHeader("Server", serverHeader);
        }
        // Connection is always rewritten: close when not persistent, keep-alive only for a
        // persistent HTTP/1.0 client, and nothing for a persistent HTTP/1.1 one.
        response.removeHeader("Connection");
        if (!persistent) {
            response.appendHeader("Connection", "close");
        } else if (!http11) {
            response.appendHeader("Connection", "keep-alive");
        }
        String reason = REASONS.get(status);
        StringBuilder sb = new StringBuilder(256);
        // The status line always says HTTP/1.1. Codes not in REASONS get "Status" plus the code as
        // the phrase, for example "HTTP/1.1 299 Status 299".
        sb.append("HTTP/1.1 ").append(status).append(' ').append(reason == null ? "Status " + status : reason).append("\r\n");
        for (String[] h : response.getHeaderPairs()) {
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private void writeBody(ZeroByteBuffer[] buffers) throws IOException {
        if (buffers == null) {
            return;
        }
        for (ZeroByteBuffer zbb : buffers) {
            // Reads from a duplicate so that the caller's buffer position does not move.
            ByteBuffer bb = zbb.getWrappedByteBuffer().duplicate();
            int n = bb.remaining();
            if (n == 0) {
                continue;
            }
            bytesSent += n;
            if (bodyMode == NONE) {
                continue;
            }
            byte[] data = new byte[n];
            bb.get(data);
            if (bodyMode == CHUNKED) {
                // Each non-empty buffer becomes one chunk: 300 bytes go out as "12c", CRLF, the
                // data, then CRLF.
                out.write((Integer.toHexString(n) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(data);
                out.write('\r');
                out.write('\n');
            } else {
                out.write(data);
            }
        }
    }

    /** The link below the application: this context itself. */
    public Object getChannelAccessor() {
        return this;
    }

    public void ready(VirtualConnection vc) {
    }

    /** Ends the response if the application left it open. */
    public void close(VirtualConnection vc, Exception e) {
        try {
            if (!finished) {
                finishResponseMessage(null);
            }
        } catch (Exception ex) {
            persistent = false;
        }
    }

    /**
     * True when the connection can carry another request: the response allowed it and the rest of
     * the request body could be read and dropped.
     */
    public boolean canContinue() {
        // Reading stops after at least MAX_DRAIN dropped bytes; a longer body leaves isComplete
        // false, so the connection is not reused. Read errors also give false.
        if (!persistent || !finished) {
            return false;
        }
        try {
            long dropped = 0;
            byte[] b = new byte[4096];
            int n;
            while (dropped < MAX_DRAIN && (n = body.read(b)) != -1) {
                dropped += n;
            }
            return body.isComplete();
        } catch (IOException e) {
            return false;
        }
    }

    /** The request body: Content-Length limited or de-chunked; sends 100 Continue on first read when asked. */
    private class BodyInputStream extends BulkReadInputStream {
        private final InputStream in;
        private final boolean chunked;
        /**
         * Holds the bytes left in the whole body or, when chunked, in the current chunk. In
         * chunked mode, 0 means the next chunk-size line is due.
         */
        private long remaining;
        private boolean eof;
        final boolean expectContinue;
        boolean continueSent;

        BodyInputStream(InputStream in, boolean chunked, long length, boolean expectContinue) {
            this.in = in;
            this.chunked = chunked;
            this.remaining = length;
            this.expectContinue = expectContinue;
            // A fixed body of length 0 is complete at once.
            eof = !chunked && length == 0;
        }

        boolean isComplete() {
            return eof;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (eof) {
                return -1;
            }
            if (len == 0) {
                return 0;
            }
            if (expectContinue && !continueSent) {
                continueSent = true;
                // 100 Continue is sent at most once, and never after the response head has been
                // written.
                if (!committed) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
            }
            if (chunked && remaining == 0) {
                remaining = nextChunkSize();
                if (remaining == 0) {
                    eof = true;
                    return -1;
                }
            }
            // Reads no further than the end of the current chunk or body, so the next request's
            // bytes stay in the stream.
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n == -1) {
                throw new IOException("Connection closed in the request body");
            }
            remaining -= n;
            if (remaining == 0) {
                if (chunked) {
                    // Consumes the CRLF that ends each chunk's data.
                    readLine();
                } else {
                    eof = true;
                }
            }
            return n;
        }

        /**
         * Parses the size as hex and ignores any extension, so "1a;name=v" gives 26. A zero size
         * also consumes trailer lines up to the blank one.
         */
        private long nextChunkSize() throws IOException {
            String line = readLine();
            int semi = line.indexOf(';');
            long size;
            try {
                size = Long.parseLong((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            } catch (NumberFormatException e) {
                throw new IOException("Bad chunk size: " + line);
            }
            if (size == 0) {
                // trailer headers up to the empty line
                while (!readLine().isEmpty()) {
                }
            }
            return size;
        }

        /**
         * End of stream inside a line is an error, and CRs are dropped.
         */
        private String readLine() throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != '\n') {
                if (c == -1) {
                    throw new IOException("Connection closed in the request body");
                }
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return sb.toString();
        }
    }
}
