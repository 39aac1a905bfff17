package zero.network.internal.http.channel.outbound.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

/**
 * A response read from an outbound connection: status and headers in the order received
 * (lookups ignore case).
 */
public class HttpOutboundResponseMessageImpl implements HttpResponseMessage {

    private int status;
    private String reasonPhrase;
    private final List<String[]> headers = new ArrayList<String[]>();

    public void setStatusCode(int status) {
        this.status = status;
    }

    public int getStatusCodeAsInt() {
        return status;
    }

    public void setReasonPhrase(String reasonPhrase) {
        this.reasonPhrase = reasonPhrase;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    /** @return the distinct header names, in the order first received */
    public Vector<String> getAllHeaders() {
        Vector<String> names = new Vector<String>();
        for (String[] header : headers) {
            if (!names.contains(header[0])) {
                names.add(header[0]);
            }
        }
        return names;
    }

    public List<String> getHeaderStringValues(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                values.add(header[1]);
            }
        }
        return values;
    }

    public String getHeaderAsString(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    public String getHeaderAsString(HttpHeaderKeys key) {
        return getHeaderAsString(key.getName());
    }

    public void appendHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    public void appendHeader(HttpHeaderKeys key, String value) {
        appendHeader(key.getName(), value);
    }

    public void setHeader(HttpHeaderKeys key, String value) {
        removeHeader(key.getName());
        appendHeader(key.getName(), value);
    }

    public void removeHeader(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
    }

    public long getContentLength() {
        String value = getHeaderAsString("Content-Length");
        try {
            return value == null ? -1 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
