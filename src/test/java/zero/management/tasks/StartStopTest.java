/*
 * Drives the runtime's command line end to end: each task runs as a separate java process on
 * zero.core.Main with the test's classpath, against an app directory built in a temp dir with a
 * free HTTP port. The tests check exit codes and printed text, probe the server over HTTP and a
 * raw socket, and read the supervisor and server pid files under .zero/private to tell whether
 * processes came, stayed or went. The app and port fields are set by newApp and read by every
 * helper and by the cleanup, so each test must call newApp first.
 */
package zero.management.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command line tasks as a user runs them, each in its own JVM: start (through the zso
 * stand-in), status, stats, recycle, stop, on an app in a temp dir.
 */
class StartStopTest {

    @TempDir
    Path ws;

    private Path app;
    private int port;

    /**
     * Picks a port by binding port 0 and closing the socket right away, so the port is free for
     * the server; the app gets a config dir, an empty resolved.properties, an ivy.xml depending on
     * zero.core, and a zero.config with that port and a maxStopTime of 20.
     */
    private Path newApp() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The real path resolves any symlinks in the temp dir, so the -apphome value has none.
        app = ws.toRealPath().resolve("app");
        Files.createDirectories(app.resolve("config"));
        Files.createDirectories(app.resolve(".zero/private"));
        Files.writeString(app.resolve(".zero/private/resolved.properties"), "");
        Files.writeString(app.resolve("config/ivy.xml"), "<ivy-module version=\"2.0\"><info organisation=\"zero\" module=\"app\"/>"
                + "<dependencies><dependency org=\"zero\" name=\"zero.core\" rev=\"2.0.0\"/></dependencies></ivy-module>");
        Files.writeString(app.resolve("config/zero.config"), "/config/http/port = " + port + "\n/config/maxStopTime = 20\n");
        return app;
    }

    /**
     * Runs only if a test left the supervisor pid file behind, for example after a failed
     * assertion; a stop with -force keeps the started processes from outliving the test.
     */
    @AfterEach
    void killLeftovers() throws Exception {
        if (app != null && Files.exists(pidFile("zso"))) {
            zero("stop", "-force");
        }
    }

    private Path pidFile(String which) {
        // The supervisor keeps its pid under zso, the server under instance/0; any name other than
        // zso selects the server file.
        return which.equals("zso") ? app.resolve(".zero/private/zso/zso.pid") : app.resolve(".zero/private/instance/0/zero.pid");
    }

    /** Runs "zero <args>" in the app dir; returns exit code and output. */
    private Object[] zero(String... args) throws Exception {
        // Uses the java binary of the running JVM and the test's classpath, so the task runs the
        // same classes in a fresh process; -apphome comes before the task arguments.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "zero.core.Main", "-apphome=" + app));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(app.toFile()).redirectErrorStream(true).start();
        // Reads the output to its end before waitFor, with stderr merged in; the result is
        // Object[]{Integer exit code, String output}.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] {p.waitFor(), out};
    }

    /**
     * Returns the HTTP status of one request; a refused connection surfaces as an IOException,
     * which waitForNewPid reads as not listening yet.
     */
    private int get(String path, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        c.setRequestMethod(method);
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    /**
     * Polls every 200 ms, at most 100 times (about 20 s), until the server pid file holds a
     * non-empty pid other than old and the port answers a GET; returns that pid or fails the test.
     */
    private String waitForNewPid(String old) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(200);
            if (Files.exists(pidFile("zero"))) {
                String pid = Files.readString(pidFile("zero")).trim();
                if (!pid.isEmpty() && !pid.equals(old)) {
                    try {
                        get("/", "GET");
                        return pid;
                    } catch (IOException e) {
                        // not listening yet
                    }
                }
            }
        }
        throw new AssertionError("no new server process after " + old);
    }

    /**
     * True when a TCP connect to the port succeeds, meaning something still listens there.
     */
    private boolean portOpen() {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void startStatusStatsRecycleStop() throws Exception {
        newApp();
        Object[] r = zero("start");
        assertEquals(0, r[0], (String) r[1]);
        assertTrue(((String) r[1]).contains("http://"), (String) r[1]);
        assertTrue(get("/", "GET") > 0);
        String pid = Files.readString(pidFile("zero")).trim();

        // A second start on a running app must exit nonzero and say already started.
        r = zero("start");
        assertNotEquals(0, r[0], (String) r[1]);
        assertTrue(((String) r[1]).contains("already started"), (String) r[1]);

        r = zero("status");
        assertEquals(0, r[0], (String) r[1]);
        assertTrue(((String) r[1]).contains("STARTED"), (String) r[1]);

        // A DELETE on the app's management URL is refused with 403, and status still reads
        // STARTED; the regex keeps only the word after "status: ".
        assertEquals(403, get("/opsmanager/application/_self", "DELETE"));
        assertEquals("STARTED", ((String) zero("status")[1]).replaceAll("(?s).*status: (\\w+).*", "$1"));

        r = zero("stats");
        assertEquals(0, r[0], (String) r[1]);
        assertTrue(((String) r[1]).contains("instanceRequests"), (String) r[1]);

        // Recycle must replace the server process but keep the supervisor, so the supervisor pid
        // is read before and compared after.
        String zsoPid = Files.readString(pidFile("zso")).trim();
        r = zero("recycle");
        assertEquals(0, r[0], (String) r[1]);
        String newPid = waitForNewPid(pid);
        assertEquals(zsoPid, Files.readString(pidFile("zso")).trim());

        r = zero("stop");
        assertEquals(0, r[0], (String) r[1]);
        assertTrue(((String) r[1]).contains("STOPPED"), (String) r[1]);
        // After stop nothing listens on the port, both pid files are gone and the recycled server
        // is dead; ProcessHandle.of is empty for a vanished pid, which counts as not alive.
        assertFalse(portOpen());
        assertFalse(Files.exists(pidFile("zso")));
        assertFalse(Files.exists(pidFile("zero")));
        assertFalse(ProcessHandle.of(Long.parseLong(newPid)).map(ProcessHandle::isAlive).orElse(false));

        // Status of a stopped app exits 3, and a second stop still reports STOPPED.
        r = zero("status");
        assertEquals(3, r[0], (String) r[1]);
        assertTrue(((String) r[1]).contains("STOPPED"), (String) r[1]);
        assertTrue(((String) zero("stop")[1]).contains("STOPPED"));
    }

    @Test
    void maxRequestsRecyclesTheServer() throws Exception {
        newApp();
        // The -G override sets maxRequests to 3, so three requests should make the server recycle
        // on its own, seen as a new pid in the server pid file.
        Object[] r = zero("start", "-G=/config/zso/recycle/maxRequests=3");
        assertEquals(0, r[0], (String) r[1]);
        String pid = Files.readString(pidFile("zero")).trim();
        // Responses are not checked; only the count of requests matters.
        for (int i = 0; i < 3; i++) {
            get("/", "GET");
        }
        waitForNewPid(pid);
        assertEquals(0, zero("stop")[0]);
    }
}
