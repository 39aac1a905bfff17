/*
 * A ManagedApplication variant that getApplication picks for zero core 1.0.x revisions; it keeps
 * both JVM and ZSO PID files in the app's logs directory.
 */
package zero.management.appconfig;

import java.io.File;
import java.util.logging.Logger;

public class Managed10Application extends ManagedApplication {

	private static final String CLASS_NAME = Managed10Application.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");
	/**
	 * new File(parent, child) joins this under the app home, so /app plus "/logs" gives /app/logs.
	 */
	public static final String JVM_PID_FILE_LOCATION_PATH = File.separator + "logs";
	public static final String ZSO_PID_FILE_LOCATION_PATH = File.separator + "logs";
	
	/**
	 * 
	 * @param appHome
	 *            directory the application is located into.
	 */
	public Managed10Application(File appHome)
	{
		super(appHome);
	}

	@Override
	protected File getJVMPIDFilesDirectory() {
		return new File(getAppHome(), JVM_PID_FILE_LOCATION_PATH);
	}
	
	@Override
	protected File getZSOPIDFilesDirectory() {
		return new File(getAppHome(), ZSO_PID_FILE_LOCATION_PATH);
	}
	
}
