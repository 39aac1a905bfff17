/*
 * Writes config/zero.config into a temporary app directory, runs ConfigLoader.initialize against a
 * fresh Context and checks what the loader stores: typed scalars, multi-line JSON, appended lists,
 * keys derived from the app directory, and error messages that carry the file name and line of a
 * bad statement.
 */
package zero.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.context.Context;

public class ConfigLoaderTest {

    @TempDir
    Path appDir;

    /**
     * Each call rewrites the same file and loads into a new Context, so loads in one test share no
     * values; the loader's IOException reaches the caller.
     */
    private Context load(String config) throws IOException {
        Files.createDirectories(appDir.resolve("config"));
        Files.writeString(appDir.resolve("config/zero.config"), config);
        Context ctx = new Context();
        ConfigLoader.initialize(appDir.toString(), ctx);
        return ctx;
    }

    @Test
    void readsTypedValuesAppendsAndWritesDerivedKeys() throws IOException {
        // The sslconfig value spans several lines and holds a "]" inside a string, so the loader
        // must follow JSON nesting and quotes rather than end the statement at the first newline
        // or bracket.
        Context ctx = load("# comment\n"
                + "/config/http/port = 8080\n"
                + "/config/ratio = 0.5\n"
                + "/config/flag = true\n"
                + "/config/text = plain words\n"
                + "/config/https/sslconfig = {\n  \"keyStore\": \"a.jks\",\n  \"x\": [1, {\"y\": \"]\"}]\n}\n"
                + "/config/handlers += [{\"events\": \"GET\", \"handler\": \"a.B.class\"}]\n");
        // Whole numbers come back as Long and decimals as Double.
        assertEquals(8080L, (Long) ctx.zget("/config/http/port"));
        assertEquals(0.5, (Double) ctx.zget("/config/ratio"));
        assertEquals(Boolean.TRUE, ctx.zget("/config/flag"));
        assertEquals("plain words", ctx.zget("/config/text"));
        // "#" selects a key inside a JSON value and "/0" an index within its list.
        assertEquals("a.jks", ctx.zget("/config/https/sslconfig#keyStore"));
        assertEquals(1L, (Long) ctx.zget("/config/https/sslconfig#x/0"));

        List<Map<String, Object>> handlers = ctx.zget("/config/handlers");
        // "+=" appends, so the new entry is the last one.
        assertEquals("a.B.class", handlers.get(handlers.size() - 1).get("handler"));
        assertTrue(handlers.size() > 1, "the core module's handlers come first");

        // /config/root holds the canonical path, the first dependency is the app directory's own
        // name, and appLogDir is "logs" under the root.
        String root = appDir.toFile().getCanonicalPath();
        assertEquals(root, ctx.zget("/config/root"));
        assertEquals(appDir.toFile().getName(), ((List<?>) ctx.zget("/config/dependencies")).get(0));
        assertEquals(new File(root, "logs").getPath(), ctx.zget("/config/appLogDir"));
        assertTrue(new File((String) ctx.zget("/config/dependencies/zero.core"), "config/zero.config").isFile());
    }

    @Test
    void reportsTheLineOfABadStatement() {
        IOException e = assertThrows(IOException.class, () -> load("/config/a = 1\n\n/config/b = [1, 2\n"));
        assertTrue(e.getMessage().contains("zero.config:3"), e.getMessage());
        e = assertThrows(IOException.class, () -> load("http/port 80\n"));
        assertTrue(e.getMessage().contains(":1"), e.getMessage());
    }
}
