/*
 * Checks the argument and state rules of the tasks by calling Main.run inside the test JVM, so
 * exit codes come back as return values and everything printed lands in one captured buffer. Each
 * test builds app directories in a temp dir with a fixed port and context root and never runs a
 * server. The global context and the standard streams are saved before each test and restored
 * after it, since the tasks run in the same JVM as the tests.
 */
package zero.management.tasks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.Main;
import zero.core.context.Context;
import zero.core.context.GlobalContext;

/** The command line rules of the tasks, run in-process through zero.core.Main. */
class TaskRulesTest {

    @TempDir
    Path ws;

    private Context saved;
    private PrintStream out;
    private PrintStream err;
    /**
     * One buffer for both stdout and stderr; zero() clears it before each run so output() holds
     * only the last task's text.
     */
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        saved = GlobalContext.getContext();
        out = System.out;
        err = System.err;
        // Autoflush is on, so printed lines reach the buffer without an explicit flush.
        PrintStream ps = new PrintStream(captured, true, StandardCharsets.UTF_8);
        System.setOut(ps);
        System.setErr(ps);
    }

    @AfterEach
    void restore() {
        System.setOut(out);
        System.setErr(err);
        GlobalContext.setContext(saved);
    }

    /**
     * Same layout as a runnable app: config dir, empty resolved.properties, ivy.xml depending on
     * zero.core, and zero.config with the given port and the context root in quotes.
     */
    private Path app(String name, int port, String contextRoot) throws IOException {
        Path dir = ws.toRealPath().resolve(name);
        Files.createDirectories(dir.resolve("config"));
        Files.createDirectories(dir.resolve(".zero/private"));
        Files.writeString(dir.resolve(".zero/private/resolved.properties"), "");
        Files.writeString(dir.resolve("config/ivy.xml"), "<ivy-module version=\"2.0\"><info organisation=\"zero\" module=\"x\"/>"
                + "<dependencies><dependency org=\"zero\" name=\"zero.core\" rev=\"2.0.0\"/></dependencies></ivy-module>");
        Files.writeString(dir.resolve("config/zero.config"), "/config/http/port = " + port + "\n/config/contextRoot = \""
                + contextRoot + "\"\n");
        return dir;
    }

    /**
     * Puts -apphome first, then the given args in order; (dir, "status", "-bad") becomes
     * ["-apphome=dir", "status", "-bad"].
     */
    private int zero(Path dir, String... args) {
        captured.reset();
        String[] all = new String[args.length + 1];
        all[0] = "-apphome=" + dir;
        System.arraycopy(args, 0, all, 1, args.length);
        return Main.run(all);
    }

    private String output() {
        return captured.toString(StandardCharsets.UTF_8);
    }

    @Test
    void statusOfAStoppedAppAndBadOptions() throws Exception {
        Path app = app("app", 18301, "");
        // Status of an app that is not running exits 3 and prints STOPPED with no success message;
        // stop on it exits 0.
        assertEquals(3, zero(app, "status"));
        assertTrue(output().contains("STOPPED"), output());
        assertFalse(output().contains("successful"), output());

        assertEquals(0, zero(app, "stop"));
        assertTrue(output().contains("STOPPED"), output());

        // Unknown options and extra words exit 1 and print the task's usage.
        assertEquals(1, zero(app, "status", "-bad"));
        assertTrue(output().contains("Unknown option: -bad") && output().contains("Usage: zero status"), output());
        assertEquals(1, zero(app, "stop", "extra"));
        assertTrue(output().contains("Usage: zero stop"), output());

        // A directory without app files, and recycle on a stopped app, both exit 1.
        Files.createDirectories(ws.resolve("plain"));
        assertEquals(1, zero(ws.resolve("plain"), "status"));
        assertEquals(1, zero(app, "recycle"));
    }

    @Test
    void startWithoutSupervisorFails() throws Exception {
        Path app = app("app", 18302, "");
        // The -G option before the task name points the zso dependency at a dir that does not
        // exist, so start must exit 1 and leave no supervisor pid file.
        assertEquals(1, zero(app, "-G=/config/dependencies/zero.management.zso=\"" + ws + "/none\"", "start"));
        assertFalse(Files.exists(app.resolve(".zero/private/zso/zso.pid")));
    }

    @Test
    void modproxyGenerateAndMerge() throws Exception {
        Path a = app("a", 18311, "/my-shop");
        Path b = app("b", 18312, "/my-shop");
        Path conf = ws.resolve("conf");
        Files.createDirectories(conf);

        // modproxy needs a subcommand and generate needs -o; each missing or unknown piece exits 1
        // with the usage.
        assertEquals(1, zero(a, "modproxy"));
        assertTrue(output().contains("Usage: zero modproxy"), output());
        assertEquals(1, zero(a, "modproxy", "bogus"));
        assertTrue(output().contains("Usage: zero modproxy"), output());
        assertEquals(1, zero(a, "modproxy", "generate"));
        assertTrue(output().contains("Usage: zero modproxy"), output());

        // Both apps use the /my-shop root on different ports; the generated file must hold a
        // ProxyPass to that port and root.
        assertEquals(0, zero(a, "modproxy", "generate", "-o=" + conf.resolve("a.conf")));
        assertEquals(0, zero(b, "modproxy", "generate", "-o=" + conf.resolve("b.conf")));
        String generated = Files.readString(conf.resolve("a.conf"));
        assertTrue(generated.matches("(?s).*ProxyPass http://[^ ]+:18311/my-shop\\s.*"), generated);

        // Merging with -balancer must give exactly one balancer block named after the root plus
        // Cluster, with a route member for each input.
        assertEquals(0, zero(a, "modproxy", "merge", "-balancer", "-o=" + conf.resolve("m.conf"),
                conf.resolve("a.conf").toString(), conf.resolve("b.conf").toString()));
        String merged = Files.readString(conf.resolve("m.conf"));
        // Splitting with limit -1 keeps trailing empties, so pieces minus one is the number of
        // occurrences.
        assertEquals(1, merged.split("<Proxy balancer://my-shopCluster>", -1).length - 1, merged);
        assertTrue(merged.contains(":18311/my-shop route=") && merged.contains(":18312/my-shop route="), merged);
    }
}
