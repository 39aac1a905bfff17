/*
 * Connects an HTTP server to the global context, so that each request is served through context
 * keys rather than through the request and response objects. onStartDaemon reads port, HTTPS,
 * context-root, recycle and logging settings and then starts a single static ZeroServer. The
 * server calls service for each request. service opens the request zone, fills it with the URI,
 * path, headers, cookies, parameters, method and lazily built output streams, hands off to
 * DefaultRequestHandler, and updates the static counters that a once-a-second timer task checks to
 * request a recycle. setHeaders copies the outbound headers and cookies from the zone onto the
 * response. stop cancels the monitor and stops the server.
 */
package zero.core.cfadapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.DaemonManager;
import zero.core.ShutdownCounter;
import zero.core.context.GlobalContext;
import zero.core.context.GlobalContextURIs;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.RequestZoneHandler;
import zero.core.context.zones.support.DefaultZoneHandlerImpl;
import zero.core.cookie.Cookie;
import zero.core.cookie.CookieUtils;
import zero.core.events.EventEngine;
import zero.core.handlers.DefaultRequestHandler;
import zero.core.handlers.IResponseCommitter;
import zero.core.logging.LogHelper;
import zero.network.internal.timeutils.QuickApproxTime;
import zero.network.vendor.http.channel.HttpConstants;
import zero.util.FirstElementArrayList;
import zero.util.http.HttpHeaderUtil;

/**
 * This class manages web container requests and responses: it starts the
 * server on the configured ports and maps each request into the global context.
 */
public class ChannelFrameworkAdapter implements ZeroHttpRequestHandler {
    /**
     * Command that provides the list of locales based
     * on the value of the Accept-Language header.
     */
    private static class LocaleCommand extends BaseCommandImpl {
        /**
         * Result is cached on first get, so Accept-Language is parsed at most once per instance;
         * setupContext creates a new instance for each request, so the cache never carries over
         * between requests.
         */
        List<Map<String, String>> value = null;

        /**
         * Reads the inbound Accept-Language value from the global context and builds the locale
         * list with HttpHeaderUtil.getLocales; later calls return the same list.
         */
        @SuppressWarnings("unchecked")
        @Override
        public <T> T get(ParsedURI parsedUri) {
            if (value == null) {
                value = HttpHeaderUtil.getLocales((String) GlobalContext.zget(GC_ACCEPT_LANGUAGE));
            }
            return (T) value;
        }
    }

    /**
     * Absolute context key for the outbound Content-Type; the "#0" suffix is appended where only
     * its first value is wanted.
     */
    private static final String GC_CONTENT_TYPE = "/request/headers/out/Content-Type";

    private static final String GC_ACCEPT_LANGUAGE = "/request/headers/in/Accept-Language";

    /**
     * The constants below are keys in the request zone map, derived from the absolute
     * "/request/..." URIs by GlobalContextURIs.getRelativeUri; setupContext and setHeaders write
     * and read the zone map with them directly.
     */
    private static final String URI = GlobalContextURIs.getRelativeUri("/request", "/request/uri");

    private static final String QUERY_STRING = GlobalContextURIs.getRelativeUri("/request",
                                                                                "/request/queryString");

    private static final String STATUS = GlobalContextURIs.getRelativeUri("/request", "/request/status");

    private static final String PATH = GlobalContextURIs.getRelativeUri("/request", "/request/path");

    private static final String SERVER_NAME = GlobalContextURIs.getRelativeUri("/request",
                                                                               "/request/serverName");

    private static final String SERVER_PORT = GlobalContextURIs.getRelativeUri("/request",
                                                                               "/request/serverPort");

    private static final String HEADERS_SENT = GlobalContextURIs.getRelativeUri("/request",
                                                                                "/request/headers/sent");

    private static final String CACHE_CONTROL = GlobalContextURIs.getRelativeUri(
                                                                                 "/request",
                                                                                 "/request/headers/out/Cache-Control");

    private static final String EXPIRES = GlobalContextURIs.getRelativeUri(
                                                                           "/request",
                                                                           "/request/headers/out/Expires");

    private static final String HEADERS_IN = GlobalContextURIs.getRelativeUri("/request",
                                                                              "/request/headers/in");

    private static final String HEADERS_OUT = GlobalContextURIs.getRelativeUri("/request",
                                                                               "/request/headers/out");

    private static final String COOKIES_IN = GlobalContextURIs.getRelativeUri("/request",
                                                                              "/request/cookies/in");

    private static final String COOKIES_OUT = GlobalContextURIs.getRelativeUri("/request",
                                                                               "/request/cookies/out");

    private static final String PARAMS = GlobalContextURIs.getRelativeUri("/request",
                                                                          "/request/params");

    private static final String FILES = GlobalContextURIs.getRelativeUri("/request",
                                                                         "/request/files");

    private static final String SCHEME = GlobalContextURIs.getRelativeUri("/request",
                                                                          "/request/scheme");

    private static final String PROTOCOL = GlobalContextURIs.getRelativeUri("/request",
                                                                            "/request/protocol");

    private static final String REMOTE_HOST = GlobalContextURIs.getRelativeUri("/request",
                                                                               "/request/remoteHost");

    private static final String REMOTE_ADDRESS = GlobalContextURIs.getRelativeUri("/request",
                                                                                  "/request/remoteAddress");

    private static final String REMOTE_PORT = GlobalContextURIs.getRelativeUri("/request",
                                                                               "/request/remotePort");

    private static final String LOCALES = GlobalContextURIs.getRelativeUri("/request", "/request/locales");

    private static final String INPUT = GlobalContextURIs.getRelativeUri("/request", "/request/input");

    private static final String COMMITTED = GlobalContextURIs.getRelativeUri("/request",
                                                                             "/request/committed");

