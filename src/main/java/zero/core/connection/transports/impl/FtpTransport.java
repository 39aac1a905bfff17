package zero.core.connection.transports.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.Connection;
import zero.core.connection.ConnectionException;
import zero.core.connection.context.ConnectionContextConstants;
import zero.core.connection.transports.Transport;
import zero.core.connection.transports.TransportProperties;
import zero.core.connection.utils.DataUtilities;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.XOREncoder;

/**
 * Usage:<br>
 * The target should specify an 'ftp' URL, which may include the userid and password.<br>
 * <br>
 * -- OR --<br>
 * <br>
 * There are ftp connection properties that can be set in your connection,
 * to allow the target to be mapped based on a hostname, path, etc.
 * The settings supported for these properties are:<br>
 * <br>
 * &nbsp;&nbsp;&nbsp;&nbsp; <b>type</b> - default is 'binary' ('i')<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; <b>userid</b> - there is no default<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; <b>password</b> - default is empty string<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; <b>path</b> - there is no default<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; <b>hostname</b> - there is no default<br>
 * &nbsp;&nbsp;&nbsp;&nbsp; <b>port</b> - defaults to '21'<br>
 * <br>
 * In this case, 'hostname' and 'path' must both be specified, and the
 * 'path' property should be specified without the 'type' tag.<br>
 * The settings for the 'type' fields are:<br>
 * <br>
 * TYPE_LIST = 'type=d', 'type=list'<br>
 * TYPE_ASCII = 'type=a', 'type=text'<br>
 * TYPE_IMAGE = 'type=i', 'type=binary' (default)<br>
 * <br>
 * If the 'type' property is specified, any 'type=' tag in the URL is
 * replaced with it. Otherwise the URL's 'type=' tag is kept, or 'type=i'
 * is appended if the URL has none.<br>
 */
public class FtpTransport implements Transport {



    // =========================================================================
    // Constants
    // =========================================================================

    private static final String CLASS_NAME = FtpTransport.class.getCanonicalName();
    /**
     * The logger uses the connection package's message bundle, so SEVERE log calls below pass
     * message keys rather than literal text.
     */
    private static Logger _logger = Logger.getLogger(CLASS_NAME, Connection.class.getPackage().getName() + ".messages");
    /**
     * A null default means the charset stays null unless the request's Content-Type names one.
     */
    private static final String DEFAULT_CHARSET = null; /* no default charset; only taken from a Content-Type header */

    /** The key for the FTP protocol in the connection variables. */
    public static final String FTP_KEY = "ftp";

    // =========================================================================
    // Constants for connection properties
    // =========================================================================

    /** The connection file's property name for the user ID. */
    public static final String USERID = "userid";

    /** The connection file's property name for the password. */
    public static final String PASSWORD = "password";

    /** The connection file's property name for the transfer type. */
    public static final String TYPE = "type";

    /** The connection file's property name for the host name. */
    public static final String HOSTNAME = "hostname";

    /** The connection file's property name for the file path. */
    public static final String PATH = "path";

    /** The connection file's property name for the port. */
    public static final String PORT = "port";

    /** The default port. */
    public static final String DEFAULT_PORT = "21";

    /**
     * Short and long names (in this order) and the equivalent type for ASCII transfer.
     */
    private static final String[] TEXT_TYPES = { "a", "text" };

    /**
     * Short and long names (in this order) and the equivalent type for binary transfer (image).
     */
    private static final String[] BINARY_TYPES = { "i", "binary" };

    /**
     * Short and long names (in this order) and the equivalent type for directory transfer (list).
     */
    private static final String[] LIST_TYPES = { "d", "list" };

    /**
     * Index into an array of TYPES (i.e. TEXT_TYPES, BINARY_TYPES, LIST_TYPES)
     * that is the canonical form of the type (e.g. "i" in the case of BINARY_TYPES).
     */
    private static final int TYPE_SHORTNAME_INDEX = 0;

    /**
     * The default transfer type, for those ftp transactions where no transfer type is specified.
     * The default type for ftp is binary (image).
     */
    public static final String DEFAULT_TYPE = BINARY_TYPES[TYPE_SHORTNAME_INDEX];

    /**
     * The String used to separate the path from the type field in an ftp URL.
     */
    public static final String TYPE_SEPARATOR = ";type=";


