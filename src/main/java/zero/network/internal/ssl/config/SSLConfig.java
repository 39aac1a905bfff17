package zero.network.internal.ssl.config;

import java.util.Properties;

/**
 * SSL settings under the com.ibm.ssl.* names (keyStore, keyStorePassword, keyStoreType, the same
 * for trustStore, protocol, customTrustManagers).
 */
public class SSLConfig extends Properties {
    /**
     * Properties is Serializable, so a fixed id is declared.
     */
    private static final long serialVersionUID = 1L;
}
