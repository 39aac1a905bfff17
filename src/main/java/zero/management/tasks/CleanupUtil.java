/*
 * Resets application state by posting an invalidate event to the /app zone and a cleanup event to
 * the /user zone of GlobalContext; cleanup always reports true.
 */
package zero.management.tasks;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * This class is the central place to clean up things related to application life-cycle.
 *
 */
public class CleanupUtil {
	private final static String CLASS_NAME = CleanupUtil.class.getCanonicalName();
	/**
	 * Logs through the kernel message bundle instead of the management one.
	 */
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	public static boolean cleanup(File appHome){

		if(logger.isLoggable(Level.FINE)) {
			logger.fine("Performing cleanup");
		}
		resetZones(appHome);
		return true;
	}

	private static void resetZones(File appHome){
		GlobalContext.zpost("/app#invalidate",Boolean.TRUE);
		GlobalContext.zpost("/user#cleanup",Boolean.TRUE);

	}


}
