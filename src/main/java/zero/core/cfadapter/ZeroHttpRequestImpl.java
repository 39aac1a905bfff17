/*
 * Wraps one inbound HTTP request from the channel service context and exposes its headers,
 * connection addresses, cookies, body stream and parsed parameters. init must run first: it
 * captures the context and request message and binds the body stream. Parameters are parsed lazily
 * on the first call to getParameterMap, getParameter or getFileMap. They come from the query
 * string and, for POST or PUT, from a URL-encoded or multipart body. The result is cached in
 * params and files, so parsing runs at most once per instance.
 */
package zero.core.cfadapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.logging.LogHelper;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;
import zero.network.vendor.http.channel.HttpConstants;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.exception.IllegalHttpBodyException;
import zero.network.vendor.http.channel.inbound.HttpInboundServiceContext;
import zero.util.http.HttpHeaderUtil;

public class ZeroHttpRequestImpl {
    
    private static final String CLASS_NAME = ZeroHttpRequestImpl.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.cfadapter.messages");
    
    /** Size of READ buffer in bytes */
    private static final int PAYLOAD_BUFFER_SIZE = 4096;
    
    private HttpRequestMessage request = null;
    private HttpInboundServiceContext isc = null;
    /**
     * Body stream bound to the service context in init; it is handed out by getInputStream and
     * also read by getParameterMap for URL-encoded bodies.
     */
    private ZeroInputStream bbis = new ZeroInputStream();

    /**
     * Null until getParameterMap first runs, and that null is the only marker that parsing has not
     * happened yet. Each name maps to its values in arrival order, query string first, then body.
     */
    private HashMap<String, String[]> params = null;
    /**
     * An empty immutable map unless the body is multipart/form-data, in which case
     * MultipartFormData.process fills a mutable replacement.
     */
    private Map<String, Map<String, String>[]> files;
    
    public ZeroHttpRequestImpl() {
        
    }
    
    /**
     * Must be called before any other method, since every accessor dereferences request or isc.
     */
    public void init(HttpInboundServiceContext _isc) {
        isc = _isc;
        request = isc.getRequest();

        bbis.init(isc);
    }
    
    public HttpRequestMessage getRequest() {
        return request;
    }
    
    public int getContentLength() {
        return request.getContentLength();
    }

    public String getContentType() {
        return request.getHeaderAsString(HttpConstants.HDR_CONTENT_TYPE);
    }
    
    public ZeroInputStream getInputStream() {
        return bbis;
    }
    
    public String getParameter(String name) {
        // Check to see if the parameter map has been build, as this is needed.
        getParameterMap();
        // For a query a=1&a=2 the stored array is {"1","2"} and this returns "1"; a name never
        // seen gives null.
        String[] val = params.get(name);
        if (val != null){
            return val[0];
        } else {
            return null;
        }
        
    }

