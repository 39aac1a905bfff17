package zero.core.connection.context;

/**
 * Constants shared through the /connection zone.
 */
public final class ConnectionContextConstants {

    /**
     * Marker stored as /connection/request/body when the caller writes the body through an
     * OutputStream. It is compared by identity.
     */
    public static final Object OUTPUTSTREAM = new Object() {
        // Gives the marker a readable name when it is logged or printed.
        @Override
        public String toString() {
            return "OUTPUTSTREAM";
        }
    };

    private ConnectionContextConstants() {
    }
}
