/*
 * Starts and stops one inbound HTTP chain from its list of channel data. start reads the SSL and
 * HTTP settings from the channels after the first, builds and starts the application channel,
 * opens or adopts the listening socket described by the first (TCP) channel, and then runs a
 * daemon acceptor thread. Each accepted socket becomes an HttpInboundConnection, which is recorded
 * in the shared connections set and handed to the framework's executor. stop sets the volatile
 * stopped flag before it closes the socket, so the acceptor exits quietly, and then closes idle or
 * all connections and stops the application channel.
 */
package zero.network.internal.channel.framework.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.ServerSocketChannel;
import java.security.KeyStore;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import zero.network.external.channel.framework.ChainData;
import zero.network.internal.http.channel.inbound.impl.HttpInboundChannelFactory;
import zero.network.internal.http.logging.AccessLog;
import zero.network.internal.ssl.channel.impl.SSLChannelFactory;
import zero.network.vendor.channel.Channel;
import zero.network.vendor.channel.framework.ChannelFactory;
import zero.network.vendor.channel.framework.exception.ChannelException;

/**
 * A started inbound chain: the listening socket (TCP channel), the SSL context (SSL channel), the
 * HTTP settings (HTTP channel) and the application channel that serves the requests.
 */
class InboundChain implements ChainData {
    private static final Logger logger = Logger.getLogger(InboundChain.class.getName());

    final String name;
    private final ChannelFrameworkImpl framework;
    private final List<ChannelDataImpl> channels;
    private ServerSocket serverSocket;
    SSLContext sslContext;
    boolean needClientAuth;
    Channel appChannel;
    /**
     * Held in milliseconds. start replaces it with the HTTP channel's readTimeout, which is given
     * in seconds, so "60" becomes 60000.
     */
    int readTimeout = 300000;
    /**
     * Held in milliseconds: 4 seconds unless the HTTP channel sets persistTimeout in seconds.
     */
    int persistTimeout = 4000;
    String serverHeader;
    AccessLog accessLog;
    /**
     * Volatile because stop writes it on a different thread from the acceptor loop that reads it.
     */
    volatile boolean stopped;
    /**
     * A concurrent set, because the acceptor thread adds to it while stop iterates it from another
     * thread.
     */
    final Set<HttpInboundConnection> connections = ConcurrentHashMap.newKeySet();

    InboundChain(ChannelFrameworkImpl framework, String name, List<ChannelDataImpl> channels) {
        this.framework = framework;
        this.name = name;
        this.channels = channels;
    }

    public String getName() {
        return name;
    }

