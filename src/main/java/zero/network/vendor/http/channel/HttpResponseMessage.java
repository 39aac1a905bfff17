package zero.network.vendor.http.channel;

import java.util.Vector;

import zero.network.vendor.http.channel.values.HttpHeaderKeys;

/**
 * The status and headers of a response, kept in the order they were added.
 */
public interface HttpResponseMessage {
    void setStatusCode(int status);

    /**
     * NCSAAccessLog writes this number as the status field.
     */
    int getStatusCodeAsInt();

    Vector<String> getAllHeaders();

    String getHeaderAsString(String name);

    String getHeaderAsString(HttpHeaderKeys key);

    void appendHeader(String name, String value);

    void appendHeader(HttpHeaderKeys key, String value);

    void setHeader(HttpHeaderKeys key, String value);

    void removeHeader(String name);

    long getContentLength();
}
