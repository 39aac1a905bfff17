/*
 * Registers Echo as handler of the "echo" event and POSTs "ping" to the URI "event:echo"; status,
 * header and body of the response are what the handler wrote under /event.
 */
package zero.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.context.GlobalContext;

public class EventTransportTest {

    /** Answers the "echo" event with a status, a header and the request body. */
    public static class Echo {
        /**
         * Reads the operation and body the connection put under /event and writes status, a header
         * map and a new body back to the same keys.
         */
        public void onEcho() {
            GlobalContext.zput("/event/status", "201");
            GlobalContext.zput("/event/headers", java.util.Collections.singletonMap("X-Op", GlobalContext.zget("/event/operation")));
            GlobalContext.zput("/event/body", "echo " + GlobalContext.zget("/event/body"));
        }
    }

    @TempDir
    Path appDir;

    @Test
    void eventTargetFiresTheEventAndAnswersWithItsFrame() throws Exception {
        ConnectionTestSupport.loadApp(appDir, "/config/handlers += [{\"events\": \"echo\", \"handler\": \"" + Echo.class.getName() + ".class\"}]\n");
        // "ping" must come back as "echo ping", with X-Op carrying POST.
        Connection.Response response = Connection.doPOST("event:echo", "ping");
        assertEquals("201", response.getResponseStatus());
        assertEquals("POST", response.getResponseHeader("X-Op").get(0));
        assertEquals("echo ping", response.getResponseBodyAsString());
        response.close();
    }
}
