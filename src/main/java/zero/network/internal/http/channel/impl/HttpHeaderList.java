package zero.network.internal.http.channel.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import zero.network.vendor.http.channel.values.HttpHeaderKeys;

/**
 * The headers of a request or response message: [name, value] pairs in the order added. Names keep
 * their case; lookups ignore it.
 */
public abstract class HttpHeaderList {
    /** [name, value] pairs. */
    protected final List<String[]> headers = new ArrayList<String[]>();

    /** All [name, value] pairs, in order. */
    public List<String[]> getHeaderPairs() {
        return headers;
    }

    /** The distinct header names (exact case), in order. */
    public Vector<String> getAllHeaders() {
        Vector<String> names = new Vector<String>();
        for (String[] h : headers) {
            if (!names.contains(h[0])) {
                names.add(h[0]);
            }
        }
        return names;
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

    public List<String> getHeaderStringValues(String name) {
        List<String> values = new ArrayList<String>();
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                values.add(h[1]);
            }
        }
        return values;
    }

    public Vector<byte[]> getHeaderByteArrayValues(String name) {
        Vector<byte[]> values = new Vector<byte[]>();
        for (String v : getHeaderStringValues(name)) {
            values.add(v.getBytes(StandardCharsets.ISO_8859_1));
        }
        return values;
    }

    /** The header as a number; -1 when it is missing or not a number. */
    public int getHeaderAsInteger(String name) {
        String v = getHeaderAsString(name);
        try {
            return v == null ? -1 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void appendHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    public void removeHeader(String name) {
        for (Iterator<String[]> it = headers.iterator(); it.hasNext();) {
            if (it.next()[0].equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }
}
