/*
 * Checks the /user zone of a running TestApp through the example cart script: items persist per
 * zsessionid cookie and across a restart, a malformed or forged id gets a fresh session without
 * disturbing others, idle sessions are reaped, and the file store keeps data for a session that is
 * valid again. start and stop bracket each test, and the restart test calls them itself.
 */
package zero.core.context.zones;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.TestApp;

/**
 * The /user zone of an app served by the real server through the example's cart.groovy, with an idle
 * timeout of 2 seconds.
 */
public class UserZoneTest {

    @TempDir
    File dir;
    TestApp app;

    @BeforeEach
    void start() throws Exception {
        // idleSessionIsReaped waits out the 2-second idle timeout; 60 keeps invalidation out of
        // every test's span.
        app = new TestApp(dir, "/config/userZone/idleTimeout = 2\n/config/userZone/invalidationTimeout = 60\n");
        // The example script is read relative to the working directory.
        app.write("public/cart.groovy", new String(Files.readAllBytes(Paths.get("example/public/cart.groovy")), StandardCharsets.UTF_8));
        // Deletes the cart of whatever session the cookie names.
        app.write("public/drop.groovy", "zdelete('/user/cart')");
        app.start();
    }

    @AfterEach
    void stop() throws Exception {
        app.stop();
    }

    /** POSTs the item, or GETs without one; returns {cart, zsessionid set (or null)}. */
    String[] get(String item, String session) throws Exception {
        // A non-null item is POSTed in the query; a null item sends a plain GET.
        HttpURLConnection c = app.send(item == null ? "GET" : "POST", "/cart.groovy" + (item == null ? "" : "?item=" + item),
                null, "Cookie", session == null ? null : "zsessionid=" + session);
        assertEquals(200, c.getResponseCode());
        String set = null;
        List<String> cookies = c.getHeaderFields().get("Set-Cookie");
        for (String sc : cookies == null ? new ArrayList<String>() : cookies) {
            // Cookies with Max-Age=0 clear a session and are skipped, so set ends as the last live
            // zsessionid, or null.
            if (sc.startsWith("zsessionid=") && !sc.contains("Max-Age=0")) {
                set = sc.substring("zsessionid=".length(), sc.indexOf(';'));
            }
        }
        // The body is expected as cart=[...], so the prefix is cut off.
        return new String[] { TestApp.text(c).trim().substring("cart=".length()), set };
    }

    @Test
    void valueIsKeptPerSessionAndSurvivesARestart() throws Exception {
        String session = get("apple", null)[1];
        assertNotNull(session);
        assertEquals("[apple, pear]", get("pear", session)[0]);
        assertEquals("[apple, pear]", get(null, session)[0]);
        // No cookie means a new session and an empty cart.
        assertEquals("[]", get(null, null)[0]);

        stop();
        // Set only around the restart and cleared afterwards so no other test sees it.
        System.setProperty("zero.firstrun", "false");
        try {
            start();
        } finally {
            System.clearProperty("zero.firstrun");
        }
        assertEquals("[apple, pear]", get(null, session)[0]);
    }

    @Test
    void forgedOrMalformedIdGetsANewSession() throws Exception {
        String good = get("apple", null)[1];
        // Ids that are too short, empty, path-like, the cookie name itself, dotted, or 300
        // characters long.
        for (String forged : new String[] { "abc", "", "..", "a/b", "zsessionid", "x.y.z", "a".repeat(300) }) {
            assertEquals("[]", get(null, forged)[0], forged);
            assertEquals(200, app.send("GET", "/drop.groovy", null, "Cookie", "zsessionid=" + forged).getResponseCode(), forged);
            String[] fresh = get("pear", forged);
            assertNotNull(fresh[1], forged);
            // The forged id must be replaced, never adopted.
            assertNotEquals(forged, fresh[1]);
            assertEquals("[pear]", get(null, fresh[1])[0], forged);
        }
        // The real session still holds apple, so no forged id reached its data.
        assertEquals("[apple]", get(null, good)[0], "other sessions are untouched");
    }

    @Test
    void idleSessionIsReaped() throws Exception {
        String session = get("apple", null)[1];
        File dir = new File(app.dir, ".zero/private/zones/user/" + session);
        assertTrue(dir.isDirectory());
        // 3.5 seconds passes the 2-second idle timeout with time left for the reaper.
        Thread.sleep(3500);
        assertFalse(dir.exists(), "the reaper removed the session's files");
        assertEquals("[]", get(null, session)[0]);
    }

    @Test
    void cleanupKeepsASessionThatIsValidAgain() throws Exception {
        // The store is used directly here, with both timeouts at 60000, well beyond the test's
        // run.
        UserZoneFileStore store = new UserZoneFileStore(new File(dir, "store"), "user", ".ser");
        store.setTimeOuts(60000, 60000);
        store.newSession("s1");
        store.store("s1", "cart", new byte[] { 7 });
        // The stored byte 7 must still load after removeSession is called with true.
        store.removeSession("s1", true);
        assertArrayEquals(new byte[] { 7 }, store.load("s1", "cart"));
    }
}
