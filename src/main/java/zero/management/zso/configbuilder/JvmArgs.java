/*
 * Builds the extra JVM arguments for the launcher from the application config under
 * /config/zso/jvmargs, and Builder puts them right after the Java executable. Each child name
 * either adds its stored list unconditionally or names a system property whose value selects
 * further lists.
 */
package zero.management.zso.configbuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;
import zero.management.appconfig.Application;

public class JvmArgs 
{
	private static final String      CLASS_NAME   = JvmArgs.class.getName();
	private static final Logger      logger       = Logger.getLogger( CLASS_NAME, "zero.management.zso.resources.messages" );
    
    public static List<String> getJvmArgs( Application app )
	{
		List<String>  result = new ArrayList<String>();
		List<String>  systemProperties = app.zlistConfigValue( "/config/zso/jvmargs" );
		
		if (systemProperties != null)
		{
			for( String systemProperty : systemProperties )
			{
                // An empty name means the list stored directly at the jvmargs node is added
                // without any condition.
                if ( systemProperty.equals ("") )
                {
                    List<String>  additiveArgs = (List<String>) app.zgetConfigValue( "/config/zso/jvmargs" );
                    result.addAll( additiveArgs );
                }
                else
                {
    				List<String>  containingStrings = app.zlistConfigValue( "/config/zso/jvmargs/" + systemProperty );
    				
    				if( containingStrings != null )
    				{
    					for( String containingString : containingStrings )
    					{
    						String jvmValue = System.getProperty( systemProperty );
    						
    						// This is a case-sensitive substring test. For example, if os.name is
    						// "Windows 10" and there is a child named "Windows", then the list
    						// under that child is added. Every substring that matches adds its own
    						// list.
    						if ( jvmValue != null && jvmValue.contains( containingString ))
    						{
    							List<String>  additiveArgs = (List<String>) app.zgetConfigValue( "/config/zso/jvmargs/" + systemProperty + "/" + containingString );
    							result.addAll( additiveArgs );
    						}
    					}
    				}
                }
			}
		}
		
        if (logger.isLoggable( Level.FINER ))
        {
            for (String arg : result)
            {
                LogHelper.log( logger, Level.FINER, CLASS_NAME, "getJvmArgs", "Adding jvm arg to found list of applicable args: " + arg);
            }
            
        }
		
		return result;
	}
}
