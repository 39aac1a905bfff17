package zero.core.cfadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import zero.core.DaemonManager;
import zero.core.Main;
import zero.core.context.GlobalContext;

/**
 * Start-up paths of the server: HTTPS settings without a password, and a port in use.
 */
public class HttpStartupTest {

    static final CountDownLatch entered = new CountDownLatch(1);

    /** A request still running when the stop comes. */
    public static class Slow {
        public void onGET() throws Exception {
            entered.countDown();
            Thread.sleep(1500);
            GlobalContext.zput("/request/headers/out/Content-Type", "text/plain");
            ((java.io.PrintWriter) GlobalContext.zget("/request/writer")).print("slow done");
        }
    }

    @Test
    void stopLetsTheRunningRequestFinishThenClosesThePort() throws Exception {
        int port = HttpServerTest.freePort();
        Path app = Files.createTempDirectory("zero-http-stop");
        Files.createDirectories(app.resolve("config"));
        Files.write(app.resolve("config/zero.config"), ("/config/http/port = " + port + "\n/config/handlers += [{\"events\": \"GET\","
                + " \"handler\": \"zero.core.cfadapter.HttpStartupTest$Slow.class\", \"conditions\": \"/request/path == /slow\"}]\n")
                .getBytes(StandardCharsets.UTF_8));
        AtomicInteger code = new AtomicInteger(-99);
        Thread t = HttpServerTest.startApp(app, code);
        HttpServerTest.waitForPort(port);
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write("GET /slow HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            entered.await(10, TimeUnit.SECONDS);
            DaemonManager.requestStop();
            HttpServerTest.Response r = HttpServerTest.Response.read(s.getInputStream(), false);
            assertEquals(200, r.status);
            assertEquals("slow done", r.text());
        }
        t.join(30000);
        assertEquals(0, code.get());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void httpsWithoutPasswordStaysOffAndHttpServes() throws Exception {
        int port = HttpServerTest.freePort();
        int sslPort = HttpServerTest.freePort();
        Path app = Files.createTempDirectory("zero-http-nopw");
        Files.createDirectories(app.resolve("config"));
        Files.write(app.resolve("config/zero.config"), ("/config/http/port = " + port + "\n/config/https/port = " + sslPort
                + "\n/config/https/sslconfig = {\"keyStore\": \"config/none.p12\", \"keyStoreType\": \"PKCS12\"}\n")
                .getBytes(StandardCharsets.UTF_8));
        AtomicInteger code = new AtomicInteger(-99);
        Thread t = HttpServerTest.startApp(app, code);
        HttpServerTest.waitForPort(port);
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.getOutputStream().write("GET /missing HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(404, HttpServerTest.Response.read(s.getInputStream(), false).status);
        }
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", sslPort).close());
        DaemonManager.requestStop();
        t.join(30000);
        assertEquals(0, code.get());
    }

    @Test
    void portInUseFailsWithNonZeroExitCode() throws IOException {
        try (ServerSocket busy = new ServerSocket(0)) {
            Path app = Files.createTempDirectory("zero-http-busy");
            Files.createDirectories(app.resolve("config"));
            Files.write(app.resolve("config/zero.config"),
                    ("/config/http/port = " + busy.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
            assertNotEquals(0, Main.run(new String[] { "-apphome=" + app, "run" }));
        }
    }
}
