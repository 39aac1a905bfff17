package zero.management.zso.configbuilder;

import java.io.File;

import zero.management.appconfig.Application;

/**
 * This is the main class used for creating the config files which are needed for ZSO (currently zso.properties
 * and progArgs.config).  If those files are already present then they will be recreated by this class.
 */
public class Main
{
	/**
	 * The application home is always the current directory; the [appHome] argument shown in the
	 * usage text is not read.
	 */
	public static void main( String[] args )
	{
		File appHome = new File(".");
		
		if (!appHome.isDirectory())
		{
			// printUsage exits the process, so an invalid directory never reaches the application
			// lookup.
			printUsage(-1, appHome + " is not a directory");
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
