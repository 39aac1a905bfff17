/*
 * The constructor reads protocol parameters from the context, builds the address, creates and
 * connects the outbound connection, and sets the request URI and query from the target URL. The
 * request is then filled in through setRequestMethod, addRequestCookies and addRequestHeader. It
 * is ended by sendRequestWithEmptyBody or through the stream from getRequestOutputStream. The
 * response getters read what the outbound service context received, and discard closes the
 * connection.
 */
package zero.core.connection.transports.impl.http;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;
import zero.network.internal.http.channel.outbound.impl.HttpOutboundRequestMessageImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.channel.framework.OutboundVirtualConnection;
import zero.network.vendor.channel.framework.exception.ChannelFrameworkException;
import zero.network.vendor.genericbnf.exception.MessageSentException;
import zero.network.vendor.http.channel.outbound.HttpOutboundServiceContext;

/**
 * Sends one HTTP request through an outbound connection of HttpTransportChannelChain and gives
 * access to its response. Protocol parameters read from /connection/request/protocol:
 * httpsConfig, connectTimeout and readTimeout (seconds), proxyHost and proxyPort.
 */
public class HttpTransportSender {

    private static final String CLASS_NAME = HttpTransportSender.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    /**
     * The timeout defaults are in seconds and are multiplied by 1000 where they are used, so 30
     * becomes 30000 ms.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 30;
    private static final int DEFAULT_READ_TIMEOUT = 60;

    private final HttpTransportAddress address;
    private OutboundVirtualConnection connection;
    private final HttpOutboundServiceContext outboundContext;
    private final HttpOutboundRequestMessageImpl request;

    public HttpTransportSender(String resource) throws IOException, ChannelFrameworkException, ConnectionException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "HttpTransportSender", "ENTRY resource:{0}", resource);
        }
        if (resource == null) {
            throw new ConnectionException("No target for the HTTP request");
        }
        // Blank parameters count as absent, so a value of " " behaves like no setting.
        String httpsConfig = getParameter("httpsConfig");
        int connectTimeout = getIntParameter("connectTimeout", DEFAULT_CONNECT_TIMEOUT);
        int readTimeout = getIntParameter("readTimeout", DEFAULT_READ_TIMEOUT);
        String proxyHost = getParameter("proxyHost");
        int proxyPort = getIntParameter("proxyPort", 80);
        // The connect timeout is passed to the address in milliseconds, e.g. a value of "10"
        // becomes 10000.
        address = new HttpTransportAddress(resource, connectTimeout * 1000, proxyHost, proxyPort);
        connection = HttpTransportChannelChain.createOutboundConnection(address, httpsConfig);
        try {
            connection.connect(address);
        } catch (IOException e) {
            // Nulling the connection makes a later discard skip close for a connection that never
            // opened.
            connection = null;
            throw new ConnectionException("Unable to connect to " + resource + ": " + e, e);
        }
        outboundContext = (HttpOutboundServiceContext) connection.getChannelAccessor();
        // The read timeout is also converted to milliseconds; the default 60 becomes 60000.
        outboundContext.setReadTimeout(readTimeout * 1000);
        request = (HttpOutboundRequestMessageImpl) outboundContext.getRequest();
        // The URL is parsed only after connecting; a malformed target throws
        // MalformedURLException, an IOException, from the constructor. Only the path and query are
        // used, and getQuery is null when there is none.
        URL url = new URL(resource);
        request.setRequestURI(url.getPath());
        request.setQueryString(url.getQuery());
    }

    private static String getParameter(String name) {
        Object value = GlobalContext.zget("/connection/request/protocol/" + name, null);
        // Values are trimmed both for the blank check and for the result.
        return (value == null || value.toString().trim().length() == 0) ? null : value.toString().trim();
    }

    private static int getIntParameter(String name, int dflt) throws ConnectionException {
        String value = getParameter(name);
        try {
            // A non-numeric value such as "abc" becomes a ConnectionException naming the
            // parameter.
            return value == null ? dflt : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ConnectionException("Invalid " + name + " property:" + value, e);
        }
    }

    public void setRequestMethod(Connection.Operation operation) {
        // The enum constant's name is the HTTP method, e.g. GET.
        request.setMethod(operation.name());
    }

    /** Sends the cookies valid for the target in one Cookie header. */
    public void addRequestCookies(List<Cookie> cookies) {
        StringBuilder value = new StringBuilder();
        for (Cookie cookie : cookies) {
            // Cookies the address rejects are left out; the others are joined as "a=1; b=2", with
            // a null value sent as empty.
            if (address.validateRequestCookie(cookie)) {
                if (value.length() > 0) {
                    value.append("; ");
                }
                value.append(cookie.getName()).append('=').append(cookie.getValue() == null ? "" : cookie.getValue());
            }
        }
        // No Cookie header is added when no cookie passed validation.
        if (value.length() > 0) {
            request.appendHeader("Cookie", value.toString());
        }
    }

