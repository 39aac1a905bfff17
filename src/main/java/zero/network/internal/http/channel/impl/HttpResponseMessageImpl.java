package zero.network.internal.http.channel.impl;

import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

/**
 * The status and headers of a response, in the order they were added: one the server sends, or
 * one an outbound connection reads.
 */
public class HttpResponseMessageImpl extends HttpHeaderList implements HttpResponseMessage {
    /**
     * The status is 200 until it is set.
     */
    private int status = 200;

    public void setStatusCode(int status) {
        this.status = status;
    }

    public int getStatusCodeAsInt() {
        return status;
    }

    public void appendHeader(HttpHeaderKeys key, String value) {
        appendHeader(key.getName(), value);
    }

    public void setHeader(HttpHeaderKeys key, String value) {
        // Every existing value of the name is removed, leaving exactly one.
        removeHeader(key.getName());
        appendHeader(key.getName(), value);
    }

    /**
     * A missing or non-numeric value gives -1 and never throws.
     */
    public long getContentLength() {
        String cl = getHeaderAsString("Content-Length");
        if (cl == null) {
            return -1;
        }
        try {
            return Long.parseLong(cl.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
