/*
 * connect takes the event name from the target, gathers the request into a data map and fires the
 * event through OneDispatcher, keeping the returned frame in result. respond copies that frame
 * into the response keys, and discard drops it. Any failure in connect, including a malformed
 * target URI, is stored as the response body and leaves result null, so respond then writes
 * nothing.
 */
package zero.core.connection.transports.impl;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.connection.ConnectionException;
import zero.core.connection.transports.Transport;
import zero.core.connection.utils.CollectionUtilities;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

/**
 * Transport for "event:name" targets: fires the event "name" with the request (target,
 * operation, headers, body) as event data. The handler answers through the event frame keys
 * "status", "headers" (a map) and "body".
 */
public class EventTransport implements Transport {

    private static final String CLASS_NAME = EventTransport.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME);

    private Map<String, Object> result;

    @Override
    public void connect() {
        try {
            Object target = GlobalContext.zget("/connection/request/target", null);
            // For "event:orders" the scheme-specific part is "orders"; a URISyntaxException is
            // caught below and stored as the body.
            String eventName = target == null ? null : new URI(target.toString()).getSchemeSpecificPart();
            if (eventName == null || eventName.length() == 0) {
                throw new ConnectionException("No event named in target: " + target);
            }
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("target", target.toString());
            data.put("operation", GlobalContext.zget("/connection/request/operation", null));
            data.put("headers", CollectionUtilities.getHeadersFromContext("/connection/request/headers"));
            data.put("body", GlobalContext.zget("/connection/request/body", null));
            if (_logger.isLoggable(Level.FINER)) {
                LogHelper.log(_logger, Level.FINER, CLASS_NAME, "connect", "this:{0} eventName:{1}", new Object[] { this, eventName });
            }
            result = EventEngine.fire(eventName, data, OneDispatcher.INSTANCE);
        } catch (Exception e) {
            // The exception as body is how a transport reports failure to the connection
            // framework.
            GlobalContext.zput("/connection/response/body", e);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void respond() {
        // Nothing is written when connect failed or the event returned no frame.
        if (result == null) {
            return;
        }
        Object status = result.get("status");
        // A missing status defaults to "200"; other statuses are stored as strings, e.g. 404
        // becomes "404".
        GlobalContext.zput("/connection/response/status", status == null ? "200" : status.toString());
        Object headers = result.get("headers");
        // Headers that are not a Map are ignored; each entry becomes its own key under
        // /connection/response/headers.
        if (headers instanceof Map) {
            for (Map.Entry<String, Object> header : ((Map<String, Object>) headers).entrySet()) {
                GlobalContext.zput("/connection/response/headers/" + header.getKey(), header.getValue());
            }
        }
        GlobalContext.zput("/connection/response/body", result.get("body"));
    }

    @Override
    public void discard() {
        result = null;
    }
}
