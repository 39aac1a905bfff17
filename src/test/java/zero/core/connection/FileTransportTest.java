/*
 * Exercises the file: transport of Connection against a temporary app loaded before each test: PUT
 * writes, POST appends, GET reads with length and date headers, DELETE removes; it also streams a
 * request body and checks failure on a missing file and on a source stream that throws.
 */
package zero.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FileTransportTest {

    @TempDir
    Path appDir;

    @BeforeEach
    void setUp() throws Exception {
        ConnectionTestSupport.loadApp(appDir, "");
    }

    @Test
    void putPostGetDeleteOfAFileUnderTheAppRoot() throws Exception {
        // "~" stands for the app root, so the file lands at appDir/data/x.txt in a data directory
        // that did not exist before.
        Connection.Response put = Connection.doPUT("file:~/data/x.txt", "first\n");
        put.close();
        Connection.Response post = Connection.doPOST("file:~/data/x.txt", "second\n");
        post.close();
        File file = appDir.resolve("data/x.txt").toFile();
        assertEquals("first\nsecond\n", Files.readString(file.toPath()));

        Connection.Response get = Connection.doGET("file:~/data/x.txt");
        assertEquals("first\nsecond\n", get.getResponseBodyAsString());
        // 13 is the byte count of "first\nsecond\n": 6 plus 7.
        assertEquals("13", get.getResponseHeader("Content-Length").get(0).toString());
        assertNotNull(get.getResponseHeader("Last-Modified"));
        get.close();

        Connection.Response delete = Connection.doDELETE("file:~/data/x.txt");
        delete.close();
        assertFalse(file.exists());
    }

    @Test
    void bodyWrittenThroughTheRequestStream() throws Exception {
        // An absolute canonical path works as well as "~".
        Connection connection = new Connection("file:" + appDir.resolve("s.bin").toFile().getCanonicalPath(), Connection.Operation.PUT);
        OutputStream out = connection.getRequestBodyOutputStream();
        out.write("streamed".getBytes(StandardCharsets.UTF_8));
        // Closing the stream ends the body; getResponse then completes the write.
        out.close();
        connection.getResponse().close();
        connection.close();
        assertEquals("streamed", Files.readString(appDir.resolve("s.bin")));
    }

    @Test
    void getOfAMissingFileFails() throws Exception {
        // For a missing file the failure comes at the latest when the body is read, and its text
        // names the file.
        ConnectionException e = assertThrows(ConnectionException.class, () -> Connection.doGET("file:~/missing.txt").getResponseBodyAsString());
        assertTrue(e.toString().contains("missing.txt"), e.toString());
        // DELETE of a missing file fails at the latest when the status is read.
        assertThrows(ConnectionException.class, () -> Connection.doDELETE("file:~/missing.txt").getResponseStatus());
    }

    @Test
    void failedPutLeavesTheFileUnlocked() throws Exception {
        // A source that throws on the first read makes the PUT fail partway.
        InputStream failing = new InputStream() {
            public int read() throws IOException {
                throw new IOException("source gone");
            }
        };
        // The source's IOException reaches the caller.
        assertThrows(IOException.class, () -> Connection.doPUT("file:~/f.txt", failing));
        // The DELETE after the failed PUT must succeed and leave no file, which shows the PUT let
        // go of it.
        Connection.doDELETE("file:~/f.txt").close();
        assertFalse(appDir.resolve("f.txt").toFile().exists());
    }
}
