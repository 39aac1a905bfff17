/*
 * Sets up an app directory whose config names a free loopback port, runs Main.run "run" on a
 * daemon thread, and drives it over HTTP. Call start before send and stop after. stop asks
 * DaemonManager to end run, after which exitCode holds run's return value.
 */
package zero.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** An app in a dir, served by "run" in a thread on a free loopback port. */
public class TestApp {
    public final File dir;
    /**
     * Initialized before the constructor body runs, so the port exists when the config is written.
     */
    public final int port = freePort();
    /**
     * Stays -99 until Main.run returns.
     */
    public final AtomicInteger exitCode = new AtomicInteger(-99);
    public Thread thread;

    /** Writes config/zero.config: the HTTP port, then config. */
    public TestApp(File dir, String config) throws IOException {
        this.dir = dir;
        write("config/zero.config", "/config/http/port = " + port + "\n" + config);
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed again on return.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public void write(String path, String text) throws IOException {
        File f = new File(dir, path);
        // Creates missing parent folders such as config/ or public/docs/.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts "run" and waits until the port answers. */
    public TestApp start() throws Exception {
        // A daemon thread, so a server that never stops cannot keep the JVM alive.
        thread = new Thread(() -> exitCode.set(Main.run(new String[] { "-apphome=" + dir, "run" })));
        thread.setDaemon(true);
        thread.start();
        // Polls every 100 ms for up to 30 seconds. It fails early if run has already returned, for
        // example on a bad config.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(100)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return this;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !thread.isAlive()) {
                    throw new AssertionError("server did not start on " + port);
                }
            }
        }
    }

    public void stop() throws InterruptedException {
        DaemonManager.requestStop();
        // Waits at most 30 seconds; it does not check that the thread ended.
        thread.join(30000);
    }

    /** A request, redirects not followed; headers: name, value pairs (null values skipped). */
    public HttpURLConnection send(String method, String path, byte[] body, String... headers) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        // Redirects are not followed, so callers can inspect a 301 and its Location.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        // Headers come in name and value pairs; an odd count throws ArrayIndexOutOfBoundsException
        // at headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                c.setRequestProperty(headers[i], headers[i + 1]);
            }
        }
        if (body != null) {
            // Must be set before getOutputStream; writing the body sends the request.
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return c;
    }

    /** The response body (of the error stream from 400 on). */
    public static String text(HttpURLConnection c) throws IOException {
        // getErrorStream can return null when there is no body, which gives "".
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
