/*
 * Sends an error response by writing request state into GlobalContext: send stores the status,
 * extra headers, message and any exception, then renders the error view, falling back to
 * writePlain when the render throws or when send runs again inside it.
 */
package zero.core.views;

import java.io.PrintWriter;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Sends an error (or redirect) response: sets the status and headers and renders the "error"
 * view, whose resolver picks app/errors/error<status>, error<N>XX, error (or errorJson for JSON
 * requests). The message is at /request/error/message for the page.
 */
public class ErrorPage {

    private static final String CLASS_NAME = ErrorPage.class.getName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME);

    public static void send(int status, Map<String, ?> headers, String message) {
        send(status, headers, message, null);
    }

    public static void send(int status, Map<String, ?> headers, String message, Throwable t) {
        // Once headers are sent the status line cannot change, so the call only logs a warning and
        // sets nothing.
        if (Boolean.TRUE.equals(GlobalContext.zget("/request/headers/sent"))) {
            // the status line is gone already; nothing can be changed
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "send", "Response already committed; not sending error " + status);
            return;
        }
        GlobalContext.zput("/request/status", status);
        if (headers != null) {
            for (Map.Entry<String, ?> h : headers.entrySet()) {
                GlobalContext.zput("/request/headers/out/" + h.getKey(), String.valueOf(h.getValue()));
            }
        }
        // A length set for the original body would not match the error body that follows.
        GlobalContext.zdelete("/request/headers/out/Content-Length");
        GlobalContext.zput("/request/error/message", message);
        if (t != null) {
            GlobalContext.zput("/request/error/exception", t);
        }
        // Responses with 304, 204 or a 1xx status carry no body, so only the status and headers
        // are set.
        if (status == 304 || status == 204 || status < 200) {
            return;
        }
        // The flag set below marks a render in progress; a send reached from inside that render
        // writes plain text instead of rendering the error view again without end.
        if (GlobalContext.zget("/request/error/rendering") != null) {
            // an error while rendering the error page
            writePlain(status, message);
            return;
        }
        GlobalContext.zput("/request/error/rendering", Boolean.TRUE);
        try {
            GlobalContext.zput("/request/view", "error");
            ViewEngine.render();
        } catch (RuntimeException e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "send", "Error page for status " + status + " failed", e);
            writePlain(status, message);
        } finally {
            // Cleared in finally so a later send in the same request can render the view again.
            GlobalContext.zdelete("/request/error/rendering");
        }
    }

    private static void writePlain(int status, String message) {
        if (Boolean.TRUE.equals(GlobalContext.zget("/request/headers/sent"))) {
            return;
        }
        GlobalContext.zput("/request/headers/out/Content-Type", "text/plain;charset=UTF-8");
        PrintWriter w = (PrintWriter) GlobalContext.zget("/request/writer");
        // For status 404 and message "Not found" this writes "Error 404: Not found"; a null
        // message gives "Error 404".
        w.print("Error " + status + (message == null ? "" : ": " + message));
    }
}
