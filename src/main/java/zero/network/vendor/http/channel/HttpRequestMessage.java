package zero.network.vendor.http.channel;

import java.util.List;
import java.util.Vector;

import zero.core.cookie.Cookie;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

/**
 * A parsed inbound request. Header names keep the case the client sent; lookups ignore case.
 */
public interface HttpRequestMessage {
    int getContentLength();

    String getHeaderAsString(HttpHeaderKeys key);

    String getHeaderAsString(String name);

    List<String> getAllHeaders();

    List<String> getHeaderStringValues(String name);

    Vector<byte[]> getHeaderByteArrayValues(String name);

    int getHeaderAsInteger(String name);

    List<Cookie> getAllCookies();

    Cookie getCookie(String name);

    String getScheme();

    String getVirtualHost();

    int getVirtualPort();

    String getVersion();

    String getMethod();

    String getRequestURI();

    /**
     * May be null. NCSAAccessLog adds "?" and the query only when it is not null.
     */
    String getQueryString();

    StringBuilder getRequestURL();

    /** Sets the Transfer-Encoding of an outbound request; inbound requests do not support it. */
    default void setTransferEncoding(String value) {
        // Inbound messages keep this default. Call it only on an outbound request, such as one
        // from HttpOutboundServiceContext.getRequest.
        throw new UnsupportedOperationException("setTransferEncoding on an inbound request");
    }
}
