/*
 * Builds the two log lines from the /connection zone at the moment each line is asked for, so they
 * show the state as it is when the handler runs. A missing value prints as "null".
 */
package zero.core.connection.handlers.logger;

import java.util.Map;
import java.util.List;

import zero.core.connection.utils.CollectionUtilities;
import zero.core.context.GlobalContext;

/**
 * Logger source reading the current request and response from the /connection zone.
 */
public class GlobalContextLoggerSource implements LoggerSource {

    @Override
    public String getRequestLine() {
        Map<String, List<Object>> headers = CollectionUtilities.getHeadersFromContext("/connection/request/headers");
        return "request: " + GlobalContext.zget("/connection/request/operation", null) + " "
                + GlobalContext.zget("/connection/request/target", null) + " headers:" + headers;
    }

    @Override
    public String getResponseLine() {
        Map<String, List<Object>> headers = CollectionUtilities.getHeadersFromContext("/connection/response/headers");
        Object body = GlobalContext.zget("/connection/response/body", null);
        // The target is taken from the request keys. The body is appended only when a transport
        // stored an Exception there; other response bodies are not logged.
        return "response: " + GlobalContext.zget("/connection/request/target", null) + " status:"
                + GlobalContext.zget("/connection/response/status", null) + " headers:" + headers
                + (body instanceof Exception ? " exception:" + body : "");
    }
}
