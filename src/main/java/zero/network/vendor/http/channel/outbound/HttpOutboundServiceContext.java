package zero.network.vendor.http.channel.outbound;

import java.io.IOException;
import java.util.List;

import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

/**
 * The HTTP channel's interface on an outbound connection: one request is built and sent, then
 * its response read.
 */
public interface HttpOutboundServiceContext {

    /** @return the request to fill in before the first body buffer is sent */
    HttpRequestMessage getRequest();

    /** Sets the socket read timeout in milliseconds (0 for none). */
    void setReadTimeout(int millis);

    /**
     * Sends part of the request body; the request headers go out first on the first call.
     */
    void sendRequestBody(ZeroByteBuffer[] body) throws IOException, MessageSentException;

    /**
     * Sends the last part of the request body (null for none) and ends the request.
     */
    void finishRequestMessage(ZeroByteBuffer[] body) throws IOException, MessageSentException;

    /** @return the response, read from the connection on the first call */
    HttpResponseMessage getResponse() throws IOException;

    /** @return all values of a response header (in the order received) */
    List<String> getResponseHeaderValues(String name) throws IOException;

    /** @return the next piece of the response body, or null at its end */
    ZeroByteBuffer getResponseBodyBuffer() throws IOException;

    /** Closes the connection. */
    void close();
}