    /**
     * Timeout passed to the server by the no-argument stop().
     */
    public static final int CF_DEFAULT_SHUTDOWN_MAXIMUM_ALLOWED_STOP_TIME = 60000;

    private static final String CLASS_NAME = ChannelFrameworkAdapter.class.getCanonicalName();

    /** Logger */
    private static final Logger logger = Logger.getLogger(CLASS_NAME,
                                                          "zero.core.cfadapter.messages");

    private static final long serialVersionUID = -2698446558046252360L;

    /** Instance of our server that we start. */
    private static ZeroServer server;

    /** Port Number */
    private int port;

    /** SSL Port Number */
    private int sslport;

    /** Application Context Root */
    private String contextRoot;

    /**
     * The recycle settings and counters are static, so they are shared by every adapter instance
     * and by the static monitor task; -1 means the limit is off.
     */
    private static long maxRequests = -1L;

    /**
     * Incremented in service only when maxRequests > 0.
     */
    private static AtomicLong numService = new AtomicLong(0);

    private static long idleTimeout = -1L;

    /**
     * Approximate time at which the last request finished; the monitor compares it against
     * idleTimeout.
     */
    private static AtomicLong lastRequestServiceTime = new AtomicLong(0);

    /**
     * The timer and task are created together by setupRecycleRequiredMonitor and cleared together
     * by stop.
     */
    private static Timer timer = null;

    private static RecycleRequiredMonitorTask monitorTask = null;

    private boolean compressResponse = false;
    private static String defaultContentType;
    private static boolean requestLogging;

    /**
     * Called when the daemon starts.
     */
    public void onStartDaemon() {
        // server is static, so a second call, even on another instance, does nothing once a server
        // exists.
        if (server != null) { // the server was already started
            return;
        }

        // Without an HTTP port the exit code is set to -1 and the method returns before start(),
        // so no server is created.
        Long value = (Long) GlobalContext.zget("/config/http/port");
        if (value == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onStartDaemon",
                          "MISSING_HTTP_PORT");
            GlobalContext.zput("/config/exitCode", -1);
            return;
        }

