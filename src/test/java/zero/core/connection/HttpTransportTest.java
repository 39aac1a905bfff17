/*
 * Drives Connection over HTTP and HTTPS against JDK servers started inside the test on the
 * loopback address. setUp starts an HttpServer on a free port whose single handler, answer,
 * replies per method. That lets the tests check status, headers, cookies and body round trips, a
 * streamed request body, destination rerouting with logging handlers, forward proxies, refused and
 * reset connections, read timeouts and the choice of trust store. Each test calls
 * ConnectionTestSupport.loadApp with its own configuration lines before connecting. Tests that
 * change destinations reset DestinationConfig both before and after, so a cached table never leaks
 * into another test.
 */
package zero.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import zero.core.connection.handlers.logger.SimpleJavaLoggerHandler;

public class HttpTransportTest {

    @TempDir
    Path appDir;

    private HttpServer server;
    private String base;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 picks a free port, read back into base; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context at / so every path, including /big and the rerouted /real, reaches answer.
        server.createContext("/", HttpTransportTest::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
    }

    /** GET: 200 "hello" with a header and a cookie; POST: 201 echoing the body; DELETE: 204. */
    private static void answer(HttpExchange exchange) throws IOException {
        // The request body is read for every method; only POST uses it, echoing it back.
        byte[] request = exchange.getRequestBody().readAllBytes();
        String method = exchange.getRequestMethod();
        byte[] body;
        int status;
        if ("POST".equals(method)) {
            status = 201;
            // Example: body {"name":"x"} with Content-Type application/json yields got
            // {"name":"x"} as application/json.
            body = ("got " + new String(request, StandardCharsets.UTF_8) + " as " + exchange.getRequestHeaders().getFirst("Content-Type")).getBytes(StandardCharsets.UTF_8);
        } else if ("DELETE".equals(method)) {
            status = 204;
            // A null body makes sendResponseHeaders receive -1, which the JDK server treats as no
            // response body, as a 204 requires.
            body = null;
        } else {
            status = 200;
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            body = ("hello " + exchange.getRequestURI() + (cookie == null ? "" : " " + cookie)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Allow", "GET, POST");
            // The JDK server normalizes header names to Content-type, so the client's lookup under
            // Content-Type checks case-insensitive header access.
            exchange.getResponseHeaders().add("content-type", "text/plain");
            exchange.getResponseHeaders().add("Set-Cookie", "session=abc; Path=/");
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        // Closing the exchange completes the response for the client.
        exchange.close();
    }

    @Test
    void getPostAndDeleteReachTheServer() throws Exception {
        ConnectionTestSupport.loadApp(appDir, "");
        Connection.Response get = Connection.doGET(base + "/a/b?x=1");
        assertEquals("200", get.getResponseStatus());
        assertEquals("GET, POST", get.getResponseHeader("Allow").get(0));
        assertEquals("text/plain", get.getResponseHeader("Content-Type").get(0), "sent as Content-type");
        // Parsed from the Set-Cookie value session=abc; Path=/ sent by answer.
        assertEquals("session", get.getResponseCookies().get(0).getName());
        assertEquals("hello /a/b?x=1", get.getResponseBodyAsString());
        get.close();

        Map<String, List<Object>> headers = new HashMap<String, List<Object>>();
        // Header values are mutable lists of Object, the map shape doPOST takes.
        headers.put("Content-Type", new ArrayList<Object>(Collections.singletonList("application/json")));
        Connection.Response post = Connection.doPOST(base + "/items", headers, "{\"name\":\"x\"}");
        assertEquals("201", post.getResponseStatus());
        assertEquals("got {\"name\":\"x\"} as application/json", post.getResponseBodyAsString());
        post.close();

        Connection.Response delete = Connection.doDELETE(base + "/items/1");
        assertEquals("204", delete.getResponseStatus());
        delete.close();
    }

    @Test
    void largeBodyThroughTheRequestStreamGoesChunked() throws Exception {
        ConnectionTestSupport.loadApp(appDir, "");
        // The body goes through the request stream instead of setRequestBody; the echoed text must
        // contain all 50000 bytes, so nothing written may be dropped.
        Connection connection = new Connection(base + "/big", Connection.Operation.POST);
        connection.addRequestHeader("Content-Type", "text/plain");
        OutputStream out = connection.getRequestBodyOutputStream();
        byte[] block = new byte[50000];
        java.util.Arrays.fill(block, (byte) 'z');
        out.write(block);
        // Closing the stream ends the body; getResponse comes only after that.
        out.close();
        Connection.Response response = connection.getResponse();
        assertEquals("got " + new String(block, StandardCharsets.US_ASCII) + " as text/plain", response.getResponseBodyAsString());
        connection.close();
    }

    /**
     * Checks that a handler class is accepted when it implements Handler only through a
     * sub-interface.
     */
    interface QuietHandler extends zero.core.connection.handlers.Handler {
    }

    /** A handler through an interface that extends Handler. */
    public static class DoNothingHandler implements QuietHandler {
        public void onRequest() {
        }

        public void onResponse() {
        }
    }

    @Test
    void destinationReroutesAndLogsRequestAndResponse() throws Exception {
        ConnectionTestSupport.loadApp(appDir, "/config/connection/destinations = {\"http://logical.test/*\": {"
                + "\"connection\": {\"target\": \"" + base + "/real\"},"
                + "\"handlers\": [{\"class\": \"zero.core.connection.handlers.logger.SimpleJavaLoggerHandler\"},"
                + " {\"class\": \"" + DoNothingHandler.class.getName() + "\"}]}}\n");
        // Cleared so the destination table is built from the configuration just loaded.
        zero.core.connection.config.DestinationConfig.resetDestinationConfigurations();
        final List<String> lines = new ArrayList<String>();
        // Collects the messages logged by SimpleJavaLoggerHandler's logger in memory.
        Handler capture = new Handler() {
            public void publish(LogRecord record) {
                lines.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger logger = Logger.getLogger(SimpleJavaLoggerHandler.class.getName());
        logger.addHandler(capture);
        try {
            Connection.Response response = Connection.doGET("http://logical.test/anything");
            // The answer shows the server saw /real, so the logical URL was rerouted.
            assertEquals("hello /real", response.getResponseBodyAsString());
            response.close();
        } finally {
            logger.removeHandler(capture);
            // Reset again so no later test sees this destination.
            zero.core.connection.config.DestinationConfig.resetDestinationConfigurations();
        }
        // Exactly two lines, request then response; DoNothingHandler must add none.
        assertEquals(2, lines.size(), lines.toString());
        assertTrue(lines.get(0).startsWith("request: GET"), lines.get(0));
        assertTrue(lines.get(1).contains("status:200"), lines.get(1));
    }

    @Test
    void invalidDestinationIsReportedOnEveryCall() throws Exception {
        // The destination's value is a string where a map is expected.
        ConnectionTestSupport.loadApp(appDir, "/config/connection/destinations = {\"http://logical.test/*\": \"not a map\"}\n");
        zero.core.connection.config.DestinationConfig.resetDestinationConfigurations();
        try {
            // Called twice: the error must be reported on each call, not only when the bad entry
            // is first read.
            for (int i = 0; i < 2; i++) {
                ConnectionException e = assertThrows(ConnectionException.class, () -> Connection.doGET(base + "/x"));
                assertTrue(e.getMessage().contains("not a map"), e.getMessage());
            }
        } finally {
            zero.core.connection.config.DestinationConfig.resetDestinationConfigurations();
        }
    }

    @Test
    void forwardProxyGetsTheAbsoluteTarget() throws Exception {
        // The proxy is the local test server, so its answer must echo the absolute URL of the
        // request.
        ConnectionTestSupport.loadApp(appDir, "/config/connection/defaults/http += {\"proxyHost\": \"127.0.0.1\", \"proxyPort\": "
                + server.getAddress().getPort() + "}\n");
        Connection.Response response = Connection.doGET("http://far.example/x");
        assertEquals("hello http://far.example/x", response.getResponseBodyAsString());
        response.close();
    }

    @Test
    void closedPortFailsWithAConnectionException() throws Exception {
        ConnectionTestSupport.loadApp(appDir, "");
        int port;
        // The socket is bound and closed again to get a port that nothing listens on afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/";
        ConnectionException e = assertThrows(ConnectionException.class, () -> Connection.doGET(url));
        assertTrue(e.getMessage().contains("Connection refused"), e.getMessage());
    }

    @Test
    void requestStreamThatCannotBeSentFailsTheSend() throws Exception {
        ConnectionTestSupport.loadApp(appDir, "");
        // Backlog 1; this socket accepts one client and then resets it.
        try (ServerSocket resetting = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Connection connection = new Connection("http://127.0.0.1:" + resetting.getLocalPort() + "/", Connection.Operation.POST);
            // accept below blocks until a client connects, so obtaining the request stream must
            // already have opened the connection.
            OutputStream out = connection.getRequestBodyOutputStream();
            try (Socket s = resetting.accept()) {
                // SO_LINGER with timeout 0 makes close send a TCP reset instead of a normal
                // shutdown.
                s.setSoLinger(true, 0);
            }
            // Gives the reset time to reach the client before it writes.
            Thread.sleep(200);
            out.write("lost".getBytes(StandardCharsets.UTF_8));
            // The lost write must surface as an IOException when the response is requested.
            assertThrows(IOException.class, () -> connection.getResponse());
            connection.close();
        }
    }

    @Test
    void readTimeoutEndsACallToASilentServer() throws Exception {
        // A readTimeout of 1 in the http defaults, far below the 5-second hold of the server
        // thread.
        ConnectionTestSupport.loadApp(appDir, "/config/connection/defaults/http += {\"readTimeout\": 1}\n");
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepts the connection and keeps it open for 5 seconds without answering.
            Thread holder = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    Thread.sleep(5000);
                } catch (Exception e) {
                    // done
                }
            });
            holder.start();
            long start = System.currentTimeMillis();
            IOException e = assertThrows(IOException.class, () -> Connection.doGET("http://127.0.0.1:" + silent.getLocalPort() + "/").getResponseStatus());
            assertTrue(e.toString().contains("timed out"), e.toString());
            // Under 4 seconds shows the read timeout ended the call, not the holder closing its
            // socket.
            assertTrue(System.currentTimeMillis() - start < 4000);
            // Interrupt ends the holder's sleep so it closes its socket and exits.
            holder.interrupt();
        }
    }

