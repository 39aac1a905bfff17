package zero.network.internal.http.channel.outbound.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import zero.core.cookie.Cookie;
import zero.network.vendor.http.channel.HttpConstants;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.values.HttpHeaderKeys;

/**
 * An outbound request: method, request URI, query and headers (in the order added; lookups
 * ignore case).
 */
public class HttpOutboundRequestMessageImpl implements HttpRequestMessage {

    private String method = "GET";
    private String scheme;
    private String host;
    private int port;
    private String requestURI = "/";
    private String queryString;
    private final List<String[]> headers = new ArrayList<String[]>();

    public HttpOutboundRequestMessageImpl(String scheme, String host, int port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = (requestURI == null || requestURI.length() == 0) ? "/" : requestURI;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void appendHeader(String name, String value) {
        headers.add(new String[] { name, value });
    }

    public void removeHeader(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
    }

    @Override
    public void setTransferEncoding(String value) {
        removeHeader("Transfer-Encoding");
        removeHeader("Content-Length");
        appendHeader("Transfer-Encoding", value);
    }

    /** @return true if the request is sent with chunked transfer encoding */
    public boolean isChunked() {
        String te = getHeaderAsString("Transfer-Encoding");
        return te != null && te.toLowerCase().contains(HttpConstants.TRANSFER_ENCODING_CHUNKED);
    }

    /** @return the header name/value pairs in the order added */
    public List<String[]> getHeaderPairs() {
        return headers;
    }

    public int getContentLength() {
        return getHeaderAsInteger("Content-Length");
    }

    public String getHeaderAsString(HttpHeaderKeys key) {
        return getHeaderAsString(key.getName());
    }

    public String getHeaderAsString(String name) {
        for (String[] header : headers) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    public List<String> getAllHeaders() {
        List<String> names = new ArrayList<String>();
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

    public Vector<byte[]> getHeaderByteArrayValues(String name) {
        Vector<byte[]> values = new Vector<byte[]>();
        for (String value : getHeaderStringValues(name)) {
            values.add(value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return values;
    }

    public int getHeaderAsInteger(String name) {
        String value = getHeaderAsString(name);
        try {
            return value == null ? -1 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public List<Cookie> getAllCookies() {
        return new ArrayList<Cookie>();
    }

    public Cookie getCookie(String name) {
        return null;
    }

    public String getScheme() {
        return scheme;
    }

    public String getVirtualHost() {
        return host;
    }

    public int getVirtualPort() {
        return port;
    }

    public String getVersion() {
        return "HTTP/1.1";
    }

    public String getMethod() {
        return method;
    }

    public String getRequestURI() {
        return requestURI;
    }

    public String getQueryString() {
        return queryString;
    }

    public StringBuilder getRequestURL() {
        StringBuilder url = new StringBuilder(scheme).append("://").append(host);
        if (port != -1) {
            url.append(':').append(port);
        }
        return url.append(requestURI);
    }
}
