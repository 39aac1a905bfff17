package zero.network.internal.ssl.provider;

/**
 * The provider of JVMs with the IBMJSSE2 security provider; the JDK provider is used otherwise.
 */
public class IBMJSSE2Provider extends JDKJSSEProvider {
}
