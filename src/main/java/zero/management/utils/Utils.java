package zero.management.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

/**
 * Utilities needed for the management actions.
 */
public class Utils {
	
	private final static String CLASS_NAME = Utils.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.management.rest.resources.messages");

	public static final String RESOLVEDINFO_PROPERTIES = ".zero/private/resolved.properties";
	public static final String IVY_FILE = "config/ivy.xml";

	public static final String CONFIG_FILE_PATH = "config/zero.config";
	public static final String DEPENDENCIES_KEY = "dependencies";
	
	public static final String ZEROHOME_KEY = "zerohome";
	public static final String ZEROHOME_ENVIRONMENT_KEY = "ZERO_HOME";

	/**
	 * Checks whether or not the given file system path might be a valid Zero
	 * application directory. <p> This method cannot assure the application is
	 * valid. <p>
	 *
	 * @param appHome - File system location
	 *
	 * @return true if the directory looks like a Zero application.
	 */
	public static boolean isZeroApp(File appHome) {

		// The directory, the resolved properties file and the ivy file must all exist; this is a
		// layout check only and does not read any content.
		File resolvedInfoFile = new File(appHome, RESOLVEDINFO_PROPERTIES);
		File ivyFile = new File(appHome, IVY_FILE);

		if (appHome.isDirectory() && resolvedInfoFile.isFile() && ivyFile.isFile()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Resolves zerohome from the resolved properties and falls back to the ZERO_HOME environment
	 * variable; returns null unless the final candidate is an existing directory.
	 */
	public static File findZerohomeFromAppHome(File appHome) {
		
		File result = null;
		
		Properties resolvedProps = loadResolvedProperties(appHome);
		if (resolvedProps != null && resolvedProps.containsKey(ZEROHOME_KEY)) {
			result = new File(resolvedProps.getProperty(ZEROHOME_KEY));
		}
		
		// A zerohome with an "ant" subdirectory is treated as the old CLI and replaced by
		// ZERO_HOME when that variable is set; if it is unset, the old path is kept.
		if (result == null ||  Utils.isZerohomeOldCLI(result)) {
			if (logger.isLoggable(Level.FINEST)) {
				LogHelper.log(logger, Level.FINEST, 
						CLASS_NAME, 
						"findZerohomeFromAppHome", 
						"zerohome not found or points to old CLI - trying to use backup of ZERO_HOME env");
				
			}
			String zerohomeEnv = System.getenv(ZEROHOME_ENVIRONMENT_KEY);
			if (zerohomeEnv != null) {
				if (logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "fineZerohomeFromAppHome", "Found ZERO_HOME with value of " + zerohomeEnv);	
				}
				result = new File(zerohomeEnv);
			}
		}
		
		//return zerohome only if it is an existing directory
		if (result != null && result.isDirectory()) {
			return result;
		}
		return null;
	}
	
	/**
	 * True only when zerohome contains an "ant" directory.
	 */
	public static boolean isZerohomeOldCLI(File zerohome) {
		File antDir = new File(zerohome, "ant");
		if (antDir.exists() && antDir.isDirectory())  {
			return true;
		}
		return false;
	}

	/**
	 * Loads the application's resolved properties into memory
	 *
	 * @return - Resolved properties of application, or null if error occurred.
	 */
	public static Properties loadResolvedProperties(File appHome) {
		FileInputStream fis = null;
		Properties result = null;
		File resolvedPropsFile = new File(appHome, RESOLVEDINFO_PROPERTIES);

		// A missing file is logged at WARNING and gives null, the same result as a read failure,
		// so callers can't tell the two apart.
		if (resolvedPropsFile.exists()) {
			try {
				Properties tempProps = new Properties();
				fis = new FileInputStream(resolvedPropsFile);
				tempProps.load(fis);
				result = tempProps;
			} catch (IOException e) {
				// Log an error and set the return value to null
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,
						"loadResolvedProperties", "ERROR_PROCESSING_RESOLVED_PROPERTIES", e, e);
			} finally {
				// Clean up
				try {
					// The stream is closed on every path; a failure during close is ignored and
					// does not change the result.
					if (fis != null) {
						fis.close();
					}
				} catch (IOException ioe) {
				}
			}
		} else {
			// No resolved properties file was found. Log a warning and return null.
			LogHelper.log(logger, Level.WARNING, CLASS_NAME,
					"loadResolvedProperties", "RESOLVEDINFO_FILE_NOT_FOUND",
					resolvedPropsFile);
		}

		return result;
	}

	/**
	 * Recursively deletes this directory and all files and directories under the current directory.
	 */
	public static void deleteTree(File dir) {
		if (dir.isDirectory()) {
			// listFiles() returns null on an I/O error or when access is denied; such a directory's
			// children are left, and so is the directory.
			File[] files = dir.listFiles();
			if (files != null) {
				for (File aFile : files) {
					Utils.deleteTree(aFile);
				}
			}
			// Children are deleted first because a directory only deletes once it is empty; every
			// delete() result is ignored, so leftovers give no error.
			dir.delete();
		} else if (dir.isFile()) {
			dir.delete();
		}
	}
}
