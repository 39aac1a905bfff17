package zero.core.views;

import java.io.PrintWriter;

import zero.core.context.GlobalContext;
import zero.json.Json;

/**
 * Renders the "JSON" view: writes /request/json/output as JSON text to the response, with
 * Content-Type application/json unless one is set.
 */
public class JsonHandler {
    public static final String APPLICATION_JSON = "application/json";
    public static final String JSON_OUTPUT = "/request/json/output";

    public void onRender() throws Exception {
        // A Content-Type set earlier, e.g. with a charset, is kept.
        if (!GlobalContext.zcontains("/request/headers/out/Content-Type")) {
            GlobalContext.zput("/request/headers/out/Content-Type", APPLICATION_JSON);
        }
        PrintWriter writer = (PrintWriter) GlobalContext.zget("/request/writer");
        // Unset output is written as the JSON literal null.
        writer.print(Json.encode(GlobalContext.zget(JSON_OUTPUT)));
        // Flushed so the text reaches the response before the view returns.
        writer.flush();
    }
}
