/*
 * Maps message keys to text from the zero.management.resource.messages bundle, which is loaded
 * once when the class initializes. The key constants name entries in that bundle; commands look
 * them up through getString, and the management loggers use MESSAGES_NAME as their bundle so the
 * same keys resolve in log records. A key absent from the bundle yields a marked placeholder
 * string instead of an exception.
 */
package zero.management.resource;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessagesConstants {
	/**
	 * Also used as the resource bundle name of the management loggers, so it has to match the
	 * properties bundle on the classpath.
	 */
	public static final String MESSAGES_NAME = "zero.management.resource.messages";

	  /**
	   * Resolved during class initialization; if the bundle cannot be found, getBundle throws
	   * MissingResourceException and the class fails to load, so no getString fallback applies to
	   * that case.
	   */
	  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(MESSAGES_NAME);

	  public static final String Run_CMD_NAME = "zero.management.RunCmd.name"; 
	  public static final String Run_CMD_SUCCESS = "zero.management.RunCmd.success"; 
	  public static final String Run_CMD_FAILED = "zero.management.RunCmd.failed"; 
	
	  public static final String Start_CMD_NAME = "zero.management.StartCmd.name"; 
	  public static final String Start_CMD_SUCCESS = "zero.management.StartCmd.success"; 
	  public static final String Start_CMD_FAILED = "zero.management.StartCmd.failed"; 
	  
	  public static final String Stop_CMD_NAME = "zero.management.StopCmd.name";
	  public static final String Stop_CMD_STATUS = "zero.management.StopCmd.status"; 

	  public static final String Recycle_CMD_NAME = "zero.management.RecycleCmd.name"; 
	  public static final String Recycle_CMD_NOT_STARTED = "zero.management.RecycleCmd.notStarted"; 
	  public static final String Recycle_CMD_RECYCLE_REQUESTED = "zero.management.RecycleCmd.recycleRequested";

	  public static final String Status_CMD_NAME = "zero.management.StatusCmd.name";

	  public static final String Status_CMD_STATUS = "zero.management.StatusCmd.status";

	  public static final String Stats_CMD_NAME = "zero.management.StatsCmd.name"; 
	  public static final String Stats_CMD_STATS = "zero.management.StatsCmd.stats";

	  public static final String Info_CMD_NAME = "zero.management.InfoCmd.name"; 
	  public static final String Info_CMD_BASEURL = "zero.management.InfoCmd.baseurl";
	  
	  public static final String ModProxy_CMD_NAME = "zero.management.ModProxyCmd.name"; 
	  public static final String ModProxy_CMD_STATUS = "zero.management.ModProxyCmd.status";
	  
	  /**
	   * These keys have no dotted prefix; they are passed to LogHelper and getString unchanged, so
	   * the bundle entries must use exactly these names.
	   */
	  public static final String ModProxy_MULTIPLE_ENDPOINTS = "ModProxy_MULTIPLE_ENDPOINTS";
	  public static final String ModProxy_EMPTY_CONTEXTROOT = "ModProxy_EMPTY_CONTEXTROOT";
	  public static final String ModProxy_OUTFILE_NOT_SPECIFIED = "ModProxy_OUTFILE_NOT_SPECIFIED";
	  public static final String ModProxy_OUTFILE_WRITTEN_SUCCESSFULLY = "ModProxy_OUTFILE_WRITTEN_SUCCESSFULLY";
	  public static final String ModProxy_UNABLE_TO_PROCESS_FILE="ModProxy_UNABLE_TO_PROCESS_FILE";
	  public static final String ModProxy_UNABLE_TO_GETHOSTNAME="ModProxy_UNABLE_TO_GETHOSTNAME";
	  public static final String ModProxy_UNKNOWN_SUBCOMMAND ="ModProxy_UNKNOWN_SUBCOMMAND";
	  public static final String ModProxy_MISSING_SUBCOMMAND ="ModProxy_MISSING_SUBCOMMAND";

	  public static final String Install_MISSING_ARGUMENT = "Install_MISSING_ARGUMENT";
	  public static final String Install_NO_REPOSITORY = "Install_NO_REPOSITORY";
	  public static final String Install_MODULE_NOT_FOUND = "Install_MODULE_NOT_FOUND";
	  public static final String Install_COPY_FAILED = "Install_COPY_FAILED";
	  public static final String Install_INSTALLED = "Install_INSTALLED";
	  
	  /**
	   * Returns the string value of a resource bundle key.
	   * 
	   * @param key key of the message
	   * @return the requested message through the key
	   */
	  public static String getString(String key) {
	    // Java picks this fixed-arity overload for a single argument, so the text comes back
	    // without MessageFormat processing and braces and apostrophes stay literal.
	    try {
	      return RESOURCE_BUNDLE.getString(key);
	    }
	    catch (MissingResourceException e) {
	      return "MISSING RESOURCE: " + key;
	    }
	  }
	  
	  /**
	   * Returns the string value of a resource bundle key, formatted with the given arguments.
	   * 
	   * @param key key of the message
	   * @param args arguments inserted into the message
	   * @return the requested message through the key
	   */
	  public static String getString(String key,Object ...args) {
	    try {
		      // For a bundle entry such as Wrote {0} and an argument of out.conf, MessageFormat
		      // returns Wrote out.conf; on this path a single apostrophe in the entry starts
		      // quoted text, so literal apostrophes have to be doubled.
		      String message = RESOURCE_BUNDLE.getString(key);
		      return MessageFormat.format(message, args);
	    }
	    catch (MissingResourceException e) {
	      // A missing key returns the same marker as the plain overload, and the arguments are
	      // dropped.
	      return "MISSING RESOURCE: " + key;
	    }
	  }
}
