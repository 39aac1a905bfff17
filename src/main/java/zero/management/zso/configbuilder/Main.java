package zero.management.zso.configbuilder;

import java.io.File;
import java.io.IOException;

import zero.core.config.ConfigLoader;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.management.appconfig.Application;
import zero.management.utils.Utils;

/**
 * This is the main class used for creating the config files which are needed for ZSO (currently zso.properties
 * and progArgs.config).  If those files are already present then they will be recreated by this class.
 */
public class Main
{
	/**
	 * The application home is the [appHome] argument, else the current directory.
	 */
	public static void main( String[] args )
	{
		File appHome = new File(args.length > 0 ? args[0] : ".");
		
		if (!appHome.isDirectory())
		{
			// printUsage exits the process, so an invalid directory never reaches the application
			// lookup.
			printUsage(-1, appHome + " is not a directory");
		}
		
		try
		{
			// The builder reads the app's config through the global context, as in the start task.
			appHome = appHome.getCanonicalFile();
			if (Utils.isZeroApp(appHome))
			{
				Context context = new Context();
				GlobalContext.setContext(context);
				ConfigLoader.initialize(appHome.getPath(), context);
			}
		}
		catch (IOException e)
		{
			printUsage(-1, appHome + ": " + e.getMessage());
		}

		Application application = Application.getApplication( appHome );
		
        if (application == null)
        {
            printUsage(-1, appHome + " does not contain a valid zero application");
        }
        
		boolean success = Builder.createConfigFiles( application );
		
        if ( !success )
		{
			// Failure exits with -1, seen as 255 on most Unix shells; success returns normally
			// with status 0.
			System.exit(-1);
		}			
	}
	
	public static void printUsage( int exitCode )
	{
		printUsage(exitCode, null);
	}
	
	public static void printUsage( int exitCode, String message )
	{
		if (message != null)
		{
			System.err.println("Error:  " + message);
		}
		System.out.println("Usage:  ");
		System.out.println("zero.management.zso.configbuilder.Main [appHome]");
		
		System.exit(exitCode);
	}
}
