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
import zero.management.appconfig.ManagedApplication;
import zero.management.resource.MessagesConstants;

/**
 Stops a Zero server
 */
public class Stop extends ZeroBaseTask
{
	/**
	 * Task that stops a managed application, gracefully by default or by kill with -force, and
	 * then reports the final status.
	 */
	private final static String CLASS_NAME = Stop.class.getName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.management.resource.messages");

	public static final String OPTION_FORCE = "-force";

	// Maximum amount of time that the Stopper should wait for the application
	// stop confirmation (in milliseconds)
	public static final int MAX_STOP_WAIT_TIME = 60000; 

	// How long to wait between status checks
	public static final int STOP_WAIT_CYCLE_TIME = 500; 

	/**
	 Return command name (used for processing)
	 @return String - Command name
	 */
	@Override
	public String getCommand()
	{
		return MessagesConstants.getString("zero.management.StopCmd.name");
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
		options.add(OPTION_FORCE);
		parser.setValidOptions(options, 0);
		parser.parse(args);

		// With -force the graceful stop is skipped and the application is killed directly.
		boolean force = parser.hasOption(OPTION_FORCE);

		File appHome = getResolvedAppRoot();
		Application app = Application.getApplication(appHome);

		// If we could not create an Application, it must not be a valid
		// application directory or it is an unsupported version.
		if (app == null)
		{
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask",
					"NOT_VALID_APPLICATION_DIR", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}
		else if (!(app instanceof ManagedApplication))
		{
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask",
					"NOT_MANAGED_APPLICATION", appHome);
			GlobalContext.zput("/config/exitCode", 1);
			return;
		}

		//Now we know that we have a ManagedApplication (passed the last check)
		ManagedApplication managedApp = (ManagedApplication) app;

		if (force)
		{
			executeForcedStop(managedApp);
		}
		else
		{
			executeStop(managedApp);
		}
		
		// Status is read again after the stop attempt, so the exit code reflects the result, not
		// the request.
		Application.Status status = app.getStatus();
		System.out.println(MessagesConstants.
				getString("zero.management.StopCmd.status", status));
		// Any status other than STOPPED, including UNKNOWN, gives exit code 1.
		if (status != Application.Status.STOPPED) {
			GlobalContext.zput("/config/exitCode",1);
		}
	}

	/**
	 Executes a normal stop of the application, falling back to a forced
	 stop if the application is still not stopped afterwards
	 @param app - Application to stop
	 */
	public void executeStop(ManagedApplication app)
	{
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "executeStop",
					"Executing a normal stop of application.");
		}
		// Stays false when the application was already stopped, in which case neither stop() nor
		// the wait is run.
		boolean successfullyReachedApp = false;

		//At this point, it is necessary to attempt a stop gracefully
		//Ensure that the application is in a stoppable state
		Application.Status status = app.getStatus();
		if (status != Application.Status.STOPPED)
		{

			//The application has a stop() command, so use it
			successfullyReachedApp = app.stop();
			// The wait only happens if stop() reported reaching the application; otherwise control
			// passes straight to the recheck below.
			if (successfullyReachedApp)
			{
				//At this point we have successfully requested
				//a stop of the application, now block until
				//it has stopped to reflect the change.
				app.waitForStatusToEqual(Application.Status.STOPPED, 
						getMaxWaitTimeMs(app));
			}

		}

		//At this point, we have to go back and recheck the status of the server,
		//since the graceful stop may not have succeeded
		status = app.getStatus();
		// A graceful stop that timed out or could not reach the application falls back to a kill,
		// so a normal stop can still end in a forced one.
		if (status != Application.Status.STOPPED)
		{
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "executeStop",
					"ZSO_SWITCHING_TO_FORCED_STOP");
			executeForcedStop(app);
		}
	}

	/**
	 Executes a forced kill of the application
	 @param app - Application to kill
	 */
	public void executeForcedStop(ManagedApplication app)
	{
		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "executeForcedStop",
					"Executing a Forced Kill of application.");
		}

		// The kill result is not checked; the wait that follows and the later status read decide
		// the outcome.
		app.kill();
		//At this point we have successfully requested
		//a kill of the application, now block until
		//it has exited to reflect the change to the user.
		app.waitForStatusToEqual(Application.Status.STOPPED, getMaxWaitTimeMs(app));

	}

	/**
	 Determines the max wait time.  It is an adjustable amount based
	 off the max stop time of the application.
	 @param app - Application to stop
	 @return Integer-The time to wait in the loop (in ms)
	 */
	private int getMaxWaitTimeMs(Application app)
	{
		int result, increment;
		// Max stop time is in seconds; 10% is added as slack, so 30 s gives 30000 + 3000 = 33000
		// ms. Integer division truncates the increment.
		result = app.getMaxStopTime()*1000;
		increment = result/10; //10%
		result += increment;

		if (logger.isLoggable(Level.FINE))
		{
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "getMaxWaitTimeMs",
					"Max Wait Time being used: " + result);
		}

		return result;
	}

}
