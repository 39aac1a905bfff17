/*
 * Runs the encode and secretkey tasks through the same entry point the command line uses, against
 * a temporary app home, and captures what they log. The encode result must carry the XOR prefix,
 * differ from the plain value and decode back to it. The generated secret key is put into the
 * config and must let a token cookie be issued and then validated inside an active request zone.
 */
package zero.core.security.util;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.Main;
import zero.core.context.GlobalContext;
import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;
import zero.core.cookie.Cookie;
import zero.core.events.EventEngine;
import zero.core.security.encryption.SecretKeyGenerator;

/**
 * The "encode" and "secretkey" command-line tasks, run as zero.core.Main runs them.
 */
public class EncoderCommandTest {

    /**
     * A new folder for each test, so each run gets its own app home.
     */
    @TempDir
    Path app;

    /** Runs the task through zero.core.Main and returns the parameter of the INFO record logged with the given key. */
    private Object run(String task, List<String> args, Class<?> cls, String key) throws Exception {
        // Main.run is pointed at this folder with -apphome, so the folder gets a config directory
        // holding an empty zero.config.
        Files.createDirectories(app.resolve("config"));
        Files.write(app.resolve("config/zero.config"), new byte[0]);
        final List<LogRecord> records = new ArrayList<LogRecord>();
        // Collects every record logged on the task class's logger while the task runs; the handler
        // is removed in finally so a later run doesn't add to this list.
        Handler h = new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        };
        Logger logger = Logger.getLogger(cls.getName());
        logger.addHandler(h);
        List<String> all = new ArrayList<String>(List.of("-apphome=" + app, task));
        all.addAll(args);
        try {
            assertEquals(0, Main.run(all.toArray(new String[0])));
        } finally {
            logger.removeHandler(h);
        }
        // Takes the first record whose message equals the key: the message is a bundle key rather
        // than text, and the task's result is the record's first parameter.
        for (LogRecord r : records) {
            if (key.equals(r.getMessage())) {
                // the key has a text in the bundle
                assertNotNull(r.getResourceBundle().getString(key));
                return r.getParameters()[0];
            }
        }
        // fail always throws; the return only gives the method its value type.
        return fail("no " + key + " in " + records);
    }

    @Test
    void encodePrintsAnXorValueThatDecodesBack() throws Exception {
        String value = (String) run("encode", List.of("s3cret"), EncoderCommand.class, "ENCODER_KEY_INTERACTIVE_RESULT");
        assertTrue(value.startsWith("<xor>"), value);
        assertNotEquals("<xor>s3cret", value);
        assertEquals("s3cret", XOREncoder.decode(value));
    }

    @Test
    void secretKeyIsAcceptedBySimpleTokenService() throws Exception {
        String key = (String) run("secretkey", List.of(), SecretKeyGenerator.class, "SECRET_KEY_GENERATOR_RESULT");
        GlobalContext.zput("/config/security/secretKey", key);
        // Cast to the thread-local handler so the request zone can be activated on this thread;
        // the /request values below need the active zone, and the zone is deactivated in finally.
        ThreadLocalZoneHandlerImpl request = (ThreadLocalZoneHandlerImpl) GlobalContext.getContext().getZoneHandler("request");
        request.activate();
        try {
            GlobalContext.zput("/request/scheme", "http");
            GlobalContext.zput("/request/serverName", "localhost");
            GlobalContext.zput("/request/serverPort", 8080);
            GlobalContext.zput("/request/cookies/out", new ArrayList<Cookie>());
            // attachToken adds a cookie to /request/cookies/out. Copying those cookies into
            // /request/cookies/in under the SimpleToken name makes them look like cookies a client
            // sent back, so validateToken returns the username only if the generated key is
            // accepted.
            EventEngine.fire("attachToken", Map.of("username", "ann"));
            List<Cookie> out = GlobalContext.zget("/request/cookies/out");
            GlobalContext.zput("/request/cookies/in", Map.of("SimpleToken", new ArrayList<Cookie>(out)));
            assertEquals("ann", EventEngine.fire("validateToken", null).get("username"));
        } finally {
            request.deactivate();
        }
    }
}
