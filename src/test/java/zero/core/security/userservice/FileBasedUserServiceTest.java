package zero.core.security.userservice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Principal;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import zero.core.Main;
import zero.core.security.GroupImpl;
import zero.core.security.PrincipalImpl;

/**
 * The file registry and the "user" command-line task.
 */
public class FileBasedUserServiceTest {

    @TempDir
    Path app;

    private final List<String> logged = new ArrayList<String>();
    private final Logger cmdLogger = Logger.getLogger(UserServiceCommand.class.getName());
    private final Handler capture = new Handler() {
        public void publish(LogRecord r) { logged.add(r.getMessage()); }
        public void flush() { }
        public void close() { }
    };

    @BeforeEach
    void setUp() throws Exception {
        Files.createDirectories(app.resolve("config"));
        Files.write(app.resolve("config/zero.config"), new byte[0]);
        cmdLogger.addHandler(capture);
    }

    @AfterEach
    void tearDown() {
        cmdLogger.removeHandler(capture);
    }

    private String users() {
        return app.resolve("config/zero.users").toString();
    }

    /** Runs the task through zero.core.Main (cliTask, /event/args) and returns its exit code. */
    private int task(String task, String... args) throws Exception {
        List<String> all = new ArrayList<String>(List.of("-apphome=" + app, task));
        all.addAll(Arrays.asList(args));
        return Main.run(all.toArray(new String[0]));
    }

    @Test
    void createThenLoginThroughConfiguredRegistry() throws Exception {
        assertEquals(0, task("user", "-f", users(), "create", "ann", "secret", "admins", "staff"));
        String line = Files.readAllLines(app.resolve("config/zero.users")).get(0);
        assertTrue(line.matches("ann:\\{PBKDF2WithHmacSHA256\\}[0-9a-f]{32}\\$[0-9a-f]{64}:admins,staff"), line);
        // a record of the older unsalted form still logs in
        Files.writeString(app.resolve("config/zero.users"), line + "\nold:" + ToolBox.convertDigestToHexString(ToolBox.getDigest("MD5", "pw")) + ":staff\n");

        UserService us = UserServiceFactory.getUserService();
        assertTrue(us instanceof FileBasedUserService);
        Set<Principal> ps = us.login("ann", "secret");
        assertEquals(3, ps.size());
        assertTrue(ps.contains(new PrincipalImpl("ann")));
        assertTrue(ps.contains(new GroupImpl("admins")));
        assertTrue(ps.contains(new GroupImpl("staff")));
        assertTrue(us.login("ann", "wrong").isEmpty());
        assertTrue(us.login("bob", "secret").isEmpty());
        assertEquals(Set.of(new PrincipalImpl("old"), new GroupImpl("staff")), us.login("old", "pw"));
    }

    @Test
    void refusedNamesAndUnknownUsersLeaveTheFileAsItIs() throws Exception {
        FileBasedUserService us = new FileBasedUserService(Map.of("/config/security/userservice/file/pathToUserfile", users()));
        assertThrows(UserServiceException.class, () -> us.deleteUser("nobody"));
        assertFalse(Files.exists(app.resolve("config/zero.users")));
        assertTrue(us.addUser("ann", "secret", new String[] {"staff"}));
        List<String> file = Files.readAllLines(app.resolve("config/zero.users"));

        assertFalse(us.addUser("eve:x", "pw", null));
        assertFalse(us.addUser("eve", "pw", new String[] {"staff\nsales"}));
        assertFalse(us.addUser("eve", "pw", new String[] {"admins,staff"}));
        assertFalse(us.updateUser("ann", "pw", new String[] {"admins,staff"}));
        assertFalse(us.deleteUser("nobody"));
        assertFalse(us.updateUser("nobody", "", new String[0]));
        assertEquals(file, Files.readAllLines(app.resolve("config/zero.users")));
    }

    @Test
    void concurrentChangesAreAllKept() throws Exception {
        // many records, so that each change takes a while between reading and writing the file
        List<String> records = new ArrayList<String>();
        for (int i = 0; i < 50000; i++) {
            records.add("user" + i + ":0:staff");
        }
        Files.write(app.resolve("config/zero.users"), records);
        Thread[] threads = new Thread[2];
        for (int t = 0; t < threads.length; t++) {
            String prefix = "u" + t + "_";
            threads[t] = new Thread(() -> {
                for (int i = 0; i < 5; i++) {
                    try {
                        new FileBasedUserService(Map.of("/config/security/userservice/file/pathToUserfile", users()))
                                .addUser(prefix + i, "pw", null);
                    } catch (UserServiceException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) {
            t.join();
        }
        assertEquals(50010, Files.readAllLines(app.resolve("config/zero.users")).size());
    }

    @Test
    void updateChangesPasswordAndKeepsGroups() throws Exception {
        assertEquals(0, task("user", "-f", users(), "create", "ann", "secret", "admins"));
        assertEquals(0, task("user", "-f", users(), "update", "ann", "newpw"));
        FileBasedUserService us = new FileBasedUserService();
        assertTrue(us.login("ann", "secret").isEmpty());
        Set<Principal> ps = us.login("ann", "newpw");
        assertTrue(ps.contains(new GroupImpl("admins")), ps.toString());
        // a user without groups survives an update too
        assertEquals(0, task("user", "-f", users(), "create", "bob", "pw1"));
        assertEquals(0, task("user", "-f", users(), "update", "bob", "pw2"));
        assertEquals(Set.of(new PrincipalImpl("bob")), us.login("bob", "pw2"));
    }

    @Test
    void errorsExitOneWithTheReason() throws Exception {
        assertEquals(0, task("user", "-f", users(), "create", "ann", "secret"));
        assertEquals(1, task("user", "-f", users(), "create", "ann", "other"));
        assertTrue(logged.contains("LOGKEY_FILEBASED_CMD_CREATE_RESULT_FAILURE"), logged.toString());
        assertEquals(1, new FileBasedUserService().login("ann", "secret").size());

        logged.clear();
        assertEquals(1, task("user", "create", "bob"));
        assertEquals(List.of("LOGKEY_FILEBASED_CMD_USAGE"), usage());
        logged.clear();
        assertEquals(1, task("user", "-f", users(), "update", "nobody", "pw"));
        assertTrue(logged.contains("LOGKEY_FILEBASED_CMD_UPDATE_RESULT_FAILURE"), logged.toString());
        logged.clear();
        assertEquals(1, task("user", "-h"));
        assertEquals(List.of("LOGKEY_FILEBASED_CMD_USAGE"), usage());
        // the usage text is in the bundle
        assertTrue(cmdLogger.getResourceBundle().getString("LOGKEY_FILEBASED_CMD_USAGE").contains("create"));
    }

    private List<String> usage() {
        List<String> u = new ArrayList<String>(logged);
        u.retainAll(List.of("LOGKEY_FILEBASED_CMD_USAGE"));
        return u;
    }

    @Test
    void interactiveModeEndsAtEndOfInput() throws Exception {
        String script = users() + "\ncreate\ncarl\npw\nstaff\n\n";
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        try {
            int status = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> UserServiceCommand.startCommand(new String[0]));
            assertEquals(1, status);
        } finally {
            System.setIn(in);
        }
        assertEquals(2, new FileBasedUserService(Map.of("/config/security/userservice/file/pathToUserfile", users()))
                .login("carl", "pw").size());
    }
}
