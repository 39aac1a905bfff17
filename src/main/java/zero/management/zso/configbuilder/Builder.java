package zero.management.zso.configbuilder;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;

/**
 * Writes the two files the launcher reads from the application home: a key=value properties file
 * and an argument list with one entry per line.
 */
public class Builder 
{
	private static final String      CLASS_NAME   = Builder.class.getName();
    private static final Logger      logger       = Logger.getLogger (CLASS_NAME, "zero.management.zso.resources.messages");
 
   	/**
   	 * Placeholders written literally into the args file; their values are filled in later, not by
   	 * this class.
   	 */
   	public static final String ZSO_SUBST_IS_FIRST_RUN   = "$ISFIRSTRUN";
   	public static final String ZSO_SUBST_INSTANCE_NUM   = "$INSTANCE_ID";
   	
   	public static final String ZSO_CONFIG_FILE          = ".zero/private/zso/zso.properties";
	public static final String EXECUTABLE_CONFIG_FILE   = ".zero/private/zso/progArgs.config";
    
    
    public static boolean createConfigFiles( File appHome )
    {
        Application app    = Application.getApplication( appHome );
        boolean     ok     = false;
        
        
        if ( app != null )
            ok = Builder.createConfigFiles( app );
            
        return ok;
    }
    
    
    
    /**
     * Creates the files required for use with the script/exe based launching
     * The files are:
     *  - zso.properties - miscellaneous properties needed by launcher
     *  - progArgs.config -  contains all the arguments necessary to start the application
     **/
    public static boolean createConfigFiles( Application app )                              
    {
        return Builder.createConfigFiles( app, null, null, null );
    }

    
    public static boolean createConfigFiles( Application app, 
												 List<String> jvmargs, 
												 List<String> preTaskArgs, 
												 List<String> taskArgs )
    {
    	// The args file is only written if the properties file succeeded, because the &&
    	// short-circuits.
    	return Builder.createPropertiesFile( app ) && 
    	       Builder.createArgsFile(  app, jvmargs, preTaskArgs, taskArgs );
    }
    
    
    
    private static boolean createPropertiesFile( Application app )
    {
    	boolean done = false;
    	Properties props = new Properties();
    	
    	// Write the HTTP Port
    	String key = "/config/http/port";
    	Object value = Integer.toString (app.getHttpPort());
    	props.put (key, value);
    	
    	// Write the HTTPS Port
    	key = "/config/https/port";
    	value = Integer.toString (app.getHttpsPort());
    	props.put (key, value);
    	
    	// Write IP Address
    	key = "/config/http/ipAddress";
    	value = app.getIPAddress ();
    	// A wildcard address is left out entirely, so an absent key stands for all interfaces.
    	if (!value.equals ("*"))
    	{
    		props.put (key, value);
    	}
    	
    	// Write the immediateStart flag
    	key = "/config/zso/immediateStart";
    	value = app.zgetConfigValue (key);
    	if (value == null)
    	{
    	    // The cast below throws ClassCastException if the config value is present but not a
    	    // Boolean.
    	    value = false;
    	}
    	boolean enabled = (Boolean) value;
    	// Flags are written as 1 or 0, not true or false.
    	props.put (key, String.valueOf (enabled ? 1 : 0));
    	
    	// Write whether to start as a foreground application or not
    	key = "/config/zso/foreground";
    	value = app.zgetConfigValue (key);
    	if (value == null)
    	{
    	    value = Boolean.FALSE;
    	}
    	enabled = (Boolean) value;
    	props.put (key, String.valueOf (enabled ? 1 : 0));
    	
    	// Write the desired ZSO logging level
    	// This value must be a well defined java.util.logging.Level value converted to String
    	// It cannot be just any String and must be converted to an int from the Level object
    	// Ex: To write a value for Level.FINEST, it must be written as "300" and not as "FINEST"
    	key = "/config/zso/loggingLevel";
    	value = app.zgetConfigValue (key);
    	// Any non-Level value, such as a string name, quietly falls back to SEVERE.
    	if (value == null || !(value instanceof Level))
    	{
    	    value = Level.SEVERE;
    	}
    	// Written as the numeric level, e.g. Level.FINEST becomes "300".
    	props.put (key, String.valueOf(((Level)value).intValue()));
    	
    	// Write whether to do recycle tasks in parallel or not
    	key = "/config/zso/recycle/inParallel";
    	value = app.zgetConfigValue (key);
    	if (value == null)
    	{
    	    value = Boolean.FALSE;
    	}
    	enabled = (Boolean) value;
    	
    	// Write the recyle pause time.  Use -1 if we are not enabling parallel recycle processing
    	key = "/config/zso/recycle/pauseTime";
    	value = app.zgetConfigValue (key);
    	// The pause time is only kept when parallel recycle is on; otherwise "-1" is written, e.g.
    	// inParallel false with pauseTime 5000 still gives -1.
    	if (enabled && value != null)
    	{
    	    value = value.toString ();
    	}
    	else
    	{
    	    value = "-1";
    	}
    	props.put (key, value);
    	
    	
    	File propsFile = new File(app.getAppHome (), ZSO_CONFIG_FILE);
    	done = Builder.writeProperties (propsFile, props);
    	
    	return done;
    }


