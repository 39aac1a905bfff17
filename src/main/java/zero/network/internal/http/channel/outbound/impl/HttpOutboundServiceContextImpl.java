/*
 * Runs one HTTP/1.1 exchange on a socket. The caller fills in headers through getRequest, may
 * stream body pieces with sendRequestBody, and must end with finishRequestMessage. Headers are
 * written once, by whichever of those two runs first. That call fixes chunked or length framing
 * for the rest of the request. Reading the response is lazy: the first response getter parses the
 * status and headers, skips 1xx replies, picks a body stream and caches both. Calling a getter
 * before the request is finished throws.
 */
package zero.network.internal.http.channel.outbound.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.internal.http.channel.impl.BulkReadInputStream;
import zero.network.internal.http.channel.impl.HttpResponseMessageImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpConstants;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.outbound.HttpAddress;
import zero.network.vendor.http.channel.outbound.HttpOutboundServiceContext;

/**
 * HTTP/1.1 client side of one connection: one request (Content-Length or chunked body), then
 * its response (Content-Length, chunked, or up to the end of the connection). Every request
 * carries "Connection: close".
 */
public class HttpOutboundServiceContextImpl implements HttpOutboundServiceContext {

    /**
     * Sizes both buffered streams and each chunk handed out by getResponseBodyBuffer.
     */
    private static final int BODY_BUFFER_SIZE = 8192;

    private final Socket socket;
    private final HttpAddress address;
    private final boolean secure;
    private final HttpOutboundRequestMessageImpl request;
    private OutputStream out;
    private InputStream in;
    private boolean headersSent;
    /**
     * Set only after the final flush, so a failed write leaves the request open.
     */
    private boolean requestFinished;
    /**
     * Copied from the request headers when they are sent; writeBody and finishRequestMessage
     * follow it afterwards.
     */
    private boolean chunked;
    private HttpResponseMessageImpl response;
    private InputStream responseBody;

    public HttpOutboundServiceContextImpl(Socket socket, HttpAddress address, boolean secure) throws IOException {
        this.socket = socket;
        this.address = address;
        this.secure = secure;
        // Port -1 keeps the port out of getRequestURL.
        this.request = new HttpOutboundRequestMessageImpl(secure ? "https" : "http", address.getHostname(), -1);
        this.out = new BufferedOutputStream(socket.getOutputStream(), BODY_BUFFER_SIZE);
        this.in = new BufferedInputStream(socket.getInputStream(), BODY_BUFFER_SIZE);
    }

    public HttpRequestMessage getRequest() {
        return request;
    }

    public void setReadTimeout(int millis) {
        try {
            socket.setSoTimeout(millis);
        } catch (IOException e) {
            // the socket is closed; the next read reports it
        }
    }

    public void sendRequestBody(ZeroByteBuffer[] body) throws IOException, MessageSentException {
        if (requestFinished) {
            throw new MessageSentException("Request already sent");
        }
        if (!headersSent) {
            // Once headers leave before the whole body is known, the length can't be stated, so
            // chunked framing is forced.
            if (!request.isChunked()) {
                request.setTransferEncoding(HttpConstants.TRANSFER_ENCODING_CHUNKED);
            }
            sendHeaders(-1);
        }
        writeBody(body);
        // Flushed so each piece leaves now rather than waiting for the buffer to fill.
        out.flush();
    }