    /**
     * The operations supported by the FTP transport,
     * namely, GET and PUT.
     */
    private static final List<Connection.Operation> SUPPORTED_OPERATIONS =
        Arrays.asList(new Connection.Operation[] { Connection.Operation.GET, Connection.Operation.PUT });



    // =========================================================================
    // Fields
    // =========================================================================

    /**
     * The URLConnection that is going to be used
     */
    private URLConnection urlConnection;


    /**
     * The Content-Type header from the request, if passed in.
     */
    private String contentType;

    /**
     * The character encoding to use for text transfer -- extracted from Content-Type.
     */
    private String charset;


    /**
     * Operation (GET, PUT, etc...)
     */
    private Connection.Operation operation;

    /**
     * The incoming resource URL (i.e. from the request target).
     */
    private String resource;



    /**
     * In case of PUT, the contents of the body to put.
     */
    private OutputStream requestOutputStream;

    /**
     * The response input streams from an 'ftp:' connection.
     */
    private InputStream responseInputStream;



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

        Object opString = GlobalContext.zget("/connection/request/operation", null);
        if (_logger.isLoggable(Level.FINEST))
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} opString:{1}", new Object[] { this, opString });

        operation = Connection.toOperation(opString);
        // An unsupported or unknown operation (toOperation may return null) is stored as an
        // exception body, and no connection is opened.
        if (!SUPPORTED_OPERATIONS.contains(operation)) { /* operation not supported */
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZC1150", new Object[] { "ftp", operation });
            setException(new ConnectionException("Unsupported operation: " + operation));

        } else {
            try {
                urlConnection = getURLConnection();

                // The connection is opened before the PUT output stream is requested, so
                // connection errors surface first.
                urlConnection.connect();

                // Only the first Content-Type value is read; its charset is used to encode a PUT
                // body and the header is echoed back in respond().
                Object contentTypeHeader = GlobalContext.zget("/connection/request/headers/Content-Type#0", null);
                if (contentTypeHeader != null) {
                    contentType = contentTypeHeader.toString().trim();
                    charset = MIMEUtilities.getCharacterEncoding(contentType, DEFAULT_CHARSET);
                }
                if (_logger.isLoggable(Level.FINEST))
                    LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} contentType:{1}", new Object[] { this, contentType });


                if (operation == Connection.Operation.PUT) {
                    requestOutputStream = urlConnection.getOutputStream();
                    Object body = GlobalContext.zget("/connection/request/body", null);
                    // For the OUTPUTSTREAM marker, the open stream is handed to the caller, who
                    // writes the body; respond() or discard() closes it later. Any other body is
                    // written and closed immediately.
                    if (body == ConnectionContextConstants.OUTPUTSTREAM)
                        GlobalContext.zput("/connection/request/outputStream", requestOutputStream);
                    else
                        try {
                            DataUtilities.writeToOutputStream(requestOutputStream, body, charset);
                        } finally {
                            requestOutputStream.close();
                            // Setting the field to null keeps respond() and discard() from closing
                            // the stream a second time.
                            requestOutputStream = null;
                        }
                }

            } catch (ConnectionException e) {
                if (_logger.isLoggable(Level.FINER))
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "this:{0} target:{1} exception:{2}",
                                  new Object[] { this, resource, e }, e);
                setException(e);

            } catch (IOException e) {
                if (_logger.isLoggable(Level.FINER))
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "this:{0} target:{1} exception:{2}",
                                  new Object[] { this, resource, e }, e);
                setException(e);

            }
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "EXIT: this:{0} resource:{1}", new Object[] { this, resource });
    }


    /* (non-Javadoc)
     * @see zero.core.connection.transports.Transport#respond()
     */
    @Override
    public void respond() {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "ENTRY: this:{0} resource:{1}", new Object[] { this, resource });

        if (requestOutputStream != null) { /* close the request */
            try {
                requestOutputStream.close();
                requestOutputStream = null;

            } catch (IOException e) {
                if (_logger.isLoggable(Level.FINER))
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond",
                                  "this:{0} requestOutputStream:{1} e:{2}",
                                  new Object[] { this, requestOutputStream, e }, e);
            }
        }

        if (contentType != null)
            GlobalContext.zput("/connection/response/headers/Content-Type", contentType);

        try {
            // GET exposes the input stream as the response body; the stream stays open until
            // discard() runs. A PUT has no response body.
            if (operation == Connection.Operation.GET) {
                // If connect() failed, urlConnection may be null here; only IOException is caught,
                // so a null connection is not handled.
                responseInputStream = urlConnection.getInputStream();
                GlobalContext.zput("/connection/response/body", responseInputStream);

            } else /* operation == PUT */
                GlobalContext.zput("/connection/response/body", null);

        } catch (IOException e) {
            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "this:{0} resource:{1} exception:{2}",
                              new Object[] { this, resource, e }, e);
            setException(e);
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "respond", "EXIT: this:{0}", new Object[] { this });
    }


    /* (non-Javadoc)
     * @see zero.core.connection.transports.Transport#discard()
     */
    @Override
    public void discard() {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "EXIT this:{0}", new Object[] { this });

        if (responseInputStream != null) {
            try {
                // The field is not cleared after closing, so calling discard() again closes the
                // same stream again.
                responseInputStream.close();

            } catch (IOException e) {
                if (_logger.isLoggable(Level.FINER))
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard",
                                  "this:{0} responseInputStream:{1} e:{2}",
                                  new Object[] { this, responseInputStream, e }, e);
            }
        }
        if (requestOutputStream != null) {
            try {
                requestOutputStream.close();

            } catch (IOException e) {
                if (_logger.isLoggable(Level.FINER))
                    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard",
                                  "this:{0} requestOutputStream:{1} e:{2}",
                                  new Object[] { this, requestOutputStream, e }, e);
            }
        }

        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "discard", "EXIT this:{0}", new Object[] { this });
    }







    /**
     * Returns a new, not yet connected URL Connection for the FTP URL.
     *
     * @return a new, not yet connected URL Connection for the FTP URL.
     * @throws ConnectionException if there is a problem with the URL.
     * @throws IOException for any JDK I/O exceptions.
     */
    protected URLConnection getURLConnection() throws ConnectionException, IOException {
        return getURL().openConnection();
    }






    /**
     * Returns a constructed URL to be used to create an URLConnection from.
     *
     * @return a constructed URL to be used to create an URLConnection from.
     * @throws ConnectionException if there is a problem with the URL.
     * @throws IOException for any JDK I/O exceptions.
     */
    protected URL getURL() throws ConnectionException, IOException {
        if (_logger.isLoggable(Level.FINER))
            LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getURL", "ENTRY this:{0}", new Object[] { this });

        Object targetObj = GlobalContext.zget("/connection/request/target", null);
        resource = targetObj == null ? null : targetObj.toString();

        /* overwrite with connection properties (if specified) */
        String hostname = readStringParameter(HOSTNAME, null);
        // The port is parsed even when the request target is used, so a port property that is not
        // a number fails the request there too.
        int port = readIntegerParameter(PORT, DEFAULT_PORT);
        String path = readStringParameter(PATH, null);
        if (_logger.isLoggable(Level.FINEST))
            LogHelper.log(_logger, Level.FINEST, CLASS_NAME, "connect", "this:{0} resource:{1} hostname:{2} port:{3} path:{4}",
                          new Object[] { this, resource, hostname, Integer.valueOf(port), path });

        URL target;
        // The request target is used only when neither hostname nor path is configured; if just
        // one of them is set, it is a configuration error and is rejected.
        if (hostname == null && path == null)
            target = new URL(resource);

        else {
            /* sanity check */
            if (hostname == null) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZC1157", new Object[] { HOSTNAME, PATH, FTP_KEY });
                throw new ConnectionException("Invalid configuration: 'path' specified without 'hostname'");
            }
            if (path == null) {
                LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZC1157", new Object[] { PATH, HOSTNAME, FTP_KEY });
                throw new ConnectionException("Invalid configuration: 'hostname' specified without 'path'");
            }
            // The path must start with a slash, or URL(protocol, host, port, file) would join it
            // to the port without a separator.
            if (!path.startsWith("/"))
                path = '/' + path;
            target = new URL(FTP_KEY, hostname, port, path);
        }

        // A target from the request may use any protocol, so anything other than ftp is rejected
        // here, after hostname, port and path have been read.
        if (FTP_KEY.equals(target.getProtocol())) {
            String userInfo;

            String userid = readStringParameter(USERID, null);
            if (userid != null) {
                String password = readStringParameter(PASSWORD, "");
                // The password property is stored XOR-encoded and is decoded before it goes into
                // the URL. A missing password becomes the empty string, giving "userid:" as the
                // user info.
                userInfo = userid + ':' + XOREncoder.decode(password);

            } else
                userInfo = target.getUserInfo();

            /*
             * If no 'type' property is given, the URL's own type is kept,
             * or the default type is appended to the path.
             */
            String typeParm = readStringParameter(TYPE, null);
            // The split pattern is a regular expression, but ";type=" has no special characters. A
            // path like "/dir/f.txt;type=a" gives two segments; a path without the tag gives one,
            // and then the default type is appended.
            String[] segments = target.getFile().split(TYPE_SEPARATOR);

            int PATH_SEGMENT = 0;
            int TRANSFER_TYPE_SEGMENT = 1;

            String file;
            // When no type property is set, any type tag already in the URL is kept as is, without
            // checking it against the known types.
            if (typeParm == null) /* no type in connection file */
                file = segments[PATH_SEGMENT] + TYPE_SEPARATOR +
                       (segments.length == 2 ? segments[TRANSFER_TYPE_SEGMENT] : DEFAULT_TYPE);

            else { /* type specified in connection file, overrides if present in URL */
                String type;
                if (contains(BINARY_TYPES, typeParm))
                    type = BINARY_TYPES[TYPE_SHORTNAME_INDEX];
                else if (contains(TEXT_TYPES, typeParm))
                    type = TEXT_TYPES[TYPE_SHORTNAME_INDEX];
                else if (contains(LIST_TYPES, typeParm))
                    type = LIST_TYPES[TYPE_SHORTNAME_INDEX];
                else {
                    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZC1154", new Object[] { TYPE, FTP_KEY, typeParm });
                    throw new ConnectionException("Invalid transfer type: " + typeParm);
                }

                // Only the canonical short name goes into the URL, so "binary" and "i" both
                // produce ";type=i".
                file = segments[PATH_SEGMENT] + TYPE_SEPARATOR + type;
            }

            /*
             * Reconstructs the URL with the user info, file path and transfer type.
             */
            String targetHostAndPort = target.getPort() == -1 ? target.getHost() : target.getHost() + ':' + target.getPort();
            // The URL is rebuilt as a string because the user info has to go before the host; the
            // port is added only when the URL named one explicitly.
            URL result = new URL("ftp://" + (userInfo == null ? "" : userInfo + '@') + targetHostAndPort + file);

            /* the result is logged without its user info, which holds the password */
            if (_logger.isLoggable(Level.FINER))
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "getURL", "EXIT this:{0} resource:{1} result:{2}",
                              new Object[] { this, resource, "ftp://" + targetHostAndPort + file });
            return result;

        } else {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "connect", "CWPZC1153", new Object[] { FTP_KEY, target });
            throw new ConnectionException("Protocol not '" + FTP_KEY + "': " + target);
        }
    }

    /**
     * Returns the associated string parameter value from the connection.
     *
     * @param parmName the name of the parameter.
     * @param defaultValue the default value in the event the parameter was not specified.
     * @return the associated string parameter value from the connection, or the default value if not specified.
     */
    private String readStringParameter(String parmName, String defaultValue) {
        Object value = GlobalContext.zget("/connection/request/protocol/" + parmName, defaultValue);
        return value == null ? null : value.toString();
    }

    /**
     * Returns the associated integer parameter value from the connection.
     *
     * @param parmName the name of the parameter.
     * @param defaultValue the default value in the event the parameter was not specified.
     * @return the associated integer parameter value from the connection, or the default value if not specified.
     * @throws ConnectionException if the value is not a valid integer.
     */
    private int readIntegerParameter(String parmName, String defaultValue) throws ConnectionException {
        Object value = GlobalContext.zget("/connection/request/protocol/" + parmName, defaultValue);
        try {
            // A missing value falls back to the default string, so a null only reaches here when
            // the caller passes a null default.
            return Integer.parseInt(value.toString());

        } catch (NumberFormatException e) {
            LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "readIntegerParameter", "CWPZC1154", new Object[] { parmName, FTP_KEY, value }, e);
            throw new ConnectionException("Invalid " + parmName + " property:" + value, e);
        }
    }








    /**
     * Stores the given exception as the response body.
     */
    private final void setException(Exception e) {
        GlobalContext.zput("/connection/response/body", e);
    }



    /**
     * Checks to see if the given array contains the given object.
     *
     * @param objects the array of Objects to search.
     * @param value the Object to search for.
     * @return 'true' if the Object is present in the Array, 'false' otherwise.
     */
    private static boolean contains(Object[] objects, String value) {
        for (Object obj : objects)
            if (obj.equals(value))
              return true;

        return false;
    }
}
