package zero.management.tasks;

import java.io.File;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.cli.tasks.CliException;
import zero.cli.tasks.commands.CommandLine;
import zero.cli.tasks.commands.ZeroBaseTask;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.json.Json;
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.resource.MessagesConstants;

/**
 Gets real-time stats of running application
 */
public class Stats extends ZeroBaseTask
{
	/**
	 * Task that prints the runtime stats of a started managed application as JSON; any other
	 * status is printed instead of stats.
	 */
	private final static String CLASS_NAME = Stats.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.management.resource.messages");

	/**
	 Return command name (used for processing)
	 @return String - Command name
	 */
	@Override
	public String getCommand()
	{
		return MessagesConstants.getString("zero.management.StatsCmd.name");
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
		// Accepts no options and no positional arguments.
		parser.setValidOptions(null, 0);
		parser.parse(args);

		File appHome = getResolvedAppRoot();
		Application app = Application.getApplication(appHome);

		// If we could not create an Application, it must not be a valid
		// application directory or it is an unsupported version.
		if (app == null) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask",
					"NOT_VALID_APPLICATION_DIR", appHome);
			// Exit code 1 is shared by both validation failures, so a caller can't tell them apart
			// by code alone.
			GlobalContext.zput("/config/exitCode", 1);
			return;
		} 
		else if (!(app instanceof ManagedApplication)) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_MANAGED_APPLICATION", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}
		//Now we know that we have a ManagedApplication (passed the last check)
		Application.Status status = app.getStatus();
		// Stats are only fetched from a started application; any other status is printed and the
		// exit code is left unchanged.
		if (status != Application.Status.STARTED)
		{
			System.out.println(MessagesConstants.getString("zero.management.StatusCmd.status",
					status));
		}
		else
		{
			try
			{
				ManagedApplication managedApp = (ManagedApplication) app;
				System.out.println(MessagesConstants.getString("zero.management.StatsCmd.stats",
						Json.encode(managedApp.getStats())));
			}
			catch (Exception e)
			{
				// Failures while reading or encoding the stats are rethrown unchecked rather than
				// as CliException.
				throw new RuntimeException(e);
			}
		}
	}
}
