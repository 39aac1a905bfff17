/*
 * Runs one accepted socket on a pool thread, wrapping it in TLS when the chain has an SSL context.
 * It then loops: read a request head, build a service context, pass it to the chain's application
 * channel and close the exchange. The loop ends when the chain stops, the client ends, a request
 * is bad or the context says not to continue. However it ends, the socket is closed and the
 * connection leaves the chain's set.
 */
package zero.network.internal.channel.framework.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLSocket;

import zero.network.internal.http.channel.impl.HttpInboundServiceContextImpl;
import zero.network.internal.http.channel.impl.HttpRequestMessageImpl;
import zero.network.vendor.channel.ConnectionLink;
import zero.network.vendor.channel.framework.VirtualConnection;

/**
 * Serves the requests of one accepted connection, one after the other, on a pool thread: read a
 * request head, hand it to the application channel, and go on while the connection persists.
 */
class HttpInboundConnection implements Runnable {
    private static final Logger logger = Logger.getLogger(HttpInboundConnection.class.getName());

    private final InboundChain chain;
    /**
     * Not final because run replaces it with the TLS wrapper.
     */
    private Socket socket;
    /** True while waiting for the next request; an idle connection is closed at chain stop. */
    volatile boolean idle = true;

    HttpInboundConnection(InboundChain chain, Socket socket) {
        this.chain = chain;
        this.socket = socket;
    }

    public void run() {
        try {
            if (chain.sslContext != null) {
                // autoClose true makes closing the TLS socket close the accepted one; the
                // handshake is left to the first read.
                SSLSocket ssl = (SSLSocket) chain.sslContext.getSocketFactory().createSocket(socket,
                        socket.getInetAddress().getHostAddress(), socket.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.setNeedClientAuth(chain.needClientAuth);
                socket = ssl;
            }
            // Disables Nagle's algorithm so small responses go out without delay.
            socket.setTcpNoDelay(true);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = new BufferedOutputStream(socket.getOutputStream(), 8192);
            String scheme = chain.sslContext != null ? "https" : "http";
            boolean first = true;
            while (!chain.stopped) {
                // The first request may take readTimeout to arrive; on a kept-alive connection,
                // the wait for the next one is persistTimeout. A timeout ends the connection
                // through the IOException handler.
                socket.setSoTimeout(first ? chain.readTimeout : chain.persistTimeout);
                idle = true;
                HttpRequestMessageImpl request;
                try {
                    request = HttpRequestMessageImpl.read(in, scheme);
                } catch (ProtocolException e) {
                    badRequest(out, e);
                    break;
                }
                // A null request ends the connection without an answer.
                if (request == null) {
                    break;
                }
                idle = false;
                // Once a head has arrived the connection is busy, so a chain stop leaves it alone,
                // and the body and handling use readTimeout again.
                socket.setSoTimeout(chain.readTimeout);
                HttpInboundServiceContextImpl isc;
                try {
                    isc = new HttpInboundServiceContextImpl(socket, in, out, request, chain.serverHeader,
                            chain.accessLog, !chain.stopped);
                } catch (ProtocolException e) {
                    badRequest(out, e);
                    break;
                }
                VirtualConnection vc = new VirtualConnection(isc);
                ConnectionLink link = chain.appChannel.getConnectionLink(vc);
                link.ready(vc);
                // The exchange is closed here after the application channel returns, and
                // canContinue decides whether the connection is kept.
                isc.close(vc, null);
                if (!isc.canContinue()) {
                    break;
                }
                first = false;
            }
        } catch (IOException e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Connection ended: " + e, e);
            }
        } finally {
            // Runs on every exit, runtime exceptions included, so the socket is closed and the
            // chain stops tracking it.
            close();
            chain.connections.remove(this);
        }
    }

    private void badRequest(OutputStream out, Exception e) throws IOException {
        if (logger.isLoggable(Level.FINE)) {
            logger.log(Level.FINE, "Bad request: " + e.getMessage());
        }
        // A fixed 400 with Connection: close. Every caller then leaves the loop, so the socket is
        // closed in run.
        out.write("HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    /** Answers 503 when no pool thread is free. */
    void reject() {
        try {
            // Nothing is written on a TLS chain, since no handshake has happened and plain text
            // would not be valid there.
            if (chain.sslContext == null) {
                socket.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (IOException e) {
            // the client is gone
        }
        close();
    }

    void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
