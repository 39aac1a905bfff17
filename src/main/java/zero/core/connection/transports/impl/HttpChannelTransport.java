/*
 * Sends one HTTP or HTTPS request through an HttpTransportSender and exposes the reply through
 * GlobalContext. connect reads the target, operation, headers, cookies and body from the
 * /connection/request entries, then writes the body or sends an empty one. respond is called
 * afterwards and copies the headers, cookies, status and body stream from the same sender into the
 * /connection/response entries. The sender and the multipart encoder are the state shared across
 * these calls. A failure in either phase stores the exception as the response body and calls
 * discard, which releases the sender and sets it to null.
 */
package zero.core.connection.transports.impl;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.MultipartBody;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.TransportProperties;
import zero.core.connection.transports.impl.http.HttpTransportSender;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.connection.utils.MultipartMIMEEncoder;
import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;

/**
 * The HTTP transport implementation for the
 * Connection framework.<br>
 * <br>
 *
 * This transport supports a single request and response
 * per channel.
 */
public class HttpChannelTransport implements Transport {




    //=========================================================================
    // Constants
    //=========================================================================


    private static final String CLASS_NAME = HttpChannelTransport.class.getCanonicalName();
    /**
     * Unlike the logger elsewhere in this package, this one is created without a resource bundle,
     * so only literal message text is logged here.
     */
    private static Logger _logger = Logger.getLogger(CLASS_NAME);


    /** The key for the HTTP protocol in the connection variables. */
    public static final String HTTP_KEY = "http";

    /** The key for the HTTPS protocol in the connection variables. */
    public static final String HTTPS_KEY = "https";

    /** The default character set. */
    public static final String DEFAULT_CHARSET = "ISO-8859-1";

    /** The default fallback Content-Type for text/plain content. */
    public static final String DEFAULT_CONTENT_TYPE = "text/plain; charset=UTF-8";



    //=========================================================================
    // Fields
    //=========================================================================

    /**
     * The sender used for the HTTP request and response.
     */
    private HttpTransportSender httpSender;

    /**
     * Set only when the operation is POST or PUT and the body is a MultipartBody; a non-null value
     * later chooses the multipart write path.
     */
    private MultipartMIMEEncoder.RawMultipartMIMEEncoder multipartBodyEncoder;

    //=========================================================================
    // -- public methods -- from Transport
    //=========================================================================


    /* (non-Javadoc)
     * @see zero.core.connection.transports.Transport#connect()
     */
    @Override
    @TransportProperties(supportsRequestOutputStream = true)
    public void connect() {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "ENTRY: this:{0}", new Object[] { this });

        // Every failure from here to the end of the request, checked or not, is caught by the
        // single handler below.
        try {
            Object targetObj = GlobalContext.zget("/connection/request/target", null);
            String resource = targetObj == null ? null : targetObj.toString();
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} resource:{1}", new Object[] { this, resource });
            httpSender = new HttpTransportSender(resource);


