package zero.core.cfadapter.exception;

/**
 * The HTTPS settings are incomplete; the message is the key of the missing setting.
 */
public class ZeroSSLConfigException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * The key of the missing setting becomes the message unchanged.
     */
    public ZeroSSLConfigException(String key) {
        super(key);
    }
}
