package zero.network.vendor.http.channel.inbound;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;

/**
 * One request and its response on an inbound connection.
 */
public interface HttpInboundServiceContext {
    HttpRequestMessage getRequest();

    /**
     * Set the status and headers on this before the first body send, because that send writes them
     * out.
     */
    HttpResponseMessage getResponse();

    InetAddress getLocalAddr();

    int getLocalPort();

    InetAddress getRemoteAddr();

    int getRemotePort();

    /** The request body as a stream (de-chunked, limited to the body; sends 100 Continue when asked). */
    InputStream getRequestBodyInputStream();

    /** The whole remaining request body in one buffer. */
    ZeroByteBuffer getRawRequestBodyBuffer() throws IOException, IllegalHttpBodyException;

    /** Sends the status and headers if not yet sent, then these body bytes. */
    void sendResponseBody(ZeroByteBuffer[] body) throws IOException, MessageSentException;

    /** Sends these last body bytes (null: none) and ends the response. */
    void finishResponseMessage(ZeroByteBuffer[] body) throws IOException, MessageSentException;
}
