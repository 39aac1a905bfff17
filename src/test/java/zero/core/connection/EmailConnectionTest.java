/*
 * Sends mail through EmailConnection and Connection to a local server and inspects what arrives.
 * Each test gets a GreenMail SMTP server on a free loopback port and an app whose default SMTP
 * connection points to it; the TLS test adds its own SMTPS server and config, and the refusal test
 * uses a hand-written socket server that rejects the recipient. Received messages are read back
 * with Jakarta Mail to check subject, sender, recipient and MIME parts.
 */
package zero.core.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

public class EmailConnectionTest {

    @TempDir
    Path appDir;

    /**
     * Created and started in setUp and stopped in tearDown, so each test sees only its own
     * messages.
     */
    private GreenMail greenMail;

    @BeforeEach
    void setUp() throws Exception {
        // Port 0 with dynamicPort lets the system pick a free port; the chosen number is read back
        // into the config.
        greenMail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
        greenMail.start();
        // "+=" merges host and port into the SMTP defaults, so an EmailConnection without its own
        // protocol configuration goes to GreenMail.
        ConnectionTestSupport.loadApp(appDir, "/config/connection/defaults/smtp += {\"hostname\": \"127.0.0.1\", \"port\": "
                + greenMail.getSmtp().getPort() + "}\n");
    }

    @AfterEach
    void tearDown() {
        greenMail.stop();
    }

    @Test
    void mailWithAnAttachmentArrivesWithItsParts() throws Exception {
        EmailConnection mail = new EmailConnection("mailto:bob@example.org");
        mail.setFromAddress("alice@example.org");
        // A subject with non-ASCII letters must survive header encoding unchanged.
        mail.setSubject("Report \u00e9t\u00e9");
        // The content holds a line with a single dot, which SMTP takes as end of data, so it must
        // be escaped on the wire for the body to arrive whole.
        mail.setContent("Hello Bob,\r\nthe report is attached.\r\n.\r\nBye");
        // The attachment makes the message multipart/mixed with two parts: the text body first,
        // the CSV second.
        mail.addAttachment("a;b;c\n1;2;3\n", "text/csv", "report.csv");
        Connection.Response response = mail.send();
        // The status is the SMTP reply text, checked for the 250 success code.
        assertTrue(response.getResponseStatus().startsWith("250"), response.getResponseStatus());
        response.close();
        mail.close();

        MimeMessage[] received = greenMail.getReceivedMessages();
        assertEquals(1, received.length);
        MimeMessage message = received[0];
        assertEquals("Report \u00e9t\u00e9", message.getSubject());
        assertEquals("alice@example.org", message.getFrom()[0].toString());
        assertEquals("bob@example.org", message.getAllRecipients()[0].toString());
        assertTrue(message.getContentType().startsWith("multipart/mixed"), message.getContentType());
        Multipart multipart = (Multipart) message.getContent();
        assertEquals(2, multipart.getCount());
        assertEquals("Hello Bob,\r\nthe report is attached.\r\n.\r\nBye", multipart.getBodyPart(0).getContent().toString());
        Part attachment = multipart.getBodyPart(1);
        assertEquals("report.csv", attachment.getFileName());
        assertEquals(Part.ATTACHMENT, attachment.getDisposition());
        assertEquals("a;b;c\n1;2;3\n", new String(attachment.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    @Test
    void preEncodedMimeBodyKeepsAllItsLines() throws Exception {
        // A plain Connection with a mailto: URI and POST also sends mail; the body is already MIME
        // multipart, declared by the request headers.
        Connection mail = new Connection("mailto:bob@example.org", Connection.Operation.POST);
        mail.addRequestHeader("MIME-Version", "1.0");
        mail.addRequestHeader("Content-Type", "multipart/mixed; boundary=\"b1\"");
        mail.setRequestBody("--b1\r\nContent-Type: text/plain\r\n\r\nline one\r\nline two\r\n--b1--\r\n");
        // No send method is called; the message is expected at GreenMail once getResponse has
        // returned.
        mail.getResponse().close();
        mail.close();
        Multipart multipart = (Multipart) greenMail.getReceivedMessages()[0].getContent();
        // Both body lines and the CRLF between them must arrive intact.
        assertEquals("line one\r\nline two", multipart.getBodyPart(0).getContent().toString());
    }

    @Test
    void implicitTlsWithAuthentication() throws Exception {
        // A second server speaking SMTP over implicit TLS, with a user account; it is stopped in
        // the finally block.
        GreenMail smtps = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS).dynamicPort());
        smtps.setUser("carol@example.org", "carol", "secret");
        smtps.start();
        try {
            // Reloads the app with an smtps config named "test" that sets
            // disableTrustVerification; the connection picks it through "smtpsConfig".
            ConnectionTestSupport.loadApp(appDir, "/config/connection/smtps/test = {\"trustStore\": \"none\", "
                    + "\"trustStorePassword\": \"none\", \"trustStoreType\": \"PKCS12\", \"disableTrustVerification\": true}\n");
            // The recipient is a bare address rather than a mailto: URI.
            EmailConnection mail = new EmailConnection("carol@example.org");
            java.util.Map<String, Object> smtp = new java.util.HashMap<String, Object>();
            smtp.put("hostname", "127.0.0.1");
            smtp.put("port", smtps.getSmtps().getPort());
            smtp.put("smtpsConfig", "test");
            smtp.put("userid", "carol");
            smtp.put("password", "secret");
            // Gives this connection its own host, port, smtps config name and credentials, which
            // match the GreenMail user.
            mail.setProtocolConfiguration("smtp", smtp);
            mail.setSubject("over TLS");
            mail.setContent("secret text");
            mail.send().close();
            mail.close();
            MimeMessage[] received = smtps.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("over TLS", received[0].getSubject());
            // Trimmed because the received text may end with a line break.
            assertEquals("secret text", received[0].getContent().toString().trim());
        } finally {
            smtps.stop();
        }
    }

    @Test
    void refusedRecipientFailsWithTheServersReply() throws Exception {
        // A loopback server on a free port, backlog one, that plays SMTP by hand.
        try (ServerSocket refusing = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket s = refusing.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    OutputStream out = s.getOutputStream();
                    out.write("220 test ESMTP\r\n".getBytes(StandardCharsets.US_ASCII));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Every command gets 250 except RCPT, which gets a permanent 550 refusal.
                        String reply = line.startsWith("RCPT") ? "550 5.1.1 <nobody@example.org>: Recipient address rejected" : "250 OK";
                        out.write((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
                    }
                } catch (Exception e) {
                    // the client has gone
                }
            });
            server.start();
            EmailConnection mail = new EmailConnection("nobody@example.org");
            java.util.Map<String, Object> smtp = new java.util.HashMap<String, Object>();
            smtp.put("hostname", "127.0.0.1");
            smtp.put("port", refusing.getLocalPort());
            mail.setProtocolConfiguration("smtp", smtp);
            mail.setContent("never delivered");
            // The refusal must surface as a ConnectionException whose message carries the server's
            // reply code.
            Exception e = assertThrows(Exception.class, () -> mail.send());
            assertTrue(e instanceof ConnectionException, e.toString());
            assertTrue(e.getMessage().contains("550 5.1.1"), e.getMessage());
            // Gives the server thread up to 5 s to end before its socket is closed.
            server.join(5000);
        }
    }
}
