/*
 * Serves one app with two Groovy scripts: call.groovy uses Connection.doGET, doPOST and doDELETE
 * to reach target.groovy over HTTP on the app's own port and prints status, header and body of
 * each into one line that the test compares. A GET of call.groovy therefore runs nested requests
 * inside the same server.
 */
package zero.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.HttpURLConnection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.TestApp;

/**
 * A script of an app served by the project's own server calls other scripts of the same app
 * through the connection API.
 */
public class ConnectionServerTest {

    @TempDir
    File dir;

    @Test
    void scriptCallsGetPostAndDeleteOnTheServer() throws Exception {
        TestApp app = new TestApp(dir, "");
        String base = "http://127.0.0.1:" + app.port;
        // Each handler leaves its own trace: GET sets a header and a body, POST echoes the
        // incoming Content-Type, DELETE sets 204 and writes nothing.
        app.write("public/target.groovy", "def onGET() { request.headers.out.'X-Answer' = 'yes'; print 'got' }\n"
                + "def onPOST() { print \"posted ${zget('/request/headers/in/Content-Type')}\" }\n"
                + "def onDELETE() { request.status = 204 }\n");
        app.write("public/call.groovy", "import zero.core.connection.Connection\n"
                + "def g = Connection.doGET('" + base + "/target.groovy')\n"
                + "print \"get=${g.responseStatus} ${g.getResponseHeader('X-Answer')} ${g.responseBodyAsString};\"\n"
                + "g.close()\n"
                + "def p = Connection.doPOST('" + base + "/target.groovy', ['Content-Type': ['application/json']], '{\"a\":1}')\n"
                + "print \"post=${p.responseStatus} ${p.responseBodyAsString};\"\n"
                + "p.close()\n"
                + "def d = Connection.doDELETE('" + base + "/target.groovy')\n"
                + "print \"delete=${d.responseStatus}\"\n"
                + "d.close()\n");
        try {
            HttpURLConnection c = app.start().send("GET", "/call.groovy", null);
            assertEquals(200, c.getResponseCode());
            // getResponseHeader returns a list, which prints as "[yes]".
            assertEquals("get=200 [yes] got;post=200 posted application/json;delete=204", TestApp.text(c).trim());
        } finally {
            // Stops the app even when an assertion fails, so its port is freed.
            app.stop();
        }
    }
}
