package zero.network.internal.ssl;

import zero.network.internal.ssl.provider.JDKJSSEProvider;

/**
 * Gives the JSSE provider of this JVM.
 */
public class JSSEProviderFactory {

    /**
     * Built once when the class loads; every caller gets this same JDK provider.
     */
    private static final JSSEProvider INSTANCE = new JDKJSSEProvider();

    public static JSSEProvider getInstance() {
        return INSTANCE;
    }
}
