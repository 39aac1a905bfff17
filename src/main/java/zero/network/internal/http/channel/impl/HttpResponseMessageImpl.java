package zero.network.internal.http.channel.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import zero.network.vendor.http.channel.HttpResponseMessage;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

/**
 * The status and headers of a response, in the order they were added: one the server sends, or
 * one an outbound connection reads.
 */
public class HttpResponseMessageImpl implements HttpResponseMessage {
    private int status = 200;
    /** [name, value] pairs. */
    private final List<String[]> headers = new ArrayList<String[]>();

    public void setStatusCode(int status) {
        this.status = status;
    }

    public int getStatusCodeAsInt() {
        return status;
    }

    public Vector<String> getAllHeaders() {
        Vector<String> names = new Vector<String>();
        for (String[] h : headers) {
            if (!names.contains(h[0])) {
                names.add(h[0]);
            }
        }
        return names;
    }

    /** All [name, value] pairs, in order. */
    List<String[]> getHeaderPairs() {
        return headers;
    }

    public List<String> getHeaderStringValues(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                values.add(h[1]);
            }
        }
        return values;
    }

    public String getHeaderAsString(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                return h[1];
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
        for (Iterator<String[]> it = headers.iterator(); it.hasNext();) {
            if (it.next()[0].equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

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
