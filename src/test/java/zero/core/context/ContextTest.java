/*
 * Tests the path-addressed store of Context through GlobalContext: # value paths into maps and
 * lists, listing and deleting by prefix, zpost appends and merges, stored command objects, the
 * per-thread request zone and the app zone kept on disk. setUp makes a new Context the global one
 * and initializes it with ConfigLoader over a temporary app directory, so each test starts from a
 * fresh store.
 */
package zero.core.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.config.ConfigLoader;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;
import zero.core.context.zones.RequestZoneHandler;
import zero.util.FirstElementArrayList;

public class ContextTest {

    @TempDir
    Path appDir;

    Context ctx;

    @BeforeEach
    void setUp() throws Exception {
        ctx = new Context();
        GlobalContext.setContext(ctx);
        ConfigLoader.initialize(appDir.toString(), ctx);
    }

    @Test
    void valuePathsReadIntoMapsAndLists() {
        Map<String, Object> ssl = new HashMap<String, Object>();
        ssl.put("keyStore", "ks.jks");
        ssl.put("list", new ArrayList<Object>(Arrays.asList("a", "b")));
        // The part after # addresses inside the stored value: a map key, or a list index as in
        // list/1.
        GlobalContext.zput("/config/https/sslconfig", ssl);
        assertEquals("ks.jks", GlobalContext.zget("/config/https/sslconfig#keyStore"));
        assertEquals("b", GlobalContext.zget("/config/https/sslconfig#list/1"));
        // A plain path segment past the stored node reaches the same entry as #keyStore.
        assertEquals("ks.jks", GlobalContext.zget("/config/https/sslconfig/keyStore"));
        assertNull(GlobalContext.zget("/config/https/sslconfig#missing"));
        // Index 5 is past the two-element list, so the default dflt is returned.
        assertEquals("dflt", GlobalContext.zget("/config/https/sslconfig#list/5", "dflt"));
        assertTrue(GlobalContext.zcontains("/config/https/sslconfig#keyStore"));
        assertFalse(GlobalContext.zcontains("/config/https/port"));

        // Writing through a value path changes the stored map itself, as the check on ssl shows.
        GlobalContext.zput("/config/https/sslconfig#keyStore", "other.jks");
        assertEquals("other.jks", ssl.get("keyStore"));
        // /config may hold other children, so subset keeps only https.
        assertEquals(Arrays.asList("https"), subset(GlobalContext.zlist("/config"), "https"));
        assertEquals(Arrays.asList("keyStore", "list"), GlobalContext.zlist("/config/https/sslconfig"));
    }

    @Test
    void listsAndDeletesByPathPrefix() {
        GlobalContext.zput("/tmp/a/b/c", 1);
        GlobalContext.zput("/tmp/a/d", 2);
        GlobalContext.zput("/tmp/a", 0);
        // The value stored at /tmp/a itself lists as the empty name beside children b and d;
        // sorted also checks there are exactly three.
        assertEquals(Arrays.asList("b", "d", ""), sorted(GlobalContext.zlist("/tmp/a"), "b", "d", ""));
        assertEquals(3, GlobalContext.zlist("/tmp/a", true).size());
        // With the recursive flag, everything below /tmp/a goes as well.
        GlobalContext.zdelete("/tmp/a", true);
        assertFalse(GlobalContext.zcontains("/tmp/a/b/c"));
        assertTrue(GlobalContext.zlist("/tmp/a").isEmpty());
    }

