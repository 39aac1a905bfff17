package zero.core.context.zones;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.TestApp;
import zero.core.context.GlobalContext;

/**
 * The /user zone of an app served by the real server, with an idle timeout of 2 seconds.
 */
public class UserZoneTest {

    @TempDir
    File dir;
    TestApp app;

    @BeforeEach
    void start() throws Exception {
        app = new TestApp(dir, "/config/userZone/idleTimeout = 2\n/config/userZone/invalidationTimeout = 60\n"
                + "/config/handlers += [{\"events\": \"GET\", \"handler\": \"zero.core.context.zones.UserZoneTest$Cart.class\"}]\n")
                .start();
    }

    @AfterEach
    void stop() throws Exception {
        app.stop();
    }

    /** Adds the item parameter to /user/cart and answers with the cart in X-Cart. */
    public static class Cart {
        @SuppressWarnings("unchecked")
        public void onGET() {
            String item = GlobalContext.zget("/request/params/item");
            if (item != null) {
                List<String> cart = GlobalContext.zget("/user/cart", new ArrayList<String>());
                cart.add(item);
                GlobalContext.zput("/user/cart", cart);
            }
            GlobalContext.zput("/request/headers/out/X-Cart", String.valueOf((Object) GlobalContext.zget("/user/cart")));
        }
    }

    /** Returns {X-Cart, zsessionid set (or null)}. */
    String[] get(String query, String session) throws Exception {
        HttpURLConnection c = app.send("GET", "/cart" + query, null, "Cookie", session == null ? null : "zsessionid=" + session);
        assertEquals(200, c.getResponseCode());
        String set = null;
        List<String> cookies = c.getHeaderFields().get("Set-Cookie");
        for (String sc : cookies == null ? new ArrayList<String>() : cookies) {
            if (sc.startsWith("zsessionid=") && !sc.contains("Max-Age=0")) {
                set = sc.substring("zsessionid=".length(), sc.indexOf(';'));
            }
        }
        return new String[] { c.getHeaderField("X-Cart"), set };
    }

    @Test
    void valueIsKeptPerSessionAndSurvivesARestart() throws Exception {
        String session = get("?item=apple", null)[1];
        assertNotNull(session);
        assertEquals("[apple, pear]", get("?item=pear", session)[0]);
        assertEquals("[apple, pear]", get("", session)[0]);
        assertEquals("null", get("", null)[0]);

        stop();
        System.setProperty("zero.firstrun", "false");
        try {
            start();
        } finally {
            System.clearProperty("zero.firstrun");
        }
        assertEquals("[apple, pear]", get("", session)[0]);
    }

    @Test
    void forgedOrMalformedIdGetsANewSession() throws Exception {
        String good = get("?item=apple", null)[1];
        for (String forged : new String[] { "abc", "", "..", "a/b", "zsessionid", "x.y.z", "a".repeat(300) }) {
            assertEquals("null", get("", forged)[0], forged);
            String[] fresh = get("?item=pear", forged);
            assertNotNull(fresh[1], forged);
            assertNotEquals(forged, fresh[1]);
            assertEquals("[pear]", get("", fresh[1])[0], forged);
        }
        assertEquals("[apple]", get("", good)[0], "other sessions are untouched");
    }

    @Test
    void idleSessionIsReaped() throws Exception {
        String session = get("?item=apple", null)[1];
        File dir = new File(app.dir, ".zero/private/zones/user/" + session);
        assertTrue(dir.isDirectory());
        Thread.sleep(3500);
        assertFalse(dir.exists(), "the reaper removed the session's files");
        assertEquals("null", get("", session)[0]);
    }
}
