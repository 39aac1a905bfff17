/*
 * Opens one client connection to an HttpAddress. connect binds the local address if one is given
 * and connects within the timeout. For an SSL chain it may first send a CONNECT through a forward
 * proxy, and then layers an SSL client socket over the plain one. The final socket goes to an
 * HttpOutboundServiceContextImpl, which getChannelAccessor returns; before connect succeeds it
 * returns null. Any IOException in connect closes the socket before it is rethrown.
 */
package zero.network.internal.channel.framework.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import zero.network.internal.http.channel.outbound.impl.HttpOutboundServiceContextImpl;
import zero.network.vendor.channel.framework.OutboundVirtualConnection;
import zero.network.vendor.http.channel.outbound.HttpAddress;

/**
 * One outbound HTTP connection on a plain socket, wrapped in SSL when the chain has an SSL
 * channel (through a CONNECT tunnel when the address is a forward proxy).
 */
public class OutboundVirtualConnectionImpl implements OutboundVirtualConnection {

    private final SSLSocketFactory sslSocketFactory;
    private Socket socket;
    private HttpOutboundServiceContextImpl serviceContext;

    OutboundVirtualConnectionImpl(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    public void connect(Object target) throws IOException {
        HttpAddress address = (HttpAddress) target;
        InetSocketAddress remote = address.getRemoteAddress();
        // Fails before any socket is made when the host name could not be resolved.
        if (remote.isUnresolved()) {
            throw new IOException("Unknown host: " + remote.getHostString());
        }
        socket = new Socket();
        try {
            if (address.getLocalAddress() != null) {
                socket.bind(address.getLocalAddress());
            }
            // Negative timeouts become 0, which Socket.connect takes as no limit.
            socket.connect(remote, Math.max(0, address.getConnectTimeout()));
            if (sslSocketFactory != null) {
                String hostHeader = address.getHostHeaderValue();
                // The TLS port comes from the Host header value and defaults to 443.
                // "example.org:8443" gives 8443. For "[::1]" the last colon lies before ']', so
                // 443 is kept, while "[::1]:8443" gives 8443.
                int port = 443;
                int colon = hostHeader.lastIndexOf(':');
                if (colon > 0 && hostHeader.indexOf(']', colon) == -1) {
                    port = Integer.parseInt(hostHeader.substring(colon + 1));
                }
                if (address.isForwardProxy()) {
                    // Through a forward proxy, the tunnel to the target host and port is set up on
                    // the plain socket before SSL starts.
                    openTunnel(address.getHostname() + ":" + port);
                }
                // With autoClose set to true, closing the SSL socket also closes the plain socket
                // beneath it.
                SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(socket, address.getHostname(), port, true);
                sslSocket.setUseClientMode(true);
                sslSocket.startHandshake();
                socket = sslSocket;
            }
            serviceContext = new HttpOutboundServiceContextImpl(socket, address, sslSocketFactory != null);
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    /**
     * Sends CONNECT and accepts only a status line whose second word is 200, such as "HTTP/1.1 200
     * Connection established". The proxy's header lines are then read up to the blank line and
     * dropped, so the handshake starts at the tunnel's first byte.
     */
    private void openTunnel(String hostAndPort) throws IOException {
        socket.getOutputStream().write(("CONNECT " + hostAndPort + " HTTP/1.1\r\nHost: " + hostAndPort + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
        InputStream in = socket.getInputStream();
        String status = readLine(in);
        if (status == null || status.split(" ").length < 2 || !status.split(" ")[1].equals("200")) {
            throw new IOException("Proxy refused CONNECT " + hostAndPort + ": " + status);
        }
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            // proxy headers are not kept
        }
    }

    /**
     * Reads bytes up to LF and drops every CR. It returns null only at end of stream with nothing
     * read, so a final line without LF is still returned.
     */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                line.write(c);
            }
        }
        return (c == -1 && line.size() == 0) ? null : line.toString("ISO-8859-1");
    }

    public Object getChannelAccessor() {
        return serviceContext;
    }

    public void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }
}
