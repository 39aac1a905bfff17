package zero.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.DaemonManager;
import zero.core.Main;

/**
 * A script of an app served by the project's own server calls other scripts of the same app
 * through the connection API.
 */
public class ConnectionServerTest {

    @TempDir
    File app;

    private void write(String path, String text) throws Exception {
        File f = new File(app, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void scriptCallsGetPostAndDeleteOnTheServer() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String base = "http://127.0.0.1:" + port;
        write("config/zero.config", "/config/http/port = " + port + "\n");
        write("public/target.groovy", "def onGET() { request.headers.out.'X-Answer' = 'yes'; print 'got' }\n"
                + "def onPOST() { print \"posted ${zget('/request/headers/in/Content-Type')}\" }\n"
                + "def onDELETE() { request.status = 204 }\n");
        write("public/call.groovy", "import zero.core.connection.Connection\n"
                + "def g = Connection.doGET('" + base + "/target.groovy')\n"
                + "print \"get=${g.responseStatus} ${g.getResponseHeader('X-Answer')} ${g.responseBodyAsString};\"\n"
                + "g.close()\n"
                + "def p = Connection.doPOST('" + base + "/target.groovy', ['Content-Type': ['application/json']], '{\"a\":1}')\n"
                + "print \"post=${p.responseStatus} ${p.responseBodyAsString};\"\n"
                + "p.close()\n"
                + "def d = Connection.doDELETE('" + base + "/target.groovy')\n"
                + "print \"delete=${d.responseStatus}\"\n"
                + "d.close()\n");
        Thread server = new Thread(() -> Main.run(new String[] { "-apphome=" + app.getPath(), "run" }));
        server.setDaemon(true);
        server.start();
        try {
            long end = System.currentTimeMillis() + 30000;
            while (true) {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    break;
                } catch (Exception e) {
                    assertTrue(System.currentTimeMillis() < end && server.isAlive(), "server did not start");
                    Thread.sleep(100);
                }
            }
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/call.groovy").openConnection();
            assertEquals(200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                assertEquals("get=200 [yes] got;post=200 posted application/json;delete=204",
                        new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
        } finally {
            DaemonManager.requestStop();
            server.join(30000);
        }
    }
}
