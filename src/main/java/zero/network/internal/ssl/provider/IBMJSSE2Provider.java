package zero.network.internal.ssl.provider;

/**
 * The provider type that ConfiguredSSLSocketFactory tests for; JSSEProviderFactory never picks
 * it here, so the JDK provider is used.
 */
public class IBMJSSE2Provider extends JDKJSSEProvider {
}