            Object opString  = GlobalContext.zget("/connection/request/operation", null);
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} opString:{1}", new Object[] { this, opString });
            Connection.Operation operation = Connection.toOperation(opString);
            // When the operation string cannot be mapped, no method is set and the sender keeps
            // its own default.
            if (operation != null)
                httpSender.setRequestMethod(operation);


            /* First, build then iterate through the headers. */
            Map<String, List<Object>> headers = CollectionUtilities.getHeadersFromContext("/connection/request/headers");

            /* Only POST and PUT carry a request body. */
            boolean operationHasBody = operation == Connection.Operation.POST || operation == Connection.Operation.PUT;

            // The body is read for every operation but used only when operationHasBody is true.
            Object requestBody = GlobalContext.zget("/connection/request/body", null);
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} requestBody:{1}", new Object[] { this, requestBody });

            /*
             * If this is a multi-part body, the encoder prepares the headers for it.
             */
            if (operationHasBody && requestBody instanceof MultipartBody) {
                multipartBodyEncoder = new MultipartMIMEEncoder.RawMultipartMIMEEncoder((MultipartBody)requestBody,DEFAULT_CONTENT_TYPE, DEFAULT_CHARSET);
                // This runs before the header loop so that any header the encoder adds or changes
                // is sent and seen when the Content-Type is detected.
                multipartBodyEncoder.prepareHeaders(headers);
            }

            // Send cookies
            @SuppressWarnings("unchecked")
            List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/connection/request/cookies");
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} cookies:{1}", new Object[] { this, cookies });
            // A missing cookie list is skipped rather than passed on as empty.
            if (cookies != null)
                httpSender.addRequestCookies(cookies);

            String requestBodyContentType = null;

            /* Go through the headers -- can be multi-valued. */
            for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
                String name = header.getKey();
                for (Object value : header.getValue()) {
                    if (_logger.isLoggable(Level.FINEST))
                        LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} header:{1} value:{2}", new Object[] { this, name, value });

                    // A null header value is sent as an empty string rather than being dropped.
                    String stringValue = value == null ? "" : value.toString();
                    httpSender.addRequestHeader(name, stringValue);

                    // The match ignores case, and a later value replaces an earlier one, so the
                    // last Content-Type sent decides the body charset.
                    if ("Content-Type".equalsIgnoreCase(name))
                        requestBodyContentType = stringValue;
                }
            }


            /* If no content type for a body operation, assume it is plain UTF-8 text. */
            if (requestBodyContentType == null && operationHasBody) {
                // The default is both sent as a header and used below to choose UTF-8 for encoding
                // a plain body.
                requestBodyContentType = DEFAULT_CONTENT_TYPE;
                httpSender.addRequestHeader("Content-Type", requestBodyContentType);
            }
            if (_logger.isLoggable(Level.FINEST))
                LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} requestBodyContentType:{1}", new Object[] { this, requestBodyContentType });


            // Called once all headers and cookies are added and before the body stream is
            // requested.
            httpSender.prepareForBody();


            if (operationHasBody) {
                OutputStream bodyOutputStream = httpSender.getRequestOutputStream();
                if (_logger.isLoggable(Level.FINEST))
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} bodyOutputStream:{1}", new Object[] { this, bodyOutputStream });
                // With this marker the stream is published for the caller to write and is left
                // open here; the other two paths close it themselves.
                if (requestBody == ConnectionContextConstants.OUTPUTSTREAM)
                    GlobalContext.zput("/connection/request/outputStream", bodyOutputStream);

                else if (multipartBodyEncoder != null) {
                    try {
                        multipartBodyEncoder.setOutputStream(bodyOutputStream);
                        multipartBodyEncoder.encode();

                    } finally {
                        // Closing in finally ends the body even if encoding fails part way.
                        bodyOutputStream.close();
                    }
                } else { /* Not a body part, but just a string to write as a body. */
                    try {
                        // The charset is taken from the Content-Type, with ISO-8859-1 as the
                        // fallback; for example, "text/xml; charset=UTF-16" would write the body
                        // as UTF-16.
                        String charset = MIMEUtilities.getCharacterEncoding(requestBodyContentType, DEFAULT_CHARSET);
                        DataUtilities.writeToOutputStream(bodyOutputStream, requestBody, charset);

                    } finally {
                        bodyOutputStream.close();
                    }
                }

            } else /* Send an empty body, just to punctuate the end of the headers. */
                httpSender.sendRequestWithEmptyBody();


        } catch (Exception e) {
            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "this:{0} exception:{1}", new Object[] { this, e }, e);
            setException(e);
            // Releasing the sender here means a failed request leaves no open connection behind.
            discard();
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT: this:{0} httpSender:{1}", new Object[] { this, httpSender });
    }


    /* (non-Javadoc)
     * @see zero.core.connection.transports.Transport#respond()
     */
    @Override
    public void respond() {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "ENTRY: this:{0} httpSender:{1}", new Object[] { this, httpSender });

        try {
            /* All values of each header are stored. */
            for (String name : httpSender.getResponseHeaderNames()) {
                // Each header's values are copied into a new list, so the context holds its own
                // list.
                List<String> values = new ArrayList<>(httpSender.getResponseHeaderValues(name));
                GlobalContext.zput("/connection/response/headers/" + name, values);
            }

            GlobalContext.zput("/connection/response/cookies", httpSender.getResponseCookies());

            // Lets later readers of the body decode text when the response names no charset.
            GlobalContext.zput("/connection/response/defaultCharset", DEFAULT_CHARSET);

            // The status is stored as text, so a code of 404 is stored as "404".
            GlobalContext.zput("/connection/response/status", Integer.valueOf(httpSender.getResponseCode()).toString());

            // The live response stream is stored, not its content, so the body is read later from
            // the context.
            GlobalContext.zput("/connection/response/body", httpSender.getResponseInputStream());

        } catch (Exception e) {
            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "this:{0} exception:{1}", new Object[] { this, e }, e);
            setException(e);
            discard();
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "EXIT: this:{0}", new Object[] { this });
    }

    public void discard() {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "this:{0}", new Object[] { this });

        // The null check lets discard run more than once, for instance after the error handling in
        // connect and respond.
        if (httpSender != null) {
            httpSender.discard();
            httpSender = null;
        }
    }



    /**
     * Stores the given exception as the response body.
     */
    private final void setException(Exception e) {
        // The response body holds either a stream or this exception, so readers must check its
        // type.
        GlobalContext.zput("/connection/response/body", e);
    }
}