    public void finishRequestMessage(ZeroByteBuffer[] body) throws IOException, MessageSentException {
        if (requestFinished) {
            throw new MessageSentException("Request already sent");
        }
        if (!headersSent) {
            // Buffers with 5 and 3 bytes remaining, plus a null, give Content-Length 8. With a
            // null body, or a request already chunked, -1 adds no Content-Length.
            long length = -1;
            if (body != null && !request.isChunked()) {
                length = 0;
                for (ZeroByteBuffer buffer : body) {
                    length += buffer == null ? 0 : buffer.remaining();
                }
            }
            sendHeaders(length);
        }
        writeBody(body);
        // A zero-size chunk and an empty trailer end a chunked body.
        if (chunked) {
            out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        out.flush();
        requestFinished = true;
    }

    private void sendHeaders(long contentLength) throws IOException {
        headersSent = true;
        // Framing is fixed here; header changes made after this point don't change how the body is
        // written.
        chunked = request.isChunked();
        if (contentLength >= 0) {
            request.removeHeader("Content-Length");
            request.appendHeader("Content-Length", Long.toString(contentLength));
        }
        String target = request.getRequestURI();
        if (request.getQueryString() != null) {
            target += "?" + request.getQueryString();
        }
        if (address.isForwardProxy() && !secure) {
            target = "http://" + address.getHostHeaderValue() + target;
        }
        StringBuilder head = new StringBuilder();
        head.append(request.getMethod()).append(' ').append(target).append(" HTTP/1.1\r\n");
        // Added from the address only when the caller set no Host header, and written before the
        // other headers.
        if (request.getHeaderAsString("Host") == null) {
            head.append("Host: ").append(address.getHostHeaderValue()).append("\r\n");
        }
        for (String[] header : request.getHeaderPairs()) {
            head.append(header[0]).append(": ").append(header[1]).append("\r\n");
        }
        // A Connection header set by the caller is kept, and no close is added.
        if (request.getHeaderAsString("Connection") == null) {
            head.append("Connection: close\r\n");
        }
        head.append("\r\n");
        // ISO-8859-1 writes one byte per char; chars outside it become '?'.
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private void writeBody(ZeroByteBuffer[] body) throws IOException {
        if (body == null) {
            return;
        }
        for (ZeroByteBuffer buffer : body) {
            if (buffer == null || buffer.remaining() == 0) {
                continue;
            }
            // Copies the buffer's remaining bytes into a fresh array.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes, 0, bytes.length);
            if (chunked) {
                // The chunk size is written in hex: 300 bytes gives "12c\r\n". Empty buffers were
                // skipped above, because a zero-size chunk would end the body.
                out.write((Integer.toHexString(bytes.length) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
                out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                out.write(bytes);
            }
        }
    }

    public HttpResponseMessage getResponse() throws IOException {
        readResponse();
        return response;
    }

    public List<String> getResponseHeaderValues(String name) throws IOException {
        readResponse();
        return response.getHeaderStringValues(name);
    }

    public ZeroByteBuffer getResponseBodyBuffer() throws IOException {
        readResponse();
        // One read of up to 8192 bytes, possibly fewer; the copy is trimmed to n. Null marks the
        // end of the body.
        byte[] buf = new byte[BODY_BUFFER_SIZE];
        int n = responseBody.read(buf);
        if (n == -1) {
            return null;
        }
        return ZeroByteBufferPoolManagerImpl.getRef().wrap(Arrays.copyOf(buf, n));
    }

    private void readResponse() throws IOException {
        // Parsed once; every later getter sees the same response and body stream.
        if (response != null) {
            return;
        }
        if (!requestFinished) {
            throw new IOException("Request not sent");
        }
        HttpResponseMessageImpl result;
        // Interim 1xx replies, such as 100 Continue, are read and thrown away until a final status
        // arrives.
        do {
            String statusLine = readLine();
            if (statusLine == null) {
                throw new IOException("Connection closed before the response from " + address.getHostHeaderValue());
            }
            // Limit 3 keeps a reason phrase with spaces in one part; "HTTP/1.1 200" with no reason
            // is accepted.
            String[] parts = statusLine.split(" ", 3);
            if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
                throw new IOException("Invalid response status line: " + statusLine);
            }
            result = new HttpResponseMessageImpl();
            try {
                result.setStatusCode(Integer.parseInt(parts[1]));
            } catch (NumberFormatException e) {
                throw new IOException("Invalid response status line: " + statusLine);
            }
            String line;
            // Stops at a blank line or the end of the stream; lines with no colon are skipped, not
            // refused.
            while ((line = readLine()) != null && line.length() > 0) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    result.appendHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
        } while (result.getStatusCodeAsInt() >= 100 && result.getStatusCodeAsInt() < 200);
        int status = result.getStatusCodeAsInt();
        String transferEncoding = result.getHeaderAsString("Transfer-Encoding");
        // The checks run in order: no body for HEAD, 204 and 304, then chunked ahead of
        // Content-Length. Otherwise the body is read to the end of the connection.
        if ("HEAD".equals(request.getMethod()) || status == 204 || status == 304) {
            responseBody = new LimitedInputStream(in, 0);
        } else if (transferEncoding != null && transferEncoding.toLowerCase().contains(HttpConstants.TRANSFER_ENCODING_CHUNKED)) {
            responseBody = new ChunkedInputStream();
        } else if (result.getContentLength() >= 0) {
            responseBody = new LimitedInputStream(in, result.getContentLength());
        } else {
            responseBody = in;
        }
        response = result;
    }

    /** Reads a line ending in LF (a CR before it is dropped); null at the end of the stream. */
    private String readLine() throws IOException {
        // No length cap here; bytes are decoded as ISO-8859-1.
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            line.write(c);
        }
        // A last line with no LF is still returned; only an empty end gives null.
        if (c == -1 && line.size() == 0) {
            return null;
        }
        String result = line.toString("ISO-8859-1");
        return result.endsWith("\r") ? result.substring(0, result.length() - 1) : result;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /** Reads at most a given number of bytes. */
    private static class LimitedInputStream extends BulkReadInputStream {
        private final InputStream in;
        private long left;

        LimitedInputStream(InputStream in, long length) {
            this.in = in;
            this.left = length;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) {
                return -1;
            }
            // The min keeps reads inside the declared length, and it always fits an int because it
            // is at most len.
            int n = in.read(b, off, (int) Math.min(len, left));
            if (n == -1) {
                // A connection that closes early is an error, not a short body.
                throw new IOException("Connection closed before the end of the response body");
            }
            left -= n;
            return n;
        }
    }

    /** Decodes a chunked response body. */
    private class ChunkedInputStream extends BulkReadInputStream {
        /**
         * Zero means the next read must first take a size line.
         */
        private long chunkLeft;
        private boolean done;

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (done) {
                return -1;
            }
            if (chunkLeft == 0) {
                String sizeLine = readLine();
                if (sizeLine == null) {
                    throw new IOException("Connection closed inside a chunked response body");
                }
                int semicolon = sizeLine.indexOf(';');
                // Chunk extensions after ';' are dropped: "1a;x=y" means 26 bytes.
                String size = (semicolon == -1 ? sizeLine : sizeLine.substring(0, semicolon)).trim();
                // A size that isn't hex throws NumberFormatException, not IOException.
                chunkLeft = Long.parseLong(size, 16);
                if (chunkLeft == 0) {
                    String trailer;
                    // Trailer lines are read up to the blank line, so nothing of this body is left
                    // in the stream.
                    while ((trailer = readLine()) != null && trailer.length() > 0) {
                        // trailers are not kept
                    }
                    done = true;
                    return -1;
                }
            }
            int n = in.read(b, off, (int) Math.min(len, chunkLeft));
            if (n == -1) {
                throw new IOException("Connection closed inside a chunked response body");
            }
            chunkLeft -= n;
            if (chunkLeft == 0) {
                // Reads past the CRLF that follows each chunk's data.
                readLine();
            }
            return n;
        }
    }
}