    /**
     * The first channel must be the TCP channel. It is read only for its port, hostname and
     * inherited server channel, and the loop skips it. Any failure other than ChannelException is
     * wrapped with the chain name, and the acceptor starts only after the socket is bound.
     */
    void start() throws ChannelException {
        ChannelDataImpl tcp = channels.get(0);
        try {
            for (ChannelDataImpl data : channels.subList(1, channels.size())) {
                if (data.factory == SSLChannelFactory.class) {
                    sslContext = createSSLContext(data);
                    needClientAuth = "true".equalsIgnoreCase(data.get("com.ibm.ssl.clientAuthentication"));
                } else if (data.factory == HttpInboundChannelFactory.class) {
                    readTimeout = seconds(data.get("readTimeout"), readTimeout);
                    persistTimeout = seconds(data.get("persistTimeout"), persistTimeout);
                    serverHeader = data.get("ServerHeaderValue");
                    if ("false".equals(data.get("loggingDisable"))) {
                        accessLog = framework.getAccessLog(data);
                    }
                } else {
                    // Any other channel becomes the application channel when its factory class,
                    // built with its no-argument constructor, is a ChannelFactory. If several
                    // qualify, the last one wins.
                    Object factory = data.factory.getDeclaredConstructor().newInstance();
                    if (factory instanceof ChannelFactory) {
                        appChannel = ((ChannelFactory) factory).createChannel(data);
                    }
                }
            }
            if (appChannel == null) {
                throw new ChannelException("Chain " + name + " has no application channel");
            }
            // The application channel is initialised and started before the socket is opened, so
            // no connection is accepted before it can serve.
            appChannel.init();
            appChannel.start();

            // A missing or non-numeric port throws NumberFormatException, which the catch below
            // wraps in a ChannelException.
            int port = Integer.parseInt(tcp.get("port"));
            Object inherited = tcp.properties.get("inheritedChannel");
            // An inherited ServerSocketChannel is switched to blocking mode so that the acceptor
            // thread can use plain ServerSocket.accept on it. Its own bound address is kept, and
            // the configured port is not applied.
            if (inherited instanceof ServerSocketChannel) {
                ((ServerSocketChannel) inherited).configureBlocking(true);
                serverSocket = ((ServerSocketChannel) inherited).socket();
            } else {
                serverSocket = new ServerSocket();
                // Address reuse stays on, whatever soReuseAddr says, so that a restart does not
                // fail while closed connections linger in TIME_WAIT.
                serverSocket.setReuseAddress(true);
                String host = tcp.get("hostname");
                // A missing hostname or "*" binds the wildcard address. The backlog is 128 pending
                // connections.
                InetAddress addr = host == null || "*".equals(host) ? null : InetAddress.getByName(host);
                serverSocket.bind(new InetSocketAddress(addr, port), 128);
            }
        } catch (ChannelException e) {
            throw e;
        } catch (Exception e) {
            throw new ChannelException("Chain " + name + ": " + e, e);
        }
        // The thread name carries the port actually bound, which differs from the configured one
        // when port 0 asks for any free port.
        Thread acceptor = new Thread(this::accept, "zero-accept-" + name + "-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Runs on the acceptor thread until stop closes the socket. That close makes accept throw, and
     * the stopped flag tells this apart from a real failure; a real failure is logged and also
     * ends the loop.
     */
    private void accept() {
        while (!stopped) {
            Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                if (!stopped) {
                    logger.log(Level.WARNING, "Accept failed on chain " + name, e);
                }
                return;
            }
            HttpInboundConnection conn = new HttpInboundConnection(this, socket);
            // The connection is added before execute so that stop can see it while it is queued
            // but not yet running. On rejection it is removed again and handed to reject.
            connections.add(conn);
            try {
                framework.execute(conn);
            } catch (RejectedExecutionException e) {
                connections.remove(conn);
                conn.reject();
            }
        }
    }

    /** Stops listening; closes idle connections, or all of them when hard is set. */
    void stop(boolean hard) {
        // Set first so that the acceptor treats the coming accept failure as a stop rather than an
        // error.
        stopped = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // already closed
        }
        for (HttpInboundConnection conn : connections) {
            // A soft stop leaves busy connections open.
            if (hard || conn.idle) {
                conn.close();
            }
        }
        if (appChannel != null) {
            appChannel.stop(0);
        }
    }

    private static int seconds(String value, int dflt) {
        // Converts a seconds setting to milliseconds: " 30 " gives 30000, and null keeps the
        // default. A non-number throws, and start wraps that.
        return value == null ? dflt : Integer.parseInt(value.trim()) * 1000;
    }

    /**
     * Key managers come from the key store, and its password also unlocks the keys. Trust managers
     * come from the separate trust store when one is named, and otherwise from the same key store.
     */
    private static SSLContext createSSLContext(ChannelDataImpl data) throws Exception {
        KeyStore keyStore = load(data.get("com.ibm.ssl.keyStore"), data.get("com.ibm.ssl.keyStoreType"),
                data.get("com.ibm.ssl.keyStorePassword"));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password(data.get("com.ibm.ssl.keyStorePassword")));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        String trustStore = data.get("com.ibm.ssl.trustStore");
        tmf.init(trustStore == null ? keyStore : load(trustStore, data.get("com.ibm.ssl.trustStoreType"),
                data.get("com.ibm.ssl.trustStorePassword")));
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return ctx;
    }

    private static KeyStore load(String file, String type, String pass) throws Exception {
        // A null type uses the JVM's default key store type.
        KeyStore ks = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, password(pass));
        }
        return ks;
    }

    private static char[] password(String pass) {
        // Null stays null, so KeyStore.load and KeyManagerFactory.init get no password.
        return pass == null ? null : pass.toCharArray();
    }
}
