/*
 * Exercises Connection over FTP against an in-process FakeFtpServer: an upload then download round
 * trip, login taken from protocol parameters instead of the URL, and a failed login. Each test
 * gets a fresh server on a free loopback port with a UnixFakeFileSystem holding only the /in
 * directory. setUp creates and starts it and tearDown stops it, so no files carry over between
 * tests. url builds addresses from the port the server actually bound, which is known only after
 * start().
 */
package zero.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockftpserver.core.session.Session;
import org.mockftpserver.core.socket.ServerSocketFactory;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

public class FtpTransportTest {

    /** Binds the control and the passive data sockets to 127.0.0.1 only. */
    static class LoopbackFtpServer extends FakeFtpServer {
        final ServerSocketFactory loopback = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

        LoopbackFtpServer() {
            // Replacing the server's own factory covers the control socket only; passive data
            // sockets come from each session, handled in createSession.
            serverSocketFactory = loopback;
        }

        @Override
        protected Session createSession(Socket socket) {
            Session session = super.createSession(socket);
            try {
                // Each new session holds its own serverSocketFactory for PASV data sockets, so it
                // is overwritten reflectively every time; otherwise data connections would use the
                // library's default binding.
                Field field = session.getClass().getDeclaredField("serverSocketFactory");
                field.setAccessible(true);
                field.set(session, loopback);
            } catch (ReflectiveOperationException e) {
                // createSession declares no checked exceptions, so the reflective failure is
                // rethrown unchecked rather than letting the session continue with the default
                // factory.
                throw new IllegalStateException(e);
            }
            return session;
        }
    }

    @TempDir
    Path appDir;

    private LoopbackFtpServer server;
    private UnixFakeFileSystem fileSystem;

    @BeforeEach
    void setUp() throws Exception {
        ConnectionTestSupport.loadApp(appDir, "");
        server = new LoopbackFtpServer();
        // Port 0 lets the system pick a free port; getServerControlPort reports the real one once
        // the server has started.
        server.setServerControlPort(0);
        // Home directory / so that paths such as /in/a.txt resolve from the root of the fake file
        // system.
        server.addUserAccount(new UserAccount("user", "pw", "/"));
        fileSystem = new UnixFakeFileSystem();
        fileSystem.add(new DirectoryEntry("/in"));
        server.setFileSystem(fileSystem);
        server.start();
    }

    @AfterEach
    void tearDown() {
        server.stop();
    }

    private String url(String userInfo, String path) {
        return "ftp://" + userInfo + "@127.0.0.1:" + server.getServerControlPort() + path;
    }

    @Test
    void putStoresTheBodyAndGetBringsItBack() throws Exception {
        // The response is closed at once and the upload is checked straight in the fake file
        // system, independent of Connection's download code.
        Connection.doPUT(url("user:pw", "/in/a.txt"), "hello ftp").close();
        FileEntry stored = (FileEntry) fileSystem.getEntry("/in/a.txt");
        try (InputStream in = stored.createInputStream()) {
            assertEquals("hello ftp", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }

        // Reading back through GET then checks the download path on its own.
        Connection.Response get = Connection.doGET(url("user:pw", "/in/a.txt"));
        assertEquals("hello ftp", new String(get.getResponseBodyAsBytes(), StandardCharsets.UTF_8));
        get.close();
    }

    @Test
    void credentialsFromTheProtocolParameters() throws Exception {
        // No user info in this URL, so the login can only come from the userid and password
        // entries set below for the ftp protocol.
        Connection connection = new Connection("ftp://127.0.0.1:" + server.getServerControlPort() + "/in/b.txt", Connection.Operation.PUT);
        java.util.Map<String, Object> parameters = new java.util.HashMap<String, Object>();
        parameters.put("userid", "user");
        parameters.put("password", "pw");
        connection.setProtocolConfiguration("ftp", parameters);
        connection.setRequestBody("via parameters");
        // getResponse performs the upload; both the response and the connection are closed before
        // the file is looked for.
        connection.getResponse().close();
        connection.close();
        assertTrue(fileSystem.exists("/in/b.txt"));
    }

    @Test
    void wrongPasswordFailsWithTheServersReason() {
        // The failure may surface in doGET or while reading the body, so both calls sit inside the
        // lambda.
        Exception e = assertThrows(Exception.class, () -> Connection.doGET(url("user:wrong", "/in/a.txt")).getResponseBodyAsString());
        // the JDK FTP client reports the 530 reply as "Invalid username/password"
        assertTrue(e instanceof IOException && e.getMessage().contains("password"), e.toString());
    }
}