    public void addRequestHeader(String name, String value) {
        request.appendHeader(name, value);
    }

    /** Headers and cookies are complete; the body (if any) follows. */
    public void prepareForBody() {
    }

    public HttpTransportRequestOutputStream getRequestOutputStream() {
        return new HttpTransportRequestOutputStream(this, outboundContext, request);
    }

    public void sendRequestWithEmptyBody() throws IOException, MessageSentException {
        // Passing null buffers ends the request with no body.
        outboundContext.finishRequestMessage(null);
    }

    /**
     * Ends the request with the last body bytes; the buffer is released.
     */
    public void sendRequestMessageAsynchronously(ZeroByteBuffer lastBuffer) throws IOException {
        try {
            outboundContext.finishRequestMessage(new ZeroByteBuffer[] { lastBuffer });
        } catch (MessageSentException e) {
            throw new IOException(e.toString(), e);
        } finally {
            // The buffer is released even when sending fails, so callers must not reuse it after
            // this call.
            lastBuffer.release();
        }
    }

    public Iterable<String> getResponseHeaderNames() throws IOException {
        return outboundContext.getResponse().getAllHeaders();
    }

    public Collection<? extends String> getResponseHeaderValues(String name) throws IOException {
        return outboundContext.getResponseHeaderValues(name);
    }

    /** @return the Set-Cookie cookies the target may set */
    public List<Cookie> getResponseCookies() throws IOException {
        List<Cookie> result = new ArrayList<Cookie>();
        // Each Set-Cookie value is parsed on its own; the "Set-Cookie: " prefix makes
        // HttpCookie.parse read it in Set-Cookie form, and one header can yield several cookies.
        for (String header : outboundContext.getResponseHeaderValues("Set-Cookie")) {
            List<HttpCookie> parsed;
            try {
                parsed = HttpCookie.parse("Set-Cookie: " + header);
            } catch (IllegalArgumentException e) {
                // A header that cannot be parsed is skipped instead of failing the whole response.
                continue;
            }
            for (HttpCookie httpCookie : parsed) {
                Cookie cookie = new Cookie(httpCookie.getName(), httpCookie.getValue());
                cookie.setDomain(httpCookie.getDomain());
                cookie.setPath(httpCookie.getPath());
                cookie.setSecure(httpCookie.getSecure());
                // HttpCookie reports -1 when no max age was given, and this is carried over as -1.
                cookie.setMaxAge((int) httpCookie.getMaxAge());
                // The address may return a changed cookie, or null to drop one the target may not
                // set.
                Cookie valid = address.validateResponseCookie(cookie);
                if (valid != null) {
                    result.add(valid);
                }
            }
        }
        return result;
    }

    public int getResponseCode() throws IOException {
        return outboundContext.getResponse().getStatusCodeAsInt();
    }

    public HttpTransportResponseInputStream getResponseInputStream() {
        return new HttpTransportResponseInputStream(this, outboundContext);
    }

    /** Closes the connection; calling it again does nothing. */
    public void discard() {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0} connection:{1}", new Object[] { this, connection });
        }
        // Nulling after close makes repeated discard calls do nothing.
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }
}