        // A port of zero or less only logs a warning; startup continues and the value is still
        // passed to ZeroServer.
        port = value.intValue();
        if (port <= 0) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "onStartDaemon",
                          "HTTP_PORT_DISABLED");
        }

        // Validate and assign SSL port (only if exist)
        sslport = -1;
        // sslport stays -1 unless an HTTPS port greater than zero is configured.
        if (GlobalContext.zcontains("/config/https/port")) {
            value = (Long) GlobalContext.zget("/config/https/port");
            if (value <= 0) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME,
                              "onStartDaemon", "HTTPS_PORT_DISABLED");
            } else {
                // If any keystore setting is missing, ZeroServer leaves HTTPS off and HTTP starts.
                if (!GlobalContext.zcontains("/config/https/sslconfig#keyStore")
                    || !GlobalContext.zcontains("/config/https/sslconfig#keyStoreType")
                    || !GlobalContext.zcontains("/config/https/sslconfig#keyStorePassword")) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
                                  "onStartDaemon", "HTTPS_CONFIGURATION_INCOMPLETE");
                }
                // The port is kept even when the keystore settings are incomplete; the severe log
                // above is the only effect here.
                sslport = value.intValue();
            }
        }

        // Pull context root from config
        contextRoot = GlobalContext.zget("/config/contextRoot", "");

		// Recycling defaults to enabled when the key is absent.
		Boolean recycleEnabled = GlobalContext.zget(
				"/config/zso/recycle/enable", Boolean.TRUE);
		if (Boolean.FALSE.equals(recycleEnabled) && logger.isLoggable(Level.FINER))
			LogHelper.log(logger, Level.FINER, CLASS_NAME, "onStartDaemon",
					"Recycle has been disabled via config");
		// Both the platform support check and the config flag must be true; the limits below are
		// only applied when each value is greater than zero.
		if (DaemonManager.isRecycleSupported() && recycleEnabled) {
			boolean recycleRequiredMonitorNeeded = false;

			Long tmp = (Long) GlobalContext.zget("/config/zso/recycle/maxRequests");
			if (tmp != null && tmp > 0) {
				maxRequests = tmp;
				recycleRequiredMonitorNeeded = true;
			}

			tmp = (Long) GlobalContext.zget("/config/zso/recycle/idleTimeout");
			if (tmp != null && tmp > 0) {
				idleTimeout = tmp;
				// Seeds the idle baseline with the start time, so the first idle period is
				// measured from startup rather than from 0.
				ChannelFrameworkAdapter.lastRequestServiceTime
						.getAndSet(QuickApproxTime.getRef().getApproxTime());
				recycleRequiredMonitorNeeded = true;
			}
			// The monitor timer is only created when at least one limit was set.
			if (recycleRequiredMonitorNeeded) {
				setupRecycleRequiredMonitor();
			}
		}
        // These static and instance settings must be read before start(), because the server can
        // begin calling service and setHeaders as soon as it starts.
        compressResponse = GlobalContext.zget("/config/compressResponse", Boolean.FALSE);
        defaultContentType = (String) GlobalContext.zget("/config/defaultContentType");
        requestLogging = GlobalContext.zget("/config/requestLogging", Boolean.FALSE);
        start();
    }

    /**
     * Returns -1 when request logging is off. Otherwise it returns the configured limit, with both
     * a missing key and an explicit -1 turning into 16384. For example, a configured 4096 gives
     * 4096.
     */
    private static int getRequestLoggingLimit() {
        int limit = -1;
        if (requestLogging) {
            limit = GlobalContext.zget("/config/requestLoggingLimit", -1L).intValue();
            if (limit == -1) {
                limit = 16384;
            }
        }
        return limit;
    }

    /**
     * Public entry point; it passes this adapter to the server as the request handler.
     */
    public void start() {
        start(this);
    }

    /**
     * Creates and starts the server.
     */
    private void start(ChannelFrameworkAdapter cfadapter) {
        // The IllegalStateException thrown for an existing server is caught below like any other
        // failure, so a second start also sets exit code -1 and surfaces as "Unable to start CF".
        try {
            if (server != null) {
                // throw IllegalStateException if the server was
                // already started
                throw new IllegalStateException(
                                "IllegalState: Start called when server !=null.");
            }

            // Create and start the server
            server = new ZeroServer(cfadapter, cfadapter.port, cfadapter.sslport);
            // The static server field is assigned before start() runs, so a failing start still
            // leaves it set.
            server.start();
        } catch (Exception ex) {
            GlobalContext.zput("/config/exitCode", -1);
            throw new RuntimeException("Unable to start CF", ex);
        }
    }

    /**
     * Called when the daemon is requested to stop.
     */
    public void onStop() {
        // indicate that server is stopping, and return
        ShutdownCounter.startShutdown();

        // /event/timeout is read here on the caller's thread and captured for the shutdown thread.
        final Integer timeout =
            (Integer) GlobalContext.zget("/event/timeout");

        // Stopping runs on its own thread so onStop returns at once; ShutdownCounter is told that
        // shutdown finished only after stop returns.
        Thread shutdownThread = new Thread("shutdown channel framework") {
            @Override
            public void run() {
                ChannelFrameworkAdapter.stop(timeout.intValue());
                // if stop is hung, this line will never be reached.
                ShutdownCounter.shutdownFinished();
            }
        };
        shutdownThread.start();
    }

    public static void stop() {
        stop(CF_DEFAULT_SHUTDOWN_MAXIMUM_ALLOWED_STOP_TIME);
    }

    /**
     * Stops in this order: monitor task, timer, server. Cancelling the monitor first keeps it from
     * requesting a recycle while the server shuts down. Each static is nulled after use, so a
     * repeated call is a no-op and onStartDaemon can start a new server later.
     */
    public static void stop(int timeout) {
        try {
            if (monitorTask != null) {
                monitorTask.cancel();
                monitorTask = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            // Stop and destroy the server
            if (server != null) {
                server.stop(timeout);
                server = null;
            }
        } catch (Exception ex) {
            // Any failure is wrapped unchecked; the fields already nulled stay null.
            throw new RuntimeException("Unable to stop CF", ex);
        }
    }


    /**
     * Services a single request: sets up the request zone of the global
     * context, fires the request events and updates the recycle counters.
     *
     * @param req current HTTP request
     * @param resp current HTTP response
     * @throws IOException is an error occurs while messaging
     * @throws NoSuchMethodException declared by the handler interface
     */
    public void service(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp)
                    throws IOException, NoSuchMethodException {
        // Declared outside the try so the finally block can deactivate the zone only if it was
        // actually obtained.
        RequestZoneHandler requestZoneHandler = null;
        try {
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "service",
                              "calling setupContext()");
            }
            requestZoneHandler =
                            (RequestZoneHandler) GlobalContext.getContext()
                                            .getZoneRegistry()
                                            .getZoneHandler("request");
            // The zone must be active before setupContext writes its map and before the handler
            // reads it; the finally block deactivates it on every exit path.
            requestZoneHandler.activate();
            // The boolean result is not used here. An invalid path has already stored status 400
            // in the zone, and the handler still runs.
            setupContext(req, resp, requestZoneHandler.get_map());

            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "service",
                              "calling fireEvents()");
            }
            // fireEvents logs and swallows handler errors, so it normally returns and the finally
            // block runs normally.
            fireEvents(req, resp);
        } finally {
            if (requestZoneHandler != null) {
                requestZoneHandler.deactivate();
            }
            // Counted in finally, so failed requests also count toward maxRequests.
            if (maxRequests > 0) {
                numService.addAndGet(1);
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "service",
                                  "incremented number of serviced requests to " + numService.get());
                }
            }

            // The idle clock restarts when a request ends, not when it begins.
            if (idleTimeout > 0) {
                lastRequestServiceTime.getAndSet(QuickApproxTime.getRef().getApproxTime());
                if (logger.isLoggable(Level.FINEST)) {
                    LogHelper.log(logger, Level.FINEST, CLASS_NAME, "service",
                                  "reset last request time to " + lastRequestServiceTime.get());
                }
            }
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "service",
                              "calling completeRequest()");
            }
            // Cleans up the multipart file map after the request, whether it succeeded or failed.
            MultipartFormData.cleanup(req.getFileMap());
        }
    }

    /* TODO - this should be optimized */
    private void setupRequestLogging(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp) {
        // create a log file in the instance log directory,
        // write the request line, headers and body to it,
        // and route the response output through it
        if (!requestLogging) return;
        // The nanoTime suffix gives each request its own log file, named
        // "<instanceLogDir>/request-log-<nanos>".
        String fileName = "request-log-" + System.nanoTime();
        StringBuilder sb = new StringBuilder();
        sb.append((Object) GlobalContext.zget("/config/instanceLogDir")).append("/").append(fileName);
        GlobalContext.zput("/request/requestLogName", fileName);
        GlobalContext.zput("/request/requestLog", sb.toString());

        File f = new File(sb.toString());
        try {

            // The file is created up front so RequestDataFileOutputStream and openRequestLogFile
            // find it in place.
            f.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream(resp);
            RequestDataFileOutputStream rdfo = new RequestDataFileOutputStream(f, getRequestLoggingLimit());
            InputStream in = req.getInputStream();

            // Order inside the log: request line, inbound headers, body, response marker, then
            // response data and status.
            logURIAndMethod(rdfo, req);
            logInHeaders(rdfo, req);

            // The limit is switched on only after the request line and headers are written, so it
            // applies to the body and the response but never to the headers.
            rdfo.useLimit=true;
            logInputStream(rdfo, in);

            try {
                rdfo.write("\r\n=========================RESPONSE=========================\r\n".getBytes());
            } catch (IOException ioe) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setupRequestLogging", "ERROR_INIT_REQUEST_LOGGING", ioe.getMessage(), ioe);
            }
            // The response stream is attached only after the request sections are written; from
            // then on, output written to rdfo also passes through to bos.
            rdfo.setSourceOS(bos);
            // Charset source order: first outbound Content-Type value, then inbound Content-Type,
            // then the configured default. Because only inbound headers exist at this point, the
            // inbound one usually decides.
            String contentType = (String)GlobalContext.zget(GC_CONTENT_TYPE + "#0");
            if (contentType == null) contentType = (String)GlobalContext.zget("/request/headers/in/Content-Type");
            if (contentType == null) contentType = defaultContentType;

            String encoding = HttpHeaderUtil.getCharacterEncoding(contentType);
            Writer writer = new OutputStreamWriter(rdfo, encoding);

            bos.setWriter(writer);
            // Both the response and the context get the same writer over rdfo, so text from the
            // handler reaches the log file as well as the response.
            resp.setOutputStream(bos);
            resp.setWriter(writer);

            // Unlike the lazy commands in createOutputStreamWriter, these are concrete objects
            // stored directly; logResponseStatus relies on this when it checks for
            // RequestDataFileOutputStream.
            GlobalContext.zput("/request/outputStream", rdfo);
            GlobalContext.zput("/request/writer", new PrintWriter(writer));
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setupRequestLogging", "ERROR_INIT_REQUEST_LOGGING", e.getMessage(), e);
            // Without a log file the response is written as if request logging were off.
            createOutputStreamWriter(resp);
        }
    }

    /**
     * Writes "METHOD URI\r\n" in the platform default charset, for example "GET /app/items\r\n".
     * Write failures are logged and not rethrown.
     */
    private void logURIAndMethod(OutputStream out, ZeroHttpRequestImpl req) {
        String method = req.getMethod();
        // This local hides the static URI key inside this method.
        String URI = req.getRequestURI();
        StringBuilder sb = new StringBuilder();
        sb.append(method).append(" ").append(URI).append("\r\n");

        try {
            out.write(sb.toString().getBytes());
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logURIAndMethod", "ERROR_LOGGING_URI", e.getMessage(), e);
        }
    }

    /**
     * Copies the whole buffered request body into the log in 1024-byte chunks, then returns the
     * stream to where it was so the handler can still read the body.
     */
    private void logInputStream(OutputStream os, InputStream in) {
        byte[] b = new byte[1024];
        int read = -1;
        ZeroInputStream zis = (ZeroInputStream)in;

        // Buffering must be on before marking so the bytes read here can be replayed to the
        // handler.
        zis.buffering = true;
        // The current position is saved first so resetToMark at the end restores it, even if some
        // of the body was already consumed.
        zis.markCurrentPosition();

        try {
            os.write("\r\n=========================InputStream=========================\r\n".getBytes());
        } catch (IOException ioe) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_URI", ioe.getMessage(), ioe);
            return;
        }

        // Rewinds to the start of the body so the log gets all of it, not just what remains after
        // the mark.
        zis.resetToBeginning();
        do {
            try {
                // Reset first, so a read that throws ends the loop instead of repeating it.
                read = -1;
                read = in.read(b);
                if (read == -1) break;
                os.write(b, 0, read);
            } catch (IOException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_INPUTSTREAM", e.getMessage(), e);
                e.printStackTrace();
            } catch (Throwable t) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_INPUTSTREAM", t.getMessage(), t);
            }
        } while (read > -1);
        // Rewinding to the mark puts the stream back at the saved position for the handler,
        // whatever happened in the copy loop.
        try {
            ((ZeroInputStream)in).resetToMark();
            os.flush();
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInputStream", "ERROR_LOGGING_INPUTSTREAM", e.getMessage(), e);
        }


    }


    /**
     * Writes one "Name:value" line per header value, using raw bytes from the underlying request.
     * A failed write skips only that value.
     */
    private void logInHeaders(OutputStream os, ZeroHttpRequestImpl req) {

        // Header lines end with the platform line separator, while the section markers use "\r\n".
        byte [] lineSeparator = System.getProperty("line.separator").getBytes();

        try {
            os.write("\r\n=========================HEADERS INBOUND=========================\r\n".getBytes());
        } catch (IOException ioe) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInHeaders", "ERROR_LOGGING_HEADERS", ioe);
            return;
        }
        for (String header : req.getHeaderNames()) {
            Vector<byte[]> values = req.getRequest().getHeaderByteArrayValues(header);
            for (byte[] value : values) {
                try {
                    os.write(header.getBytes());
                    os.write(':');
                    os.write(value);
                    os.write(lineSeparator);
                } catch (IOException e) {
                    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "logInHeaders", "ERROR_LOGGING_HEADERS", e.getMessage(), e);
                }
            }
        }
        try {
            os.flush();
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loginHeaders", "ERROR_LOGGING_HEADERS", e.getMessage(), e);
        }
    }


    /**
     * Setup the GlobalContext for the request.
     *
     * @param req - the request
     */
    @SuppressWarnings("unchecked")
    private boolean setupContext(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp,
                                 Map<String, Object> requestMap) {
        // requestPath starts as the raw URI; the context root is stripped from it below, while the
        // client URI stored first keeps the root.
        String requestPath = req.getRequestURI();
        String queryString = req.getQueryString();

        // Request start time in nanoseconds, kept in the zone map for later use by other code.
        requestMap.put("starttime", System.nanoTime());
        // For example, "/app/items" with query "a=1" is stored as "/app/items?a=1".
        requestMap.put(URI, getClientRequestURI(requestPath, queryString));
        requestMap.put(QUERY_STRING, queryString);

        // Do the URI re-write and make sure it is in the appropriate context
        boolean validRequest = true;
        // With contextRoot "/app": "/app/items" becomes "/items", "/app" becomes "", and "/apple"
        // or "/other" are invalid. With the default "" root, any path starting with "/" is kept
        // unchanged.
        if (contextRoot != null && requestPath.startsWith(contextRoot)) {
            // Checking for '/' right after the root keeps a request like "/apple" from matching
            // the root "/app".
            if (requestPath.length() > contextRoot.length()
                && requestPath.charAt(contextRoot.length()) == '/') {
                requestPath = requestPath.substring(contextRoot.length());
            } else if (requestPath.length() == contextRoot.length()) {
                requestPath = "";
            } else {
                validRequest = false;
            }
        } else {
            validRequest = false;
        }

        // An invalid path only records status 400 and a warning; setup continues so the handler
        // can still produce the error response.
        if (!validRequest) {
            LogHelper.log(logger, Level.WARNING,
                          CLASS_NAME, "setupContext", "INVALID_PATH",
                          new String[] { requestPath, contextRoot });
            requestMap.put(STATUS, 400);
        }

        // Normalization resolves dot segments, for example "/a/../b" becomes "/b". A path that
        // cannot be parsed is stored as "/INVALIDURI" with status 400.
        try {
            // set the request path
            requestMap.put(PATH, getNormalizedPath(requestPath));
        } catch (Exception ex) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setupContext",
                          "INVALID_REQUEST_PATH", new String[] { requestPath }, ex);
            requestMap.put(PATH, "/INVALIDURI");
            requestMap.put(STATUS, 400);
            validRequest = false;
        }

        // Each map entry below is read later through the request zone keys.
        requestMap.put(SERVER_NAME, req.getServerName());
        requestMap.put(SERVER_PORT, req.getServerPort());

        // Inbound headers have to be in the map before the output setup below, because
        // setupRequestLogging looks up the inbound Content-Type right away.
        setupHeaders(req, resp, requestMap);
        requestMap.put(HEADERS_SENT, Boolean.FALSE);

        requestMap.put(COOKIES_IN, getCookieMap(req.getCookies()));
        requestMap.put(COOKIES_OUT, new ArrayList<Cookie>());

        // Either way, /request/outputStream and /request/writer are defined before the handler
        // runs.
        if (!requestLogging) {
            createOutputStreamWriter(resp);
        } else {
            setupRequestLogging(req, resp);
        }

        // Each parameter name maps to PARAMS + "/" + name. For example, "?q=1&q=2" stores the list
        // [1, 2] under PARAMS + "/q".
        Map<String, String[]> qparms = req.getParameterMap();
        StringBuilder sb = new StringBuilder(PARAMS.length() + 1);
        sb.append(PARAMS).append('/');
        int slashIdx = sb.length();
        for (Map.Entry<String, String[]> qparm : qparms.entrySet()) {
            // A fresh list per parameter, so no two keys share a value list.
            final List<String> values = new FirstElementArrayList();
            Collections.addAll(values, qparm.getValue());

            // Empty parameter names are dropped with a warning instead of producing a key that
            // ends in the bare "/".
            if (!qparm.getKey().equals("")) {
                // The shared builder is cut back to the prefix so each key is rebuilt from PARAMS
                // + "/".
                sb.setLength(slashIdx);
                sb.append(qparm.getKey());
                requestMap.put(sb.toString(), values);
            } else if (logger.isLoggable(Level.WARNING)) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME,
                              "setupContext", "QUERY_KEY_EMPTY_STRING");
            }
        }

        // Set the file parameters
        requestMap.put(FILES, req.getFileMap());

        requestMap.put(SCHEME, req.getScheme());
        requestMap.put(PROTOCOL, req.getVersion());
        requestMap.put(REMOTE_ADDRESS, req.getRemoteAddress());

        // The remote host name is resolved lazily on first access
        requestMap.put(REMOTE_HOST, new BaseCommandImpl() {
            // Cached per request, so any name lookup done by getRemoteHostName happens at most
            // once, and only if something reads the key.
            Object value = null;

            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(ParsedURI parsedUri) {
                if (value == null) {
                    value = req.getRemoteHostName();
                }
                return (T) value;
            }
        });

        requestMap.put(REMOTE_PORT, req.getRemotePort());

        // A new command per request, so locales are parsed only when read.
        requestMap.put(LOCALES, new LocaleCommand());

        // Stores the effective method under /request/method; the HttpRequest itself keeps the
        // original.
        setupMethod(req);

        // COMMITTED starts false for every request.
        requestMap.put(INPUT, req.getInputStream());
        requestMap.put(COMMITTED, false);
        return validRequest;
    }

    /**
     * Get the normalized path.  Under the covers calls into java.net.URI.
     * @param path the request path
     * @return the normalized path
     */
    private String getNormalizedPath(String path) {
        // An empty path is only accepted when a context root is configured
        if (path == null || (path.length() == 0 && contextRoot == null)) {
            // An empty path is passed to the URI constructor only when a context root is set; null
            // always fails. setupContext turns either exception into status 400.
            throw new RuntimeException("Unable to parse request empty path into URI");
        }

        try {
            // A fixed scheme and host make the string parse as an absolute URI, so only its
            // normalized path part is returned.
            URI newUri = new URI("http://host" + path);
            return  newUri.normalize().getPath();
        } catch (URISyntaxException e) {
            throw new RuntimeException("Unable to parse request path into URI: " + path, e);
        }
    }

    /**
     * Stores two lazy commands in the context. Nothing is allocated until a handler or the
     * committer first reads /request/outputStream or /request/writer.
     */
    private void createOutputStreamWriter(final ZeroHttpResponseImpl resp) {
        GlobalContext
                        .zput("/request/outputStream", new BaseCommandImpl() {
            // Built on the first get and reused for the rest of the request.
            ByteArrayOutputStream outputStream = null;

            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(ParsedURI parsedUri) {
                // The charset is chosen on first access, so a Content-Type set by the handler
                // before it first touches the output still decides the encoding. Lookup order:
                // outbound, inbound, then default.
                if (outputStream == null) {
                    String contentType = (String) GlobalContext.zget(GC_CONTENT_TYPE + "#0");
                    if (contentType == null) contentType = (String)GlobalContext.zget("/request/headers/in/Content-Type");
                    if (contentType == null) contentType = defaultContentType;

                    String encoding = HttpHeaderUtil.getCharacterEncoding(contentType);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(resp);
                    Writer writer = new OutputStreamWriter(baos, encoding);

                    baos.setWriter(writer);
                    outputStream = baos;
                    resp.setOutputStream(outputStream);
                }
                return (T) outputStream;
            }

            // Returns the value passed in and stores nothing in this command.
            @SuppressWarnings("unchecked")
            @Override
            public <T, V> T put(ParsedURI parsedUri, V newValue) {
                return (T) newValue;
            }
        });

        // The writer command depends on the stream command: its first get reads
        // /request/outputStream, which creates the stream if needed.
        GlobalContext.zput("/request/writer", new BaseCommandImpl() {
            PrintWriter printWriter = null;
            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(ParsedURI parsedUri) {
                if (printWriter == null) {
                    ByteArrayOutputStream baos = (ByteArrayOutputStream)GlobalContext.zget("/request/outputStream");
                    // Wraps the writer that the stream's creator attached through setWriter, so
                    // stream bytes and writer text share one charset encoder.
                    printWriter = new PrintWriter(baos.w);
                    resp.setWriter(printWriter);
                }
                return (T)printWriter;
            }
            @SuppressWarnings("unchecked")
            @Override
            public <T, V> T put(ParsedURI parsedUri, V newValue) {
                return (T) newValue;
            }
        });
    }

    //TODO: optimize
    private String getClientRequestURI(String requestUri, String queryString) {
        // A null query string returns the path as is; an empty query string still adds "?", so
        // ("/x", "") gives "/x?".
        if (queryString == null) {
            return requestUri;
        } else {
            StringBuilder sb = new StringBuilder(requestUri);
            sb.append("?").append(queryString);
            return sb.toString();
        }

    }

    /**
     * Groups cookies by name, keeping their order, so duplicate names end up in one list. The
     * array must not be null; an empty array gives an empty map.
     */
    private HashMap<String, List<Cookie>> getCookieMap(Cookie cookies[]) {
        HashMap<String, List<Cookie>> map = new HashMap<String, List<Cookie>>();
        for (Cookie c : cookies) {
            List<Cookie> list = map.get(c.getName());
            if (list == null) {
                list = new ArrayList<Cookie>();
                map.put(c.getName(), list);
            }
            list.add(c);
        }
        return map;
    }

    /**
     * Copies each inbound header's values under HEADERS_IN + "/" + name. The response parameter is
     * not used here.
     */
    private void setupHeaders(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp, Map<String, Object> requestMap) {
        StringBuilder sb = new StringBuilder(HEADERS_IN.length() + 1);
        sb.append(HEADERS_IN).append('/');
        int slashIdx = sb.length();
        for (String header : req.getHeaderNames()) {
            List<String> reqValues = req.getHeaderValues(header);
            // Sized to the number of inbound values; a header with several values keeps them all,
            // in order.
            List<String> values = new FirstElementArrayList(reqValues.size());
            for (String value : reqValues) {
                values.add(value);
            }
            sb.setLength(slashIdx);
            sb.append(header);
            requestMap.put(sb.toString(), values);
        }
    }

    /**
     * Hands the request to the default request handler, which commits the
     * response through the given committer.
     *
     * @param req request
     * @param resp response
     */
    private void fireEvents(final ZeroHttpRequestImpl req, final ZeroHttpResponseImpl resp) {
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "fireEvents",
                          "entering fireEvents(request, response)");
        }

        // Handler errors are caught and logged, so service still runs its finally block. The
        // committer below runs only if and when the handler calls commit().
        try {
            DefaultRequestHandler requestHandler = new DefaultRequestHandler();
            requestHandler.onRequest(new IResponseCommitter() {
                @Override
                public void commit() {
                    if (logger.isLoggable(Level.FINER)) {
                        LogHelper.log(logger, Level.FINER, CLASS_NAME,
                                      "completeRequest", "calling completeRequest(response)");
                    }
                    try {
                        // Reading these keys may create the lazy stream and writer even if the
                        // handler never wrote output.
                        OutputStream os = (OutputStream)GlobalContext.zget("/request/outputStream");
                        Writer w = (Writer)GlobalContext.zget("/request/writer");
                        InputStream in = (InputStream)GlobalContext.zget("/request/input");

                        // The status is written to the request log before completeRequest, while
                        // the log stream is still open for this request.
                        logResponseStatus();
                        resp.completeRequest(in, os, w);
                    } catch (Throwable t) {
                        LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
                                      "completeRequest", "ERROR_COMPLETING_REQUEST", t.getMessage(), t);
                    }
                }
            });
        } catch (Throwable t) {
            LogHelper.log(logger, Level.SEVERE,
                          "ChannelFrameworkAdapter", "fireEvents",
                          "REQUEST_HANDLER_ERROR", t.getMessage(), t);
        }
        if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "fireEvents",
                          "leaving fireEvents(request, response)");
        }
    }

    /**
     * Appends the headers and cookies set in the request zone to the response.
     */
    @SuppressWarnings("unchecked")
	@Override
    public void setHeaders(ZeroHttpResponseImpl resp, boolean hasResponseEntity) {
        // The sendingHeaders event is fired before any headers are copied, so listeners can still
        // add outbound headers; its failures are logged and do not stop the response.
        try {
            // allow a plugin or event listener chance to set
            // any additional headers.

            EventEngine.fire("sendingHeaders", null);
        } catch (Exception e) {
            // unexpected exception from the event, log and continue to send
            // the response.
            String uri = (String)GlobalContext.zget("/request/uri");
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "setHeaders",
                          "ERROR_RESPONSE_LOG", uri, e);
        }

        // A default Content-Type is added only when there is a body. With no default set, only a
        // warning is logged and the response goes out without one.
        if (hasResponseEntity) {
        	String contentType =
        		(String)GlobalContext.zget(GC_CONTENT_TYPE + "#0");
        	if (contentType == null) {
        		contentType = defaultContentType;
        		if (contentType != null) {
        			GlobalContext.zput(GC_CONTENT_TYPE, contentType);
        		} else {
        			LogHelper.log
        			(logger, Level.WARNING, CLASS_NAME, "setHeaders",
        					"NO_CONTENT_TYPE");
        		}
        	}
        }

        // When the response will be compressed, the body length changes, so any Content-Length set
        // in the zone is left out.
        boolean skipContentLength =
                        ((resp.compressedResponse != null) &&
                         (resp.compressedResponse.shouldCompressResponse()));

        // set any headers that were set on the context before response is
        // committed
        Map<String, Object> requestMap = ((DefaultZoneHandlerImpl) GlobalContext
                        .getContext().getZoneHandler("request"))
                        .get_map();
        // Every zone key under HEADERS_OUT becomes a response header; other keys are ignored.
        for (Map.Entry<String, Object> header : requestMap.entrySet()) {
            String headerName = header.getKey();
            if (headerName.startsWith(HEADERS_OUT)) {
                // Removes the prefix and its separator, for example HEADERS_OUT + "/X-Trace" gives
                // "X-Trace".
                headerName = headerName.substring(HEADERS_OUT.length() + 1);
                if (skipContentLength &&
                    headerName.equals("Content-Length")) {
                    continue;
                }

                // Each outbound header value is expected to be a list; every non-null element is
                // appended as its own header line.
                List<String> headerValue = (List<String>) header.getValue();

                try {
                    for (String value : headerValue) {
                        if (value != null) {
                            resp.appendHeader(headerName, value);
                        } else {
                            LogHelper.log(logger, Level.WARNING, CLASS_NAME,
                                          "setHeaders", "ILLEGAL_HEADER_VALUE",
                                          new Object[] { headerName, "null" });
                        }
                    }
                } catch (ClassCastException cce) {
                    // A value that is not a list of strings is logged and skipped, and the other
                    // headers are still sent.
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME,
                                  "setHeaders", "ILLEGAL_HEADER_VALUE",
                                  new Object[] { headerName, headerValue },
                                                cce);
                }
            }
        }

        // Check if 304.  if so, then we won't put Cache-Control here
        boolean notModifiedResponse = getResponseStatus() == 304;
        // For example, a 200 response with neither Expires nor Cache-Control in the zone gets
        // "Cache-Control: max-age=0, must-revalidate"; a 304 never gets it here.
        if (!requestMap.containsKey(EXPIRES) &&
            !requestMap.containsKey(CACHE_CONTROL) && !notModifiedResponse) {
            resp.appendHeader(HttpConstants.HDR_CACHE_CONTROL,
            		"max-age=0, must-revalidate");
        }

        // Set the cookies
        List<Cookie> cookies = (List<Cookie>) requestMap.get(COOKIES_OUT);

        // One Set-Cookie header per cookie in the outbound list, in list order.
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                resp.appendHeader(HttpConstants.HDR_SET_COOKIE,
                                  CookieUtils.toString(cookie));
            }
        }

        // The compress flag is set to true, compress the response
        if (compressResponse) {
            // Applied after all headers are appended, and only when /config/compressResponse was
            // true at startup.
            resp.compressResponse();
        }
    }


    /**
     * The limit is lifted so the status is always recorded. With write2source off, the marker and
     * status go only to the log file, not to the client; forwarding is restored afterwards. Nothing
     * is logged for a request whose log file could not be set up.
     */
    public void logResponseStatus() {
        // The check matches only when setupRequestLogging stored its file stream directly; a lazy
        // stream command does not qualify.
        if (requestLogging && GlobalContext.zget("/request/outputStream") instanceof RequestDataFileOutputStream) {
            RequestDataFileOutputStream os = (RequestDataFileOutputStream)GlobalContext.zget("/request/outputStream");
            os.useLimit = false;
            os.setWrite2source(false);
            int status = this.getResponseStatus();
            StringBuilder sb = new StringBuilder();
            sb.append("\r\nResponse Code: ").append(status).append("\r\n");
            try {
                os.write("\r\n=========================RESPONSE CODE=========================\r\n".getBytes());
                os.write(sb.toString().getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Placed after the try, so forwarding to the client is turned back on even if the log
            // write failed.
            os.setWrite2source(true);
        }
    }


    /**
     * Returns null when request logging is off. Otherwise it opens this request's log file in "rw"
     * mode, which requires /request/requestLog to have been set by setupRequestLogging.
     */
    public RandomAccessFile openRequestLogFile() throws FileNotFoundException {
        RandomAccessFile raf = null;
        if (requestLogging) {
            String requestLogLocation = (String)GlobalContext.zget("/request/requestLog");
            raf = new RandomAccessFile(requestLogLocation, "rw");
        }
        return raf;
    }

    /**
     * Returns false when /config/accessLogging is absent.
     */
    public boolean accessLoggingEnabled() {
        boolean enabled = false;
        if (GlobalContext.zcontains("/config/accessLogging")) {
            enabled = (Boolean)GlobalContext.zget("/config/accessLogging");
        }
        return enabled;
    }

    @Override
    public void headersSent() {
        // Records in the context that the response headers have gone out.
        GlobalContext.zput("/request/headers/sent", Boolean.TRUE);
    }

    /**
     * Converts /request/status to an int, falling back to 500 when it is missing or unparseable.
     * For example, Integer 404 gives 404, the string "201" gives 201, and "abc" gives 500 with a
     * warning.
     */
    public int getResponseStatus() {
        Object statusObject = GlobalContext.zget("/request/status");
        int status = 500;

        if (statusObject == null) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME,
                          "getResponseStatus", "NO_STATUS");
        } else if (statusObject instanceof Integer) {
            status = ((Integer) statusObject).intValue();
        } else {
            try {
                status = Integer.parseInt(statusObject.toString());
            } catch (NumberFormatException nfe) {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME,
                              "getResponseStatus", "INVALID_STATUS",
                              statusObject.toString());
            }
        }
        return status;
    }

    /**
     * Decides the method that handlers see: HEAD is served as GET; for POST, an X-Method-Override
     * request parameter wins over the header of the same name. For example, a POST with
     * X-Method-Override=PUT is stored as PUT. Any other method is stored unchanged.
     */
    private void setupMethod(ZeroHttpRequestImpl req)
    {
        // determine the method to use
        String newMethod = null;
        String method = req.getMethod();
        if ("HEAD".equals(method))
        {
            newMethod = "GET";
        }
        else if ("POST".equals(method))
        {
            newMethod = req.getParameter("X-Method-Override");
            if (newMethod == null)
            {
                newMethod = req.getHeader("X-Method-Override");
            }
        }
        if (newMethod == null)
        {
            newMethod = method;
        }
        else if (logger.isLoggable(Level.FINER)) {
            LogHelper.log(logger, Level.FINER, CLASS_NAME, "setupMethod",
                    "overriding request method " + method + " with " + newMethod);
        }
        GlobalContext.zput("/request/method", newMethod);
    }

    public static long getLastRequestServiceTime() {
        return lastRequestServiceTime.longValue();
    }

    public static long getMaxRequests() {
        return maxRequests;
    }

    public static long getNumService() {
        return numService.get();
    }

    public static long getIdleTimeout() {
        return idleTimeout;
    }

    /**
     * Starts the monitor only if neither the timer nor the task exists, so later calls do nothing
     * while one is running.
     */
    private synchronized void setupRecycleRequiredMonitor() {
		if ((timer == null) && (monitorTask == null)) {
			if (logger.isLoggable(Level.FINE))
				LogHelper.log(logger, Level.FINE, CLASS_NAME,
						"setupRecycleRequiredMonitor",
						"Setting up recycle monitor with maxRequests="
								+ maxRequests + " idleTimeout=" + idleTimeout);
			// A daemon timer thread, so the monitor alone does not keep the JVM running.
			timer = new Timer("Recycle Monitor", true);
			monitorTask = new RecycleRequiredMonitorTask();
			// First check runs at once, then one check every 1000 ms.
			timer.schedule(monitorTask, 0, 1000);
		}
    }

    /**
     * Checks the static recycle limits on each tick. It asks for at most one recycle: after a
     * request, or on any exception, the task cancels itself.
     */
    private static class RecycleRequiredMonitorTask extends TimerTask {

        @Override
        public void run() {
            try {
                if (logger.isLoggable(Level.FINEST)) 
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "monitorTask.run", "Checking for recycle attributes");
                boolean shouldShutDown = false;
                // The idle check runs first; when it fires, the request-count check is skipped and
                // reason 1 is recorded.
                if (getIdleTimeout() > -1) {
                    long lastServiceTime = getLastRequestServiceTime();
                    long currentTime = QuickApproxTime.getRef().getApproxTime();
                    // The time difference is divided by 1000 before it is compared with
                    // idleTimeout. For example, last = 10000 and current = 75000 give elapsed =
                    // 65; with idleTimeout 60 that meets the limit.
                    long elapsed = (currentTime - lastServiceTime)/1000;
                    
                    // Idle recycling also needs zero active connections, so a long-running request
                    // keeps the server from being recycled.
                    if ((elapsed >= getIdleTimeout()) && (server.getCurrentActiveConnections() == 0)) {
                        shouldShutDown = true;
                        GlobalContext.zput("/tmp/zso/recycle/reason", 1);
                        if (logger.isLoggable(Level.FINER)) 
                            LogHelper.log(logger, Level.FINER, CLASS_NAME, "monitorTask.run", "Idle Timeout has been reached");
                    }
                }

                if (!shouldShutDown) {
                    // For example, maxRequests = 1000 and numService = 1000 meet the limit and
                    // record reason 2.
                    if ((getMaxRequests() > -1) && (getNumService() >= getMaxRequests())) {
                        shouldShutDown = true;
                        GlobalContext.zput("/tmp/zso/recycle/reason", 2);
                        if (logger.isLoggable(Level.FINER)) 
                            LogHelper.log(logger, Level.FINER, CLASS_NAME, "monitorTask.run", "Max Requests has been reached");
                    }
                }
                if (shouldShutDown) {
                    if (logger.isLoggable(Level.FINE)) 
                        LogHelper.log(logger, Level.FINE, CLASS_NAME, "monitorTask.run", "Limits have been reached, a restart request will be issued");
                    // Recycling is only requested here; stopping the server is left to what the
                    // daemon manager does next.
                    DaemonManager.requestRecycle();
                    this.cancel();
                }
            } catch (Exception ex) {
                if (logger.isLoggable(Level.FINE)) 
                   LogHelper.log(logger, Level.FINE, CLASS_NAME, "monitorTask.run", "An exception as occurred on the recycle monitor thread:" + ex, ex);
                // Any exception ends monitoring for good, because the task is cancelled and
                // nothing here reschedules it.
                this.cancel();
            }

        }

    }

}