    @Test
    void httpsWithTheTrustStoreOfDefaultConfigAndWithAWrongOne() throws Exception {
        // the server's key store also serves as the client's trust store
        keytool("-genkeypair", "-alias", "server", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", "server.p12", "-storepass", "secret", "-keypass", "secret");
        // An unrelated key pair whose store cannot validate the server's certificate.
        keytool("-genkeypair", "-alias", "other", "-keyalg", "EC", "-dname", "CN=other", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", "other.p12", "-storepass", "secret", "-keypass", "secret");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(appDir.resolve("server.p12").toFile())) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "secret".toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the JDK defaults; the server only needs its
        // key.
        sslContext.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        https.createContext("/", HttpTransportTest::answer);
        https.start();
        try {
            String store = "\"trustStorePassword\": \"secret\", \"trustStoreType\": \"PKCS12\"}\n";
            // defaultConfig trusts server.p12 and serves the plain doGET; testWrongTrust trusts
            // only other.p12 and is picked by name below.
            ConnectionTestSupport.loadApp(appDir, "/config/connection/https/defaultConfig = {\"trustStore\": \""
                    + appDir.resolve("server.p12") + "\", " + store
                    + "/config/connection/https/testWrongTrust = {\"trustStore\": \"" + appDir.resolve("other.p12") + "\", " + store);
            String url = "https://127.0.0.1:" + https.getAddress().getPort() + "/secure";
            Connection.Response response = Connection.doGET(url);
            assertEquals("hello /secure", response.getResponseBodyAsString());
            response.close();

            Connection wrong = new Connection(url);
            // Selects the named https configuration for this connection only.
            wrong.setProtocolConfiguration("https", Collections.<String, Object>singletonMap("httpsConfig", "testWrongTrust"));
            ConnectionException e = assertThrows(ConnectionException.class, () -> wrong.getResponse());
            // The exact wording comes from the JDK's TLS code, so either PKIX or certificate is
            // accepted.
            assertTrue(e.getMessage().contains("PKIX") || e.getMessage().contains("certificate"), e.getMessage());
        } finally {
            https.stop(0);
        }
    }

    private void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        // Runs the keytool of the running JDK inside appDir, so the relative keystore names are
        // created there.
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).directory(appDir.toFile()).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Error output is merged and read fully before waitFor, so a full pipe cannot stall the
        // process, and it becomes the failure message.
        assertEquals(0, process.waitFor(), output);
    }
}
