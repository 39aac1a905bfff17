/*
 * Runs Main.run end to end on a temporary app directory. Each run writes a config that registers
 * Lifecycle for the start, startDaemon and stop events, then records what the handler saw in the
 * static events list. The exit code and the recorded order together show how "run" starts, serves,
 * stops and reports errors.
 */
package zero.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.context.GlobalContext;

public class MainTest {

    /**
     * Synchronized because onStartDaemon adds from its own thread while the test reads the list.
     */
    static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public static class Lifecycle {
        public void onStart() {
            events.add("start");
        }

        public void onStartDaemon() {
            // Without a configured HTTP port, nothing is requested and run is not asked to stop
            // from here.
            final Long port = GlobalContext.zget("/config/http/port");
            if (port == null) {
                return;
            }
            // The request runs on a new thread so onStartDaemon can return and let the server
            // serve. requestStop afterwards is what ends run.
            new Thread(() -> {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
                    events.add("GET " + c.getResponseCode());
                } catch (IOException e) {
                    events.add("GET failed " + e);
                }
                DaemonManager.requestStop();
            }).start();
        }

        public void onStop() {
            // Records the runtime type of /event/timeout; both runs expect Integer.
            events.add("stop:" + GlobalContext.zget("/event/timeout").getClass().getSimpleName());
        }
    }

    @TempDir
    Path appDir;

    private int run(String config, String... args) throws Exception {
        Files.createDirectories(appDir.resolve("config"));
        Files.createDirectories(appDir.resolve("public"));
        Files.writeString(appDir.resolve("public/index.html"), "<html>hi</html>");
        // The handler entry is appended with "+=" after the given config line, so it adds to
        // /config/handlers.
        Files.writeString(appDir.resolve("config/zero.config"), config + "\n/config/handlers += [{\"events\": [\"start\", \"startDaemon\", \"stop\"],"
                + " \"handler\": \"" + Lifecycle.class.getName() + ".class\"}]\n");
        List<String> all = new ArrayList<String>();
        all.add("-apphome=" + appDir);
        all.addAll(List.of(args));
        // events is static, so it is cleared before each run.
        events.clear();
        return Main.run(all.toArray(new String[0]));
    }

    @Test
    void runServesUntilStoppedThenExitsWithTheExitCode() throws Exception {
        int port = TestApp.freePort();
        // With a port, run serves one GET, stops on request and returns 0, firing start, GET 200
        // and stop in that order.
        assertEquals(0, run("/config/http/port = " + port, "run"));
        assertEquals(List.of("start", "GET 200", "stop:Integer"), events);
        assertThrows(IOException.class, () -> new Socket("127.0.0.1", port).close(), "the port is closed after stop");

        // Without a port, run returns -1 and still fires start and stop.
        assertEquals(-1, run("# no HTTP port", "run"));
        assertEquals(List.of("start", "stop:Integer"), events);
    }

    @Test
    void unknownTaskOrOptionGivesUsageAndExitCodeOne() throws Exception {
        // An unknown task, an unknown option, a bad log level in either form, or no task at all
        // gives 1, and no handler runs.
        assertEquals(1, run("", "nosuchtask"));
        assertEquals(1, run("", "-x", "run"));
        assertEquals(1, run("", "-loglevel=NOPE", "run"));
        assertEquals(1, run("", "-loglevel:zero=NOPE", "run"));
        assertEquals(1, run(""));
        assertTrue(events.isEmpty());
    }
}
