package zero.network.internal.ssl.core;

/**
 * SSL property values.
 */
public final class Constants {

    /** Value of com.ibm.ssl.customTrustManagers that trusts every server certificate. */
    public static final String SSLPROP_CUSTOM_TRUST_MANAGER_ACCEPT_ALL_IMPL = "zero.network.internal.ssl.AcceptAllTrustManager";

    /**
     * Holds only constants, so it has no instances.
     */
    private Constants() {
    }
}