    /**
     * The parameter name and value will be URL decoded.
     */
    private void addEncodedParam(String label, String value) {
        // Each decode is tried separately, so a bad label still lets the value decode. Only the
        // last error is kept, and the pair is stored anyway, with any part that failed left in its
        // raw form.
        Exception error = null;
        try {
            label = URLDecoder.decode(label, "UTF-8");
        } catch (Exception e) {
            error = e;
        }
        try {
            value = URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            error = e;
        }
        if (error != null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "addEncodedParam",
                    "REQUEST_HEADER_DECODE_ERROR", label+"="+value, error);
        }
        addParam(label, value);
    }

    /**
     * Grows the value array by one per call, copying the old values, so duplicates are kept in
     * order: a=1 then a=2 turns {"1"} into {"1","2"}. params must already be non-null.
     */
    void addParam(String label, String value) {
        String[] storedValues = params.get(label);
        String[] newValues;
        if (storedValues != null) {
            newValues = new String[storedValues.length + 1];
            System.arraycopy(storedValues, 0, newValues, 0, storedValues.length);
        } else {
            newValues = new String[1];
        }
        newValues[newValues.length - 1] = value;
        params.put(label, newValues);
    }

    /**
     * Get the request's file data.
     *
     */
    public Map<String, Map<String, String>[]> getFileMap() {
        // A null params shows that parsing has not run; once it has, files is either the empty map
        // or the multipart result, never null.
        if (params == null) {
            getParameterMap(); // populates <file> and <params>
        }
        return files;
    }


    /**
     * @return the parameter map.
     */
    public Map<String, String[]> getParameterMap() {
        if (params == null){
            // Created before any parsing, so later calls return this same map even if reading the
            // body fails partway.
            params = new HashMap<String, String[]>(3);
            files = Collections.emptyMap();

            String queryString = getQueryString();
            if (queryString != null) {
                StringTokenizer st = new StringTokenizer(queryString, "&");
                while (st.hasMoreTokens()) {
                    String element = st.nextToken();
                    int index = element.indexOf('=');
                    if (index > -1) {
                        String label = element.substring(0, index);
                        String value = element.substring(index + 1);
                        addEncodedParam(label, value);
                    } else {
                        // A token with no '=' is stored with its own text as both name and value,
                        // so "flag" becomes flag=flag.
                        addEncodedParam(element, element);
                    }
                }
            }
            
            // Check if this is a post request
            String contentType = getContentType();

            // Only POST and PUT bodies that carry a Content-Type are parsed; other methods
            // contribute only query parameters.
            if ((getMethod().equals("POST") ||
                getMethod().equals("PUT")) &&
                        contentType != null) {

                if (contentType.startsWith("application/x-www-form-urlencoded")) {

                    char bufferedBody[] = new char[PAYLOAD_BUFFER_SIZE];
                    // The charset parameter of Content-Type picks the decoder, for example
                    // charset=ISO-8859-1; without one, UTF-8 is used.
                    String charSet = HttpHeaderUtil.getCharacterEncoding(contentType);

                    if (charSet == null) {
                        charSet = "UTF-8";
                    }

                    /* For parameters to be supplied correctly all values in read for the parameter items must be known.
                     * As such, parameter items crossing a buffer boundary must be processed as a single unit.
                     */
                    StringBuilder validParams = new StringBuilder();
                    StringBuilder incompleteParams = new StringBuilder();
                    // Counts reads that returned zero characters; the total is only reported at
                    // FINER.
                    int spin = 0;
                    int readlen = 0;
                    try {

                        BufferedReader in = new BufferedReader(new InputStreamReader(this.getInputStream(), charSet));
                        while (-1 != (readlen = in.read(bufferedBody))) {
                            // Nothing was read, spin!
                            if (0 == readlen) {
                                spin++;
                                continue;
                            }

                            int delimiter;
                            String paramString = new String(bufferedBody, 0, readlen);

                            // Find if last parameter in buffer is complete.
                            delimiter = paramString.lastIndexOf('&');
                            // Worked example with reads "a=1&b=2&c=" then "3": the first read's
                            // last '&' is at index 7, so "a=1&b=2" is parsed and "c=" is carried.
                            // The second read has no '&' and is appended, giving "c=3", which is
                            // parsed after the loop.
                            if (-1 == delimiter)
                                // No delimiter found in this buffer. Add the whole buffer to the incompleteParams!
                                incompleteParams.append(paramString);
                            else {
                                // The buffer has a delimiter, so put everything before the delimiter in the validParams!
                                validParams = incompleteParams.append(paramString.substring(0, delimiter));
                                // Whatever follows the last '&' is carried into the next round.
                                // validParams is the same builder as the old incompleteParams, so
                                // a fresh builder is created here; clearing the old one would
                                // empty validParams before it is processed.
                                if (delimiter != readlen)
                                    incompleteParams = new StringBuilder(paramString.substring(delimiter+1, readlen));
                                else
                                    incompleteParams = new StringBuilder();

                                // Process the valid params in this buffer.
                                processParameterString(validParams.toString());
                            }
                        }
                        // Now that the read is at an end, process the remaining Parameter.
                        processParameterString(incompleteParams.toString());

                        if (logger.isLoggable(Level.FINER)){
                            logger.logp(Level.FINER, CLASS_NAME, "getParameterMap",
                                        "InputStream spin count: "+spin);
                        }
                        
                    } catch(IOException ioe) {
                        // A read failure is logged, and the parameters parsed so far are kept; any
                        // carried text is not parsed.
                        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "getParameterMap",
                                "CONNECTION_ERROR", ioe.getMessage(), ioe);
                    }

                } else if (contentType.startsWith("multipart/form-data")) {
                    // Replaced with a mutable map only for multipart bodies, where file parts are
                    // collected.
                    files = new HashMap<String, Map<String, String>[]>(3);
                    try {
                        MultipartFormData.process(this, params, files);
                    } catch (IOException e) {
                        // Signal an error looking at the request.
                        if (GlobalContext.zget("/request/status") == null) {
                            GlobalContext.zput("/request/status", 500);
                        }
                    }
                    
                }
            }
        }
        return params;
    }

    
    public String getScheme() {
        return request.getScheme();
    }

    /**
     * Prefers the virtual host from the request; otherwise falls back to the local interface
     * address in numeric form.
     */
    public String getServerName() {
        String serverName = null;
        serverName = request.getVirtualHost();
        if (serverName==null) {
            serverName = isc.getLocalAddr().getHostAddress();
        }
        return serverName;
    }

    public int getServerPort() {
        int serverPort = -1;
        serverPort = request.getVirtualPort();
        // -1 means the request carried no virtual port, so the local listening port is used.
        if (serverPort == -1){
            serverPort = isc.getLocalPort();
        }
        return serverPort;
    }

    public Cookie[] getCookies() {
        List<Cookie>cookies = request.getAllCookies();
        // Copies the cookie list into an array of the same size; an empty list gives an empty
        // array.
        Cookie[] ca = new Cookie[cookies.size()];
        cookies.toArray(ca);
        return ca;
    }
    
    public String getHeader(String name) {
        return request.getHeaderAsString(name);
    }

    public List<String> getHeaderNames() {
        return request.getAllHeaders();
    }
    
    public ZeroByteBuffer getRawRequestBuffer() {
        ZeroByteBuffer zbb = null;
        try {
            // Both exceptions are printed and swallowed, so callers receive null on failure and
            // must check for it.
            zbb = isc.getRawRequestBodyBuffer();
        } catch (IllegalHttpBodyException e) {
            e.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return zbb;
    }

    public int getRemotePort(){
        return isc.getRemotePort();
    }

    public InetAddress getRemoteInetAddress() {
    	return isc.getRemoteAddr();
    }

    public String getRemoteHostName() {
    	// InetAddress.getHostName may perform a reverse name lookup, whereas getRemoteAddress
    	// returns the numeric form.
    	return getRemoteInetAddress().getHostName();
    }
    
    public String getRemoteAddress() {
    	return getRemoteInetAddress().getHostAddress();
    }

    public String getVersion() {
        return request.getVersion();
    }
    
    public List<String> getHeaderValues(String name) {
    	return request.getHeaderStringValues(name);
    }

    public int getIntHeader(String name) {
        return request.getHeaderAsInteger(name);
    }


    public String getMethod() {
    	return request.getMethod();
    }

    /**
     * Returns the full request URI, the same value as getRequestURI.
     */
    public String getPathInfo() {
        return request.getRequestURI();
    }

    public String getQueryString() {
        return request.getQueryString();
    }


    public String getRequestURI() {
        return request.getRequestURI();
    }
    
    //
    // Private methods
    //

    /**
     * This function parses the passed-in String of "&"-separated parameter items
     * and stores the contents as parameters.
     * @param paramString the parameter string; nothing is done when it is null or empty.
     */
    private void processParameterString(String paramString) {
        // Nothing to do if the string is null or empty!
        if (null == paramString ||
                0 == paramString.length()) {
            return;
        }

        StringTokenizer st = new StringTokenizer(paramString, "&");
        while (st.hasMoreTokens()) {
            String element = st.nextToken();
            // Only the first two pieces of the split are used. "a=b=c" stores a=b, "a=" stores a
            // with an empty value (trailing empty pieces are dropped), and a token of only "="
            // yields no items and is skipped.
            String[] items = element.split("=");
            if (items.length > 1) {
                this.addEncodedParam(items[0], items[1]);
            }else if (items.length == 1) {
                this.addEncodedParam(items[0], "");
            }
        }
    }


}