    @Test
    void postAppendsToListsMergesMapsAndFirstElementListsReadAsFirst() {
        FirstElementArrayList values = new FirstElementArrayList();
        values.add("x");
        GlobalContext.zput("/tmp/params/q", values);
        // #* addresses the list as a whole, so zpost appends y to it.
        GlobalContext.zpost("/tmp/params/q#*", "y");
        // A FirstElementArrayList read without a value path yields only its first element.
        assertEquals("x", GlobalContext.zget("/tmp/params/q"));
        assertEquals(Arrays.asList("x", "y"), GlobalContext.zget("/tmp/params/q#*"));

        GlobalContext.zpost("/tmp/m", new HashMap<String, Object>(Map.of("a", 1)));
        // zpost onto a stored map merges keys, giving a and b, size 2.
        GlobalContext.zpost("/tmp/m", Map.of("b", 2));
        assertEquals(2, ((Map<?, ?>) GlobalContext.zget("/tmp/m")).size());
        // The first segment must name a known zone; /nozone is rejected.
        assertThrows(IllegalArgumentException.class, () -> GlobalContext.zput("/nozone/x", 1));
    }

    @Test
    void storedCommandsAnswerForThemselves() {
        final List<Object> puts = new ArrayList<Object>();
        // A BaseCommandImpl stored at a path answers gets and puts itself instead of being read or
        // replaced.
        GlobalContext.zput("/tmp/cmd", new BaseCommandImpl() {
            @SuppressWarnings("unchecked")
            @Override
            public <T> T get(ParsedURI pu) {
                return (T) Arrays.asList("computed", pu.getValuePath());
            }

            @Override
            public <T, V> T put(ParsedURI pu, V value) {
                puts.add(value);
                return null;
            }
        });
        // The command returns [computed, valuePath], and #0 selects element 0.
        assertEquals("computed", GlobalContext.zget("/tmp/cmd#0"));
        // Goes to the command's put; the command stays stored.
        GlobalContext.zput("/tmp/cmd", "new");
        assertEquals(Arrays.asList("new"), puts);
        // zdump asks the command with no value path, so its second element prints as null.
        assertTrue(GlobalContext.zdump("/tmp").contains("/tmp/cmd = [computed, null]"));
    }

    @Test
    void requestZoneIsPerThreadAndKeepsHeadersAsLists() throws Exception {
        RequestZoneHandler request = (RequestZoneHandler) ctx.getZoneHandler("request");
        // Before activate, the request zone reads as null.
        assertNull(GlobalContext.zget("/request/x"));
        request.activate();
        GlobalContext.zput("/request/headers/out/X-A", "1");
        // Header values in the request zone are kept as lists, so 1 reads back as [1].
        assertEquals(Arrays.asList("1"), GlobalContext.zget("/request/headers/out/X-A"));
        Thread other = new Thread(() -> assertNull(GlobalContext.zget("/request/headers/out/X-A")));
        other.start();
        other.join();
        request.deactivate();
        assertFalse(request.isAvailable());
    }

    @Test
    void appZoneIsKeptOnDiskAcrossContexts() throws Exception {
        GlobalContext.zput("/app/counter", 5L);
        // The lock and unlock around the update are posted to the zone itself with the locked path
        // as value.
        GlobalContext.zpost("/app#lock", "/app/counter");
        GlobalContext.zput("/app/counter", 6L);
        GlobalContext.zpost("/app#unlock", "/app/counter");

        Context second = new Context();
        ConfigLoader.initialize(appDir.toString(), second);
        // A second Context over the same directory reads 6 back from disk.
        assertEquals(6L, (Long) second.zget("/app/counter"));
        // Each app value is stored as a file named after its path plus .ser.
        assertTrue(new File(appDir.toFile(), ".zero/private/zones/app/counter.ser").isFile());

        // Invalidating through the first context also clears what the second one sees.
        GlobalContext.zpost("/app#invalidate", Boolean.TRUE);
        assertNull(second.zget("/app/counter"));
    }

    private static List<String> subset(List<String> list, String... wanted) {
        List<String> result = new ArrayList<String>();
        for (String w : wanted) {
            if (list.contains(w)) {
                result.add(w);
            }
        }
        return result;
    }

    private static List<String> sorted(List<String> list, String... order) {
        assertEquals(order.length, list.size(), list.toString());
        return subset(list, order);
    }
}
