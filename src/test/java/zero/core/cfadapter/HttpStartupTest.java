/*
 * Starts a throw-away app through TestApp and talks to it over raw sockets to check four start-up
 * and shutdown paths: a stop request while a handler is still running, request logging when the
 * body breaks off or the log directory is gone, HTTPS settings without a password, and a port that
 * is already bound. Replies are parsed with HttpServerTest.Response.read. The static latch is
 * state shared between the Slow handler and the first test.
 */
package zero.core.cfadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import zero.core.DaemonManager;
import zero.core.Main;
import zero.core.TestApp;
import zero.core.context.GlobalContext;

/**
 * Start-up paths of the server: HTTPS settings without a password, and a port in use.
 */
public class HttpStartupTest {

    /**
     * Slow.onGET counts this down so the test knows the request is inside the handler before it
     * asks for a stop; with a count of one it stays open after the first request.
     */
    static final CountDownLatch entered = new CountDownLatch(1);

    /** A request still running when the stop comes. */
    public static class Slow {
        /**
         * Sleeps 1.5 s after signalling, which leaves a window in which the stop arrives while the
         * request is still running; the header and body are written only after the sleep, so a 200
         * with "slow done" shows the request was not cut off.
         */
        public void onGET() throws Exception {
            entered.countDown();
            Thread.sleep(1500);
            GlobalContext.zput("/request/headers/out/Content-Type", "text/plain");
            ((java.io.PrintWriter) GlobalContext.zget("/request/writer")).print("slow done");
        }
    }

    @Test
    void stopLetsTheRunningRequestFinishThenClosesThePort() throws Exception {
        // The condition limits Slow to GET /slow; the handler class is given by its binary name
        // with "$" and a ".class" suffix.
        TestApp app = new TestApp(Files.createTempDirectory("zero-http-stop").toFile(), "/config/handlers += [{\"events\": \"GET\","
                + " \"handler\": \"zero.core.cfadapter.HttpStartupTest$Slow.class\", \"conditions\": \"/request/path == /slow\"}]\n")
                .start();
        try (Socket s = new Socket("127.0.0.1", app.port)) {
            s.getOutputStream().write("GET /slow HTTP/1.1\r\nHost: x\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // Waits at most 10 s until the handler has been entered, so the stop below lands
            // during the sleep.
            entered.await(10, TimeUnit.SECONDS);
            // The stop is asked for while Slow sleeps; the response read afterwards must still be
            // complete.
            DaemonManager.requestStop();
            HttpServerTest.Response r = HttpServerTest.Response.read(s.getInputStream(), false);
            assertEquals(200, r.status);
            assertEquals("slow done", r.text());
        }
        // Waits up to 30 s for the app's thread to end; exit code 0 and a refused connection then
        // show the port closed only after the request finished.
        app.thread.join(30000);
        assertEquals(0, app.exitCode.get());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", app.port).close());
    }

    @Test
    void requestLoggingAnswersWhenTheBodyBreaksOffOrTheLogCannotBeCreated() throws Exception {
        File logDir = Files.createTempDirectory("zero-request-log").toFile();
        TestApp app = new TestApp(Files.createTempDirectory("zero-http-reqlog").toFile(),
                "/config/requestLogging = true\n/config/instanceLogDir = \"" + logDir + "\"\n");
        app.write("public/index.html", "hi\n");
        app.start();
        // Two rounds: the first logs into an existing directory, the second after that directory
        // and its files are removed, and both must still get the file.
        for (int i = 0; i < 2; i++) {
            if (i == 1) { // the second request finds no log directory
                for (File f : logDir.listFiles()) {
                    f.delete();
                }
                logDir.delete();
            }
            try (Socket s = new Socket("127.0.0.1", app.port)) {
                // The 20 s read timeout keeps a hung server from blocking the test indefinitely.
                s.setSoTimeout(20000);
                // Content-Length says 10 but only 5 body bytes are sent, so the body breaks off;
                // the server must still answer 200 with the static file.
                s.getOutputStream().write("GET /index.html HTTP/1.1\r\nHost: x\r\nContent-Length: 10\r\n\r\n01234"
                        .getBytes(StandardCharsets.ISO_8859_1));
                // Half-closes the socket so the server sees end of stream instead of waiting for
                // the missing 5 bytes; the input side stays open for the reply.
                s.shutdownOutput();
                HttpServerTest.Response r = HttpServerTest.Response.read(s.getInputStream(), false);
                assertEquals(200, r.status);
                assertEquals("hi\n", r.text());
            }
        }
        app.stop();
        assertEquals(0, app.exitCode.get());
    }

    @Test
    void httpsWithoutPasswordStaysOffAndHttpServes() throws Exception {
        // The HTTPS port comes from freePort; the sslconfig names a key store but gives no
        // password.
        int sslPort = TestApp.freePort();
        TestApp app = new TestApp(Files.createTempDirectory("zero-http-nopw").toFile(), "/config/https/port = " + sslPort
                + "\n/config/https/sslconfig = {\"keyStore\": \"config/none.p12\", \"keyStoreType\": \"PKCS12\"}\n").start();
        try (Socket s = new Socket("127.0.0.1", app.port)) {
            // Plain HTTP still serves: an unknown path gets 404, sent as HTTP/1.0 without a Host
            // header.
            s.getOutputStream().write("GET /missing HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            assertEquals(404, HttpServerTest.Response.read(s.getInputStream(), false).status);
        }
        // Nothing listens on the HTTPS port, so a connect is refused.
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", sslPort).close());
        app.stop();
        assertEquals(0, app.exitCode.get());
    }

    @Test
    void portInUseFailsWithNonZeroExitCode() throws IOException {
        // The app is configured but not started; the test then binds its port itself so Main.run
        // finds it taken.
        TestApp app = new TestApp(Files.createTempDirectory("zero-http-busy").toFile(), "");
        try (ServerSocket busy = new ServerSocket(app.port)) {
            // Main.run is called directly with -apphome and "run" and must return a non-zero code.
            assertNotEquals(0, Main.run(new String[] { "-apphome=" + app.dir, "run" }));
        }
    }
}
