/*
 * Runs the supervisor config builder as a separate java process in a chosen working directory and
 * checks the files it writes under .zero/private/zso. One test gives it an app whose zero.config
 * holds jvmargs keyed by os.name, for the current OS and for a made-up one; the other runs it in
 * an empty dir and expects a usage error.
 */
package zero.management.zso.configbuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

    @TempDir
    Path ws;

    /**
     * The working directory is the builder's only input; it gets no arguments. Returns the exit
     * code and the merged output.
     */
    private Object[] run(Path dir) throws Exception {
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), Main.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Object[] {p.waitFor(), out};
    }

    @Test
    void writesTheSupervisorFilesOfTheApp() throws Exception {
        Path app = ws.toRealPath().resolve("app");
        Files.createDirectories(app.resolve("config"));
        Files.createDirectories(app.resolve(".zero/private"));
        Files.writeString(app.resolve(".zero/private/resolved.properties"), "");
        Files.writeString(app.resolve("config/ivy.xml"), "<ivy-module version=\"2.0\"><info organisation=\"zero\" module=\"app\"/>"
                + "<dependencies><dependency org=\"zero\" name=\"zero.core\" rev=\"2.0.0\"/></dependencies></ivy-module>");
        // Only the jvmargs under the running JVM's os.name should reach progArgs.config.
        Files.writeString(app.resolve("config/zero.config"), "/config/http/port = 18201\n"
                + "/config/zso/jvmargs/os.name/" + System.getProperty("os.name") + " = [\"-Xmx64m\"]\n"
                + "/config/zso/jvmargs/os.name/NoSuchOs = [\"-Xmx1m\"]\n");
        Object[] r = run(app);
        assertEquals(0, r[0], (String) r[1]);
        List<String> props = Files.readAllLines(app.resolve(".zero/private/zso/zso.properties"));
        assertTrue(props.contains("/config/http/port=18201"), props.toString());
        // pauseTime=-1 is expected although zero.config does not set it.
        assertTrue(props.contains("/config/zso/recycle/pauseTime=-1"), props.toString());
        List<String> args = Files.readAllLines(app.resolve(".zero/private/zso/progArgs.config"));
        assertTrue(args.contains("-Xmx64m") && !args.contains("-Xmx1m"), args.toString());
        // $ISFIRSTRUN must stay a literal placeholder in the file.
        assertTrue(args.contains("-Dzero.firstrun=$ISFIRSTRUN"), args.toString());
        // The command must end with the main class, then -apphome with the app's real path, then
        // run.
        int main = args.indexOf("zero.core.Main");
        assertEquals(List.of("-apphome=" + app, "run"), args.subList(main + 1, args.size()));
    }

    @Test
    void outsideAnAppPrintsTheUsage() throws Exception {
        Object[] r = run(ws);
        assertNotEquals(0, r[0]);
        assertTrue(((String) r[1]).contains("Usage"), (String) r[1]);
    }
}
