/*
 * Holds an outbound request before it is written. Method defaults to GET, the request URI to "/",
 * and the version is fixed at HTTP/1.1. Scheme, host and port come from the constructor and have
 * no setters. The cookie methods return a new empty list and null. setTransferEncoding and
 * isChunked let the sender choose between chunked and Content-Length framing.
 */
package zero.network.internal.http.channel.outbound.impl;

import java.util.ArrayList;
import java.util.List;

import zero.core.cookie.Cookie;
import zero.network.internal.http.channel.impl.HttpHeaderList;
import zero.network.vendor.http.channel.HttpConstants;
import zero.network.vendor.http.channel.HttpRequestMessage;

/**
 * An outbound request: method, request URI, query and headers (in the order added; lookups
 * ignore case).
 */
public class HttpOutboundRequestMessageImpl extends HttpHeaderList implements HttpRequestMessage {

    private String method = "GET";
    private String scheme;
    private String host;
    /**
     * -1 keeps the port out of getRequestURL.
     */
    private int port;
    private String requestURI = "/";
    private String queryString;

    public HttpOutboundRequestMessageImpl(String scheme, String host, int port) {
        this.scheme = scheme;
        this.host = host;
        this.port = port;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRequestURI(String requestURI) {
        // Null or empty becomes "/", so the request line always has a target.
        this.requestURI = (requestURI == null || requestURI.length() == 0) ? "/" : requestURI;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    @Override
    public void setTransferEncoding(String value) {
        // Content-Length is removed too, so the headers never carry both framings.
        removeHeader("Transfer-Encoding");
        removeHeader("Content-Length");
        appendHeader("Transfer-Encoding", value);
    }

    /** @return true if the request is sent with chunked transfer encoding */
    public boolean isChunked() {
        String te = getHeaderAsString("Transfer-Encoding");
        // Lowercased substring match, so a value such as "gzip, Chunked" counts as chunked.
        return te != null && te.toLowerCase().contains(HttpConstants.TRANSFER_ENCODING_CHUNKED);
    }

    public int getContentLength() {
        return getHeaderAsInteger("Content-Length");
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
