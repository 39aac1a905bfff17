package zero.network.internal.http.channel.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import zero.network.vendor.http.channel.values.HttpHeaderKeys;

/**
 * The headers of a request or response message: [name, value] pairs in the order added. Names keep
 * their case; lookups ignore it.
 */
public abstract class HttpHeaderList {
    /** The header names that the runtime, its scripts and its callers look up, in their spelling. */
    private static final Map<String, String> SPELLINGS = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
    static {
        for (String name : new String[] { "Accept", "Accept-Encoding", "Accept-Language", "Allow", "Authorization",
                "Cache-Control", "Connection", "Content-Disposition", "Content-Encoding", "Content-Language",
                "Content-Length", "Content-Location", "Content-Type", "Cookie", "Date", "ETag", "Expires", "Host",
                "If-Match", "If-Modified-Since", "If-None-Match", "If-Unmodified-Since", "Last-Modified", "Location",
                "Pzcsrf", "Server", "Set-Cookie", "Transfer-Encoding", "User-Agent", "WWW-Authenticate",
                "X-Method-Override", "X-ZERO-EXCEPTION-ID", "securedToken" }) {
            SPELLINGS.put(name, name);
        }
    }

    /** [name, value] pairs. */
    protected final List<String[]> headers = new ArrayList<String[]>();

    /** All [name, value] pairs, in order. */
    public List<String[]> getHeaderPairs() {
        // The live list: changes through it change this message.
        return headers;
    }

    /**
     * The distinct header names, in order; names differing only in case count once. A name the
     * runtime reads comes out in its spelling (SPELLINGS) whatever case was sent; others as sent.
     */
    public Vector<String> getAllHeaders() {
        Vector<String> names = new Vector<String>();
        for (String[] h : headers) {
            // e.g. "content-type" and "CONTENT-TYPE" both give one "Content-Type"; "x-foo" then
            // "X-Foo" give "x-foo".
            String name = SPELLINGS.getOrDefault(h[0], h[0]);
            boolean seen = false;
            for (String n : names) {
                seen |= n.equalsIgnoreCase(name);
            }
            if (!seen) {
                names.add(name);
            }
        }
        return names;
    }

    public String getHeaderAsString(String name) {
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(name)) {
                // Of repeated headers, only the first value.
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
        // A header whose value is "-1" gives the same result as a missing one.
        String v = getHeaderAsString(name);
        try {
            return v == null ? -1 : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public void appendHeader(String name, String value) {
        // Never replaces: a name may occur several times.
        headers.add(new String[] { name, value });
    }

    public void removeHeader(String name) {
        // Removes every header of that name, in any case.
        for (Iterator<String[]> it = headers.iterator(); it.hasNext();) {
            if (it.next()[0].equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }
}
