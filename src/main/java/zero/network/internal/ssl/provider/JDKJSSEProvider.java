/*
 * Builds a TLS SSLContext from SSLConfig properties. An optional key store supplies key managers.
 * Trust comes either from a manager that accepts every certificate, when customTrustManagers names
 * that constant, or from an optional trust store. A missing store leaves its array null, so
 * SSLContext.init falls back to the JSSE defaults. The connectionInfo map is never read.
 */
package zero.network.internal.ssl.provider;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import zero.network.internal.ssl.JSSEProvider;
import zero.network.internal.ssl.config.SSLConfig;
import zero.network.internal.ssl.core.Constants;

/**
 * JSSE provider over the JDK: key and trust stores are loaded from the com.ibm.ssl.* files.
 */
public class JDKJSSEProvider implements JSSEProvider {

    @Override
    public SSLContext getSSLContext(Map<String, String> connectionInfo, SSLConfig config) throws Exception {
        KeyManager[] keyManagers = null;
        String keyStore = config.getProperty("com.ibm.ssl.keyStore");
        if (keyStore != null) {
            char[] password = config.getProperty("com.ibm.ssl.keyStorePassword", "").toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password opens the store and unlocks its private keys; a missing store type
            // falls back to the JVM default in load.
            kmf.init(load(keyStore, config.getProperty("com.ibm.ssl.keyStoreType"), password), password);
            keyManagers = kmf.getKeyManagers();
        }
        TrustManager[] trustManagers = null;
        // Reads the property with get and compares with equals, so only a String value equal to
        // the constant selects the accept-all path; any other value goes to the trust store path.
        if (Constants.SSLPROP_CUSTOM_TRUST_MANAGER_ACCEPT_ALL_IMPL.equals(config.get("com.ibm.ssl.customTrustManagers"))) {
            // These check methods return without throwing, so no client or server chain is
            // rejected, and getAcceptedIssuers reports no issuers.
            trustManagers = new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            } };
        } else {
            String trustStore = config.getProperty("com.ibm.ssl.trustStore");
            if (trustStore != null) {
                char[] password = config.getProperty("com.ibm.ssl.trustStorePassword", "").toCharArray();
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(load(trustStore, config.getProperty("com.ibm.ssl.trustStoreType"), password));
                trustManagers = tmf.getTrustManagers();
            }
        }
        // The protocol name is fixed to TLS here; the protocol property in SSLConfig is not read.
        SSLContext context = SSLContext.getInstance("TLS");
        // A null SecureRandom makes the context use its default source of randomness.
        context.init(keyManagers, trustManagers, null);
        return context;
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory(Map<String, String> connectionInfo, SSLConfig config) throws Exception {
        // Builds a new context on each call, so key and trust store files are read again every
        // time.
        return getSSLContext(connectionInfo, config).getSocketFactory();
    }

    private static KeyStore load(String file, String type, char[] password) throws Exception {
        // Closes the file in finally, so the stream is released even when load throws, for example
        // on a wrong password.
        KeyStore store = KeyStore.getInstance(type == null ? KeyStore.getDefaultType() : type);
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, password);
        } finally {
            in.close();
        }
        return store;
    }
}
