/*
 * Starts one app with an HTTP and an HTTPS port, a keystore made by keytool, response compression,
 * access logging and three request handlers. Tests write raw HTTP to a socket and parse the reply
 * with Response. All tests share the server that start launches and stop ends, and stop also
 * checks the exit code and that the port is closed. One test drives CompressedResponse directly
 * instead of over the network.
 */
package zero.core.cfadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import zero.core.TestApp;
import zero.core.context.GlobalContext;
import zero.core.security.util.XOREncoder;
import zero.network.internal.buffermgmt.impl.ZeroByteBufferPoolManagerImpl;
import zero.network.vendor.buffermgmt.ZeroByteBuffer;

/**
 * The HTTP/HTTPS server of a real app, started the way "run" starts it, on loopback ports.
 */
public class HttpServerTest {

    /**
     * Plain ASCII, so its char count equals its byte count, which the Content-Length checks rely
     * on.
     */
    static final String INDEX = "<html><body>hello index</body></html>\n";
    /**
     * Static so one server serves every test in the class.
     */
    static TestApp app;
    static int port;
    static int sslPort;

    /** Echoes the request body and the form parameter "a". */
    public static class Echo {
        /**
         * Reads the whole request body, which for a chunked request is already de-chunked, and
         * answers "got:" plus that body. Content-Type is set before the first write.
         */
        public void onPOST() throws IOException {
            InputStream in = GlobalContext.zget("/request/input");
            byte[] body = in.readAllBytes();
            OutputStream out = GlobalContext.zget("/request/outputStream");
            GlobalContext.zput("/request/headers/out/Content-Type", "text/plain");
            out.write(("got:" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes "head:" and then the app's file data.txt through the response stream. */
    public static class SendFile {
        /**
         * The output stream is the adapter's own ByteArrayOutputStream type, which can write a
         * File. The response must be "head:" followed by the file bytes.
         */
        public void onGET() throws IOException {
            zero.core.cfadapter.ByteArrayOutputStream out = GlobalContext.zget("/request/outputStream");
            GlobalContext.zput("/request/headers/out/Content-Type", "text/plain");
            out.write("head:".getBytes(StandardCharsets.UTF_8));
            out.write(new File((String) GlobalContext.zget("/config/root"), "data.txt"));
        }
    }

    /** Prints the form field "a" and the content of the uploaded file "f". */
    public static class Upload {
        public void onPOST() throws IOException {
            // Each field name maps to an array of maps, and the "path" entry of the first one
            // names where the uploaded file's bytes were stored.
            Map<String, Map<String, String>[]> files = GlobalContext.zget("/request/files");
            String f = new String(Files.readAllBytes(new File(files.get("f")[0].get("path")).toPath()), StandardCharsets.UTF_8);
            GlobalContext.zput("/request/headers/out/Content-Type", "text/plain");
            ((PrintWriter) GlobalContext.zget("/request/writer")).print("a=" + GlobalContext.zget("/request/params/a") + " f=" + f);
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The HTTPS port is picked here; TestApp picks the HTTP one.
        sslPort = TestApp.freePort();
        // The keystore path is relative to the app directory, and its password is given in
        // XOREncoder's encoded form. Each handler is chosen by event and a /request/path
        // condition.
        app = new TestApp(Files.createTempDirectory("zero-http-test").toFile(), "/config/https/port = " + sslPort + "\n"
                + "/config/https/sslconfig = {\"keyStore\": \"config/key.p12\", \"keyStorePassword\": \""
                + XOREncoder.encode("secret123") + "\", \"keyStoreType\": \"PKCS12\"}\n"
                + "/config/compressResponse = true\n/config/accessLogging = true\n"
                + "/config/handlers += [{\"events\": \"POST\", \"handler\": \"zero.core.cfadapter.HttpServerTest$Echo.class\","
                + " \"conditions\": \"/request/path == /echo\"},"
                + " {\"events\": \"GET\", \"handler\": \"zero.core.cfadapter.HttpServerTest$SendFile.class\","
                + " \"conditions\": \"/request/path == /sendfile\"},"
                + " {\"events\": \"POST\", \"handler\": \"zero.core.cfadapter.HttpServerTest$Upload.class\","
                + " \"conditions\": \"/request/path == /upload\"}]\n");
        port = app.port;
        String keyStore = new File(app.dir, "config/key.p12").getPath();
        // Uses keytool from the running JDK to write an RSA key pair with a self-signed
        // certificate to the keystore path named in the config.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "zero",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keyStore, "-storepass", "secret123", "-keypass", "secret123").redirectErrorStream(true).start();
        // Stderr is merged into stdout and drained so the process cannot block on a full pipe;
        // keytool must exit with 0.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        app.write("public/index.html", INDEX);
        app.write("public/docs/index.html", "docs\n");
        // Started last, so the keystore and the public files already exist.
        app.start();
    }

    @AfterAll
    static void stop() throws Exception {
        app.stop();
        // run returns 0 after a requested stop, and the HTTP port then refuses connections.
        assertEquals(0, app.exitCode.get());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
    }

    @Test
    void getServesFileAndConditionalRequestsGive304() throws Exception {
        Response r = request("GET / HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        assertEquals(200, r.status);
        assertEquals(INDEX, r.text());
        // Exactly "text/html", with no charset parameter.
        assertEquals("text/html", r.headers.get("content-type"));
        String etag = r.headers.get("etag");
        String lastModified = r.headers.get("last-modified");
        assertNotNull(etag);
        assertNotNull(lastModified);
        assertTrue(r.headers.get("server").length() > 0);
        // Sending back the ETag in If-None-Match gives 304 with an empty body. Sending back
        // Last-Modified in If-Modified-Since gives 304 as well.
        r = request("GET /index.html HTTP/1.1\r\nHost: localhost\r\nIf-None-Match: " + etag + "\r\nConnection: close\r\n\r\n");
        assertEquals(304, r.status);
        assertEquals(0, r.body.length);
        r = request("GET /index.html HTTP/1.1\r\nHost: localhost\r\nIf-Modified-Since: " + lastModified
                + "\r\nConnection: close\r\n\r\n");
        assertEquals(304, r.status);
    }

    @Test
    void keepAliveServesHeadAndGetOnOneConnection() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // Both requests are written at once on one connection. HEAD is read with noBody
            // because its Content-Length describes a body that is not sent.
            out.write("HEAD /index.html HTTP/1.1\r\nHost: localhost\r\n\r\nGET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n"
                    .getBytes(StandardCharsets.ISO_8859_1));
            Response head = Response.read(in, true);
            assertEquals(200, head.status);
            assertEquals(String.valueOf(INDEX.length()), head.headers.get("content-length"));
            // A kept-alive HTTP/1.1 response carries no Connection header.
            assertNull(head.headers.get("connection"));
            Response get = Response.read(in, false);
            assertEquals(200, get.status);
            assertEquals(INDEX, get.text());
        }
    }

    @Test
    void directoryWithoutSlashRedirects() throws Exception {
        // A directory path without a trailing slash gets a 301 to the slashed path. The URL is
        // built from the Host header, port included, and keeps the query string.
        Response r = request("GET /docs?x=1 HTTP/1.1\r\nHost: localhost:" + port + "\r\nConnection: close\r\n\r\n");
        assertEquals(301, r.status);
        assertEquals("http://localhost:" + port + "/docs/?x=1", r.headers.get("location"));
        // An HTTP/1.0 request without Host on the slashed path serves that directory's index.html.
        assertEquals("docs\n", request("GET /docs/ HTTP/1.0\r\n\r\n").text());
    }

    @Test
    void postToStaticFileGives405WithErrorPage() throws Exception {
        // A static file allows only GET and HEAD, so POST gives 405, an Allow header and an error
        // page mentioning 405.
        Response r = request("POST /index.html HTTP/1.1\r\nHost: localhost\r\nContent-Length: 3\r\nConnection: close\r\n\r\nabc");
        assertEquals(405, r.status);
        assertEquals("GET, HEAD", r.headers.get("allow"));
        assertTrue(r.text().contains("405"), r.text());
    }

    @Test
    void missingFileGives404AsHtmlOrJson() throws Exception {
        Response r = request("GET /nope.html HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        assertEquals(404, r.status);
        assertTrue(r.text().contains("<h1>Error 404</h1>"), r.text());
        // A JSON request Content-Type switches the error body from HTML to JSON.
        r = request("GET /nope.html HTTP/1.1\r\nHost: localhost\r\nContent-Type: application/json\r\nConnection: close\r\n\r\n");
        assertEquals(404, r.status);
        assertTrue(r.headers.get("content-type").startsWith("application/json"));
        assertTrue(r.text().startsWith("{\"status\": 404"), r.text());
    }

    @Test
    void deflateWhenAccepted() throws Exception {
        // With deflate accepted, Content-Length equals the compressed body size.
        // InflaterInputStream reads the zlib format, which must give back INDEX.
        Response r = request("GET /index.html HTTP/1.1\r\nHost: localhost\r\nAccept-Encoding: deflate\r\nConnection: close\r\n\r\n");
        assertEquals("deflate", r.headers.get("content-encoding"));
        assertEquals(String.valueOf(r.body.length), r.headers.get("content-length"));
        byte[] plain = new InflaterInputStream(new java.io.ByteArrayInputStream(r.body)).readAllBytes();
        assertEquals(INDEX, new String(plain, StandardCharsets.UTF_8));
        // q=0 refuses deflate, so the response comes back uncompressed.
        r = request("GET /index.html HTTP/1.1\r\nHost: localhost\r\nAccept-Encoding: deflate;q=0\r\nConnection: close\r\n\r\n");
        assertNull(r.headers.get("content-encoding"));
        assertEquals(INDEX, r.text());
    }

    @Test
    void compressedOutputIsHandedOnOnceBufSizeBuildsUp() throws IOException {
        // Random data with the fixed seed 1 barely compresses, so output builds up over 20 calls
        // of 8192 bytes (163840 in all).
        CompressedResponse cr = new CompressedResponse("deflate");
        Random random = new Random(1);
        long handedOn = 0;
        for (int i = 0; i < 20; i++) {
            byte[] data = new byte[8192];
            random.nextBytes(data);
            // out is null when nothing is handed on in that call.
            ZeroByteBuffer[] out = cr.compressBytes(new ZeroByteBuffer[] { ZeroByteBufferPoolManagerImpl.getRef().wrap(data) }, false);
            for (int j = 0; out != null && j < out.length; j++) {
                handedOn += out[j].remaining();
            }
            // After every call, the bytes the deflater has produced but not yet handed on stay
            // below bufSize.
            assertTrue(cr.deflater.getTotalOut() - handedOn < cr.bufSize, "held back after call " + i);
        }
    }

    @Test
    void fileWrittenToTheResponseFollowsTheBytesBeforeItAndStaysIntact() throws Exception {
        // Written to the app directory, which SendFile reaches through /config/root.
        app.write("data.txt", "file content\n");
        Response r = request("GET /sendfile HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        assertEquals("head:file content\n", r.text());
        r = request("GET /sendfile HTTP/1.1\r\nHost: localhost\r\nAccept-Encoding: deflate\r\nConnection: close\r\n\r\n");
        // Compressed output must also decompress to the same bytes in the same order.
        assertEquals("head:file content\n", new String(new InflaterInputStream(new java.io.ByteArrayInputStream(r.body)).readAllBytes(),
                StandardCharsets.UTF_8));
        // Sending the file leaves it unchanged on disk.
        assertEquals("file content\n", Files.readString(new File(app.dir, "data.txt").toPath()));
    }

    @Test
    void multipartWithParameterAfterBoundaryOrWithoutFinalLineBreak() throws Exception {
        // Field "a" is 1 and file "f" holds "hello". The two cases differ in a charset parameter
        // after the boundary and a line break after the closing boundary.
        String body = "--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--XyZ\r\n"
                + "Content-Disposition: form-data; name=\"f\"; filename=\"u.txt\"\r\n\r\nhello\r\n--XyZ--";
        for (String[] c : new String[][] { { "boundary=XyZ; charset=UTF-8", body + "\r\n" }, { "boundary=XyZ", body } }) {
            Response r = request("POST /upload HTTP/1.1\r\nHost: localhost\r\nContent-Type: multipart/form-data; " + c[0]
                    + "\r\nContent-Length: " + c[1].length() + "\r\nConnection: close\r\n\r\n" + c[1]);
            assertEquals(200, r.status, c[0]);
            assertEquals("a=1 f=hello", r.text());
        }
    }

    @Test
    void chunkedBodyAfter100Continue() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            // With Expect: 100-continue, the server must answer an interim 100 before the client
            // sends the chunked body.
            out.write(("POST /echo HTTP/1.1\r\nHost: localhost\r\nExpect: 100-continue\r\nTransfer-Encoding: chunked\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            // Read with noBody because a 100 response has no body.
            assertEquals(100, Response.read(in, true).status);
            // Chunks of 3 and 2 bytes, the second with an extension ";x=y", then the zero-size
            // chunk and the empty line that end the body, giving "abcde".
            out.write("3\r\nabc\r\n2;x=y\r\nde\r\n0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            Response r = Response.read(in, false);
            assertEquals(200, r.status);
            assertEquals("got:abcde", r.text());
        }
    }

    @Test
    void httpsServesTheSameFile() throws Exception {
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Accepts any certificate chain, so keytool's self-signed certificate passes.
        ctx.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] c, String a) {
            }

            public void checkServerTrusted(X509Certificate[] c, String a) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        } }, null);
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + sslPort + "/").openConnection();
        c.setSSLSocketFactory(ctx.getSocketFactory());
        // Accepts any host name, since the certificate names localhost while the URL uses
        // 127.0.0.1.
        c.setHostnameVerifier((h, sess) -> true);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertEquals(INDEX, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void accessLogGetsOneApacheLinePerRequest() throws Exception {
        // The query log=1 makes this request's log line easy to find.
        request("GET /index.html?log=1 HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        File log = new File(app.dir, "logs/access.log");
        String line = null;
        // The line may appear after the response is read, so the log is polled up to 50 times, 100
        // ms apart.
        for (int i = 0; i < 50 && line == null; i++) {
            if (log.isFile()) {
                for (String l : Files.readAllLines(log.toPath())) {
                    if (l.contains("/index.html?log=1")) {
                        line = l;
                    }
                }
            }
            Thread.sleep(100);
        }
        assertNotNull(line, "no access log line");
        // One line in common log format: client address, "- -", bracketed time, quoted request
        // line, status and byte count.
        assertTrue(line.matches("127\\.0\\.0\\.1 - - \\[[^\\]]+\\] \"GET /index.html\\?log=1 HTTP/1.1\" 200 \\d+"), line);
    }

    @Test
    void malformedRequestGives400() throws Exception {
        // A request line without a path and version gives 400. So does an encoded ".." segment
        // that would lead out of the public root to the config.
        assertEquals(400, request("NONSENSE\r\n\r\n").status);
        assertEquals(400, request("GET /%2e%2e/config/zero.config HTTP/1.1\r\nHost: x\r\n\r\n").status);
    }

    // ---- helpers

    static Response request(String raw) throws IOException {
        // A 20-second read timeout makes a server that never answers fail the read instead of
        // hanging. ISO-8859-1 turns each char into one byte.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            s.getOutputStream().write(raw.getBytes(StandardCharsets.ISO_8859_1));
            // A request starting with HEAD is read without a body.
            return Response.read(new BufferedInputStream(s.getInputStream()), raw.startsWith("HEAD"));
        }
    }

    /** A response read off the wire: status, headers (lower-case names) and the de-framed body. */
    static class Response {
        int status;
        /**
         * Header names are lower-cased; a repeated header keeps only its last value.
         */
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        byte[] body;

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        static Response read(InputStream in, boolean noBody) throws IOException {
            Response r = new Response();
            // The status is the second space-separated token of the status line, such as 200 in
            // "HTTP/1.1 200 OK".
            r.status = Integer.parseInt(line(in).split(" ")[1]);
            for (String l = line(in); !l.isEmpty(); l = line(in)) {
                int c = l.indexOf(':');
                // Reads until the empty line that ends the headers; a line without ':' throws
                // StringIndexOutOfBoundsException.
                r.headers.put(l.substring(0, c).toLowerCase(), l.substring(c + 1).trim());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // HEAD, 304 and 100 responses carry no body, so nothing is read.
            if (noBody || r.status == 304 || r.status == 100) {
                // none
            } else if ("chunked".equals(r.headers.get("transfer-encoding"))) {
                // Each chunk is a hex size line, that many bytes, then a CRLF line. Size 0 ends
                // the loop. For example, "3\r\nabc\r\n0\r\n\r\n" gives "abc".
                for (int n = Integer.parseInt(line(in).split(";")[0], 16); n > 0; n = Integer.parseInt(line(in), 16)) {
                    body.write(in.readNBytes(n));
                    line(in);
                }
                // Consumes the empty line after the last chunk; trailers are not expected.
                line(in);
            } else if (r.headers.containsKey("content-length")) {
                // readNBytes may return fewer bytes if the stream ends first.
                body.write(in.readNBytes(Integer.parseInt(r.headers.get("content-length"))));
            } else {
                // With no framing, the body runs until the server closes, which Connection: close
                // makes happen.
                body.write(in.readAllBytes());
            }
            r.body = body.toByteArray();
            return r;
        }

        static String line(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            // Reads byte by byte up to LF and drops CR, so each byte maps to one char as
            // ISO-8859-1. Reaching the end of the stream before LF throws.
            for (int c = in.read(); c != '\n'; c = in.read()) {
                if (c == -1) {
                    throw new IOException("end of stream after: " + sb);
                }
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return sb.toString();
        }
    }
}
