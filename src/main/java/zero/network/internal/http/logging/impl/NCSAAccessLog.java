/*
 * Builds one NCSA common-format line for each finished request and passes it as ISO-8859-1 bytes
 * to the inherited file writer, which drops it until the log is started.
 */
package zero.network.internal.http.logging.impl;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import zero.network.internal.buffermgmt.impl.ZeroByteBufferImpl;
import zero.network.internal.http.channel.impl.HttpDateFormat;
import zero.network.internal.http.logging.AccessLog;
import zero.network.vendor.http.channel.HttpRequestMessage;
import zero.network.vendor.http.channel.HttpResponseMessage;

/**
 * The HTTP channel's own access log: one NCSA common-format line per request
 * (host - user [time] "request line" status bytes).
 */
public class NCSAAccessLog extends LoggerOffThread implements AccessLog {

    public NCSAAccessLog(String fileName) throws FileNotFoundException {
        super(fileName);
    }

    public void log(HttpRequestMessage req, HttpResponseMessage resp, String requestVersion, String userId,
            String remoteAddr, long numBytes) {
        StringBuilder sb = new StringBuilder(128);
        // A null userId prints as a dash, so the line always has the same number of fields.
        sb.append(remoteAddr).append(" - ").append(userId == null ? "-" : userId);
        sb.append(" [").append(HttpDateFormat.getRef().getNCSATime()).append("] \"");
        sb.append(req.getMethod()).append(' ').append(req.getRequestURI());
        // The query string is added back to the URI only when present, as in "GET /a?x=1
        // HTTP/1.1".
        if (req.getQueryString() != null) {
            sb.append('?').append(req.getQueryString());
        }
        sb.append(' ').append(requestVersion).append("\" ").append(resp.getStatusCodeAsInt()).append(' ');
        // A byte count of zero or less prints as a dash: 0 gives "200 -" and 512 gives "200 512".
        // Each line ends in CRLF.
        sb.append(numBytes > 0 ? Long.toString(numBytes) : "-").append("\r\n");
        // ISO-8859-1 encoding turns characters outside that charset into '?' bytes.
        log(new ZeroByteBufferImpl(ByteBuffer.wrap(sb.toString().getBytes(StandardCharsets.ISO_8859_1))));
    }
}
