/*
 * Implements the recycle CLI task, which takes no options and asks the managed application at the
 * resolved app root to recycle. It sets exit code 1 and stops when no application is found there,
 * when the application is not a ManagedApplication, or when its status is anything other than
 * STARTED; only the started case calls recycle and prints the requested message.
 */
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
import zero.management.appconfig.Application;
import zero.management.appconfig.ManagedApplication;
import zero.management.resource.MessagesConstants;

public class Recycle extends ZeroBaseTask{
    private final static String CLASS_NAME = Recycle.class.getName();
    private final static Logger logger = Logger.getLogger(Recycle.CLASS_NAME, MessagesConstants.MESSAGES_NAME);
  
	@Override
	public String getCommand() {
		// The command name is read from the message bundle, so it becomes the MISSING RESOURCE
		// marker if that key is absent.
		return MessagesConstants.getString(MessagesConstants.Recycle_CMD_NAME); 
	}
	

	
	@Override
	public void runTask(List<String> args) throws CliException {
	    CommandLine parser = new CommandLine();
	    
	    parser.setValidOptions(null, 0);
	    parser.parse(args);
	    
	    File appHome = getResolvedAppRoot();
	    
	    Application app = Application.getApplication(appHome);
	    if (app == null){
	    	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_VALID_APPLICATION_DIR",appHome);
	    	GlobalContext.zput("/config/exitCode", 1);
		    return;
	    }
	    
	    if(! (app instanceof ManagedApplication)){
	    	LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "runTask", "NOT_MANAGED_APPLICATION",appHome);
	    	GlobalContext.zput("/config/exitCode", 1);
		    return;
	    }

	    Application.Status status = app.getStatus();
	    // Any status other than STARTED is refused, and the message goes to standard output
	    // instead of the log.
	    if(status !=  Application.Status.STARTED) {
	    	GlobalContext.zput("/config/exitCode", 1);
	    	System.out.println(MessagesConstants.getString(MessagesConstants.Recycle_CMD_NOT_STARTED));
	    }
	    else{
	    	ManagedApplication managedApp = (ManagedApplication)app;
	    	managedApp.recycle();
	    	  System.out.println(MessagesConstants.getString(MessagesConstants.Recycle_CMD_RECYCLE_REQUESTED));
	    }
	}


}
