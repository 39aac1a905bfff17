/*
 * Parses an inbound HTTP/1.x request head from a byte stream and answers questions about it. read
 * pulls lines through readLine, which caps each line at MAX_LINE characters and drops a CR before
 * the LF. It skips blank lines before the request line and splits that line into method, target
 * and version. It cuts an absolute-form target down to its path, splits off the query and refuses
 * any path that climbs above the root. It then collects header lines until a blank one. Cookies,
 * host, port and URL are worked out later from the stored headers.
 */
package zero.network.internal.http.channel.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.List;

import zero.core.cookie.Cookie;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;

/**
 * An inbound request line and its headers, read from the connection. Header names keep the case
 * the client sent; every lookup ignores case.
 */
public class HttpRequestMessageImpl extends HttpHeaderList implements HttpRequestMessage {

    /**
     * At most 16384 characters fit in a line, a trailing CR included; the next character makes
     * readLine throw.
     */
    private static final int MAX_LINE = 16384;
    /**
     * Checked before each add, so the 201st header line is refused.
     */
    private static final int MAX_HEADERS = 200;

    private String method;
    private String requestURI;
    /**
     * Null when the target has no '?', empty when '?' ends it.
     */
    private String queryString;
    private String version;
    private String scheme;
    /**
     * Stays null until getAllCookies first builds it; later calls reuse the same list.
     */
    private List<Cookie> cookies;
    private HttpInboundServiceContext serviceContext;

    /**
     * Reads the next request head. Returns null when the stream ends before a request starts;
     * throws ProtocolException for a malformed head.
     */
    public static HttpRequestMessageImpl read(InputStream in, String scheme) throws IOException {
        String line;
        // Blank lines before the request line are skipped. Only an end of stream here returns
        // null.
        do {
            line = readLine(in);
            if (line == null) {
                return null;
            }
        } while (line.isEmpty());

        // A single-space split: "GET  / HTTP/1.1" gives four parts and is refused. "GET / HTTP/1.1
        // " gives three parts, because split drops trailing empty strings, and is accepted.
        String[] parts = line.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.") || parts[0].isEmpty()) {
            throw new ProtocolException("Bad request line: " + line);
        }
        HttpRequestMessageImpl req = new HttpRequestMessageImpl();
        req.scheme = scheme;
        req.method = parts[0];
        req.version = parts[2];
        String target = parts[1];
        int schemeEnd = target.indexOf("://");
        if (schemeEnd > 0 && !target.startsWith("/")) {
            int slash = target.indexOf('/', schemeEnd + 3);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int q = target.indexOf('?');
        req.requestURI = q < 0 ? target : target.substring(0, q);
        req.queryString = q < 0 ? null : target.substring(q + 1);
        // A path that climbs above the root ("..", also as %2e%2e or across %2f) is refused.
        int depth = 0;
        // Decoded dots and slashes count too: "/a/%2E%2E/.." gives segments "", "a", "..", "..",
        // so depth runs 0, 1, 0, -1 and the path is refused. Depth is checked at each step, so
        // "/../a" is refused even though it ends at depth 0.
        for (String seg : req.requestURI.replaceAll("(?i)%2e", ".").replaceAll("(?i)%2f", "/").split("/")) {
            depth += seg.equals("..") ? -1 : (seg.isEmpty() || seg.equals(".") ? 0 : 1);
            if (depth < 0) {
                throw new ProtocolException("Bad request path: " + target);
            }
        }

        while (true) {
            line = readLine(in);
            if (line == null) {
                throw new ProtocolException("End of stream in request headers");
            }
            if (line.isEmpty()) {
                break;
            }
            int colon = line.indexOf(':');
            // colon <= 0 refuses lines with no colon and lines that start with one.
            if (colon <= 0 || req.headers.size() >= MAX_HEADERS) {
                throw new ProtocolException("Bad header line: " + line);
            }
            // The split is at the first colon, so "Host: h:80" keeps the value "h:80".
            req.headers.add(new String[] { line.substring(0, colon).trim(), line.substring(colon + 1).trim() });
        }
        return req;
    }

    /**
     * Each byte becomes one char, as in ISO-8859-1. Null comes back only when the stream ends with
     * nothing read; a partial last line throws.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder(64);
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                int len = sb.length();
                if (len > 0 && sb.charAt(len - 1) == '\r') {
                    sb.setLength(len - 1);
                }
                return sb.toString();
            }
            if (sb.length() >= MAX_LINE) {
                throw new ProtocolException("Line too long");
            }
            sb.append((char) c);
        }
        if (sb.length() > 0) {
            throw new ProtocolException("End of stream in a line");
        }
        return null;
    }

    public void setServiceContext(HttpInboundServiceContext isc) {
        serviceContext = isc;
    }

    public HttpInboundServiceContext getServiceContext() {
        return serviceContext;
    }

    public int getContentLength() {
        // Calls the base-class lookup rather than the strict override below.
        return super.getHeaderAsInteger("Content-Length");
    }

    /** Unlike the lenient lookup, a value that is not a number throws NumberFormatException. */
    @Override
    public int getHeaderAsInteger(String name) {
        String v = getHeaderAsString(name);
        // -1 when the header is absent; surrounding spaces are trimmed before parsing.
        return v == null ? -1 : Integer.parseInt(v.trim());
    }

    public List<Cookie> getAllCookies() {
        // "a=1; b=\"x y\"; $Version=1; c" yields a=1 and b=x y. $Version is dropped for its '$'
        // and c is dropped for lacking '='.
        if (cookies == null) {
            cookies = new ArrayList<Cookie>();
            for (String header : getHeaderStringValues("Cookie")) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq <= 0) {
                        continue;
                    }
                    String name = pair.substring(0, eq).trim();
                    String value = pair.substring(eq + 1).trim();
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    if (!name.startsWith("$")) {
                        cookies.add(new Cookie(name, value));
                    }
                }
            }
        }
        return cookies;
    }

    public Cookie getCookie(String name) {
        // The first cookie with that exact, case-sensitive name wins.
        for (Cookie c : getAllCookies()) {
            if (c.getName().equals(name)) {
                return c;
            }
        }
        return null;
    }

    public String getScheme() {
        return scheme;
    }

    /** The host named by the Host header, or null. */
    public String getVirtualHost() {
        String host = getHeaderAsString("Host");
        if (host == null || host.isEmpty()) {
            return null;
        }
        // "[::1]:8080" gives "[::1]" and "h:80" gives "h". For "[::1", with no ']', end is 0, so
        // the whole value is returned.
        int end = host.startsWith("[") ? host.indexOf(']') + 1 : host.indexOf(':');
        return end <= 0 ? host : host.substring(0, end);
    }

    /** The port named by the Host header, or -1. */
    public int getVirtualPort() {
        String host = getHeaderAsString("Host");
        if (host == null) {
            return -1;
        }
        // "[::1]:8080" parses 8080. For "[::1]", a ']' after the last colon marks it as part of
        // the address, so the result is -1.
        int colon = host.lastIndexOf(':');
        if (colon < 0 || host.indexOf(']', colon) > 0) {
            return -1;
        }
        try {
            return Integer.parseInt(host.substring(colon + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public String getVersion() {
        return version;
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
        StringBuilder sb = new StringBuilder(scheme).append("://");
        String host = getHeaderAsString("Host");
        // The local address and port stand in only when the request has no Host header. The query
        // is never appended.
        if (host == null && serviceContext != null) {
            host = serviceContext.getLocalAddr().getHostAddress() + ":" + serviceContext.getLocalPort();
        }
        return sb.append(host).append(requestURI);
    }
}