    private static boolean createArgsFile( Application app, 
    											List<String> jvmargs, 
    											List<String> preTaskArgs, 
    											List<String> taskArgs )
    {
        boolean done = false;
        List<String> args = new ArrayList<String>();
        
        // First the Java executable name
        args.add (getJavaExec());
        
        // jvm args
        // Get the values set in the config properties
        List<String> configJvmArgs = JvmArgs.getJvmArgs (app);
        args.addAll (configJvmArgs);        
        if (jvmargs != null)
            args.addAll(jvmargs);
        
        // Get the application classpath (classpath should always be set)
        args.add("-classpath");
        String bootstrapClasspath = app.getBootstrapClasspath ();
        args.add(bootstrapClasspath);
    
        // native path
        String nativepath = app.getNativesPath();
        args.add("-Djava.library.path=" + nativepath);
    
        // Tell ZERO we are doing a firstrun or not.
        args.add("-Dzero.force.log.rotation=" + ZSO_SUBST_IS_FIRST_RUN);
        args.add("-Dzero.firstrun=" + ZSO_SUBST_IS_FIRST_RUN);
        
        // If we are going to do recycle activity in parallel, 
        //  then set the zero.instance.id system property
        Long recyclePauseTime = GlobalContext.zget ("/config/zso/recycle/pauseTime", Long.valueOf (-1L));
        Boolean parallelRecycle = GlobalContext.zget ("/config/zso/recycle/inParallel", Boolean.FALSE);
        // Only a positive pause time adds the instance id; intValue truncates values beyond int
        // range.
        if (parallelRecycle && recyclePauseTime.intValue () > 0)
        {
            args.add("-Dzero.instance.id=" + ZSO_SUBST_INSTANCE_NUM);
        }
        
        // Tells ZERO it supports recycle and other ZSO commands
        args.add("-Dzero.recycle.supported=true");
    
        // Main class
        args.add("zero.core.Main");
    
        // apphome
        args.add("-apphome=" + app.getAppHome ());
        
    
        // Command and Args
		if (preTaskArgs != null)        
		{
			args.addAll(preTaskArgs);
		}
        // With no configured task the application is started with "run".
        Object task = app.zgetConfigValue("/config/task");
        if (task == null)
        {
            task = "run";
        }
        args.add(task.toString ());

        if (taskArgs != null)
        {
            args.addAll(taskArgs);
        }
        
        File propsFile = new File(app.getAppHome (), EXECUTABLE_CONFIG_FILE);
        done = Builder.writeList (propsFile, args);
        
        return done ;
    }
    

	/**
	 * Tries the Unix binary first, then the Windows one; with neither present it throws instead of
	 * returning false.
	 */
	private static String getJavaExec() {
		File javaExec = null;
		File javaHome = new File (System.getProperty ("java.home"));
		javaExec = new File (javaHome, "bin/java");

		// On Unix
		if (javaExec.isFile ())
		{
			return javaExec.toString ();
		}
    
		// On Windows
		javaExec = new File (javaHome, "bin/java.exe");
		if (javaExec.isFile())
		{
			return javaExec.toString ();
		}
    
		throw new RuntimeException("Could not find java from java.home");
	}


	private static boolean writeList (File         file, 
                                     List<String> list  )
    {
    	boolean success = false;
    	FileWriter fw = null;
    	PrintWriter pw = null;
	    
    	try
    	{
		    // Builds the private directory tree on first use; mkdirs does nothing if it already
		    // exists.
		    file.getParentFile().mkdirs();
		    fw = new FileWriter (file);
		    pw = new PrintWriter (fw, true);
		        
		    for (String item : list)
		    {
		        // Escape special characters for windows
		        // Double escape the \ so that it stays as \ instead of becoming what \ escapes
		        // Escape the " so that it stays properly nested
		        if (isWindows ())
		        {
		        	// On Windows each backslash is doubled and each quote escaped before quoting,
		        	// e.g. C:\a b becomes "C:\\a b".
		        	item = item.replaceAll("\\\\", "\\\\\\\\");
		        	item = item.replaceAll("\"", "\\\\\"");
		        }
		        // If there are spaces in the value on windows, then quote it
		        if (item.indexOf(' ') != -1 && isWindows ())
		        {
		            pw.print ("\"");
		            pw.print (item);
		            pw.println ("\"");
		        }
		        else
		            pw.println (item);
		    }
		    // PrintWriter keeps write errors to itself, so they are turned into an IOException here.
		    if (pw.checkError ())
		        throw new IOException (file.toString ());
		    success = true;
    	}
    	catch (IOException e)
    	{
    		LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "storePropertiesToFile", "IO_ERROR_WRITING_ARGS_FILE", e, e);
    	}
    	finally 
    	{
    		if (pw != null)
    		{
    			pw.close ();
    		}
        	if (fw != null)
        	{
        	    try { fw.close (); } catch (IOException ex) {}
        	}
    	}
    	return success;
    }
    
    private static boolean isWindows() {
    	String osName = System.getProperty("os.name");
    	// Matches any os.name containing WINDOWS, case-insensitively.
    	return osName.toUpperCase().indexOf("WINDOWS") >= 0;
    }
    
    private static boolean writeProperties(File f, Properties prop) {
    	boolean success = false;
    	FileWriter fw = null;
    	PrintWriter pw = null;
    	
    	try {
        	f.getParentFile().mkdirs();
        	fw = new FileWriter (f);
        	pw = new PrintWriter (fw, true);
            
        	// Properties has no set order, so line order in the file may vary between runs.
        	for (Map.Entry<Object, Object> e : prop.entrySet())
        	{
        		String key = (String) e.getKey();
        		String value = (String) e.getValue();
        		pw.println (key + "=" + value);
        	}
        	if (pw.checkError ())
        	    throw new IOException (f.toString ());
        	success = true;
        } 
        catch (IOException e)
        {
        	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "storePropertiesToFile", "IO_ERROR_WRITING_ZSO_CONFIG_FILE", e, e);
        }
    	finally
    	{
    		if (pw != null)
            {
                pw.close ();
            }
            if (fw != null)
            {
                try
                {
                    fw.close ();
                }
                catch (IOException e)
                {
                	e.printStackTrace();
                }
            }
    	}    	
    	return success;
    }
}
