/*
 * Logs an unexpected exception at WARNING through java.util.logging. The call-site label is used
 * as the source class and the probe id as the source method. The source object is not used.
 */
package zero.network.util.ffdc;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Records an unexpected exception in the log.
 */
public final class FFDCFilter {
    private static final Logger logger = Logger.getLogger(FFDCFilter.class.getName());

    private FFDCFilter() {
    }

    public static void processException(Throwable t, String where, String probeId, Object source) {
        logger.logp(Level.WARNING, where, probeId, "Unexpected exception in " + where + " (" + probeId + ")", t);
    }
}
