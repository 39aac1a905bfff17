package zero.management.tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;
import zero.management.resource.MessagesConstants;

/**
 Display the status of a running application
 */
public class Status extends ZeroBaseTask
{
	/**
	 * Task that prints an application's status and maps stopped and unknown to distinct exit
	 * codes.
	 */
	private final static String CLASS_NAME = Status.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.management.resource.messages");

	// Maximum amount of time that the Runner should wait for the application
	// stop confirmation (in milliseconds)
	public static final int MAX_STOP_WAIT_TIME = 60000; 

	// How long to wait between status checks
	public static final int STOP_WAIT_CYCLE_TIME = 500; 
	
	// exit codes for status when returning 'stopped' or 'unknown'
	public static final int EXIT_CODE_STOPPED = 3;
	/**
	 * Stopped gives 3, unknown gives 2 and an invalid directory gives 1, so scripts can tell the
	 * cases apart.
	 */
	public static final int EXIT_CODE_UNKNOWN = 2;
	
	/**
	 * With this option only isAppStarted() is consulted, so the result is always STARTED or
	 * STOPPED and never UNKNOWN.
	 */
	public static final String OPTION_PID_ONLY = "-pidonly";

	/**
	 Return command name (used for processing)
	 @return String - Command name
	 */
	@Override
	public String getCommand()
	{
		return MessagesConstants.getString("zero.management.StatusCmd.name");
	}

	/**
	 Executes this command of the CLI
	 @throws CliException
	 */
	@Override
	public void runTask(List<String> args) throws CliException
	{
		// Parse command arguments into command line object
		CommandLine parser = new CommandLine();
		List<String> options = new ArrayList<String>();
		options.add(OPTION_PID_ONLY);
		// The only accepted option is -pidonly, with no positional arguments.
		parser.setValidOptions(options, 0);
		parser.parse(args);

		File appHome = getResolvedAppRoot();
		Application app = Application.getApplication(appHome);

		// If we could not create an Application, it must not be a valid
		// application directory or it is an unsupported version.
		if (app == null)
		{
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask",
					"NOT_VALID_APPLICATION_DIR", appHome);
			// Unlike Stats and Stop, no ManagedApplication check is made; any Application can
			// report status.
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}

		// Now we know that we have an Application instance.
		Application.Status status;
		boolean checkPidOnly = parser.hasOption(OPTION_PID_ONLY);
		if (!checkPidOnly)
		{
			// go for the full status check
			status = app.getStatus();
		}
		else
		{
			// go for the simplified status check, based only on whether
			// the application is started
			boolean isRunning = app.isAppStarted();
			if (isRunning)
			{
				status = Application.Status.STARTED;
			}
			else
			{
				status = Application.Status.STOPPED;
			}
		}

		System.out.println(MessagesConstants.
				getString("zero.management.StatusCmd.status", status));
		// For stopped or unknown, the status line is still printed, then noMessage is set and the
		// exit code is written; other statuses leave the exit code untouched.
		if (status == Application.Status.STOPPED) {
			GlobalContext.zput("/tmp/task/noMessage", Boolean.TRUE);
			GlobalContext.zput("/config/exitCode",EXIT_CODE_STOPPED);
		} else if (status == Application.Status.UNKNOWN) {
			GlobalContext.zput("/tmp/task/noMessage", Boolean.TRUE);
			GlobalContext.zput("/config/exitCode",EXIT_CODE_UNKNOWN);
		}
	}
}
