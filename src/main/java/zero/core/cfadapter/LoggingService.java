package zero.core.cfadapter;

import zero.network.internal.http.logging.AccessLog;
import zero.network.internal.http.logging.DebugLog;
import zero.network.internal.http.logging.HTTPLoggingService;
import zero.network.internal.http.logging.impl.DisabledLogger;
import zero.network.vendor.channel.framework.ChannelFrameworkService;

/**
 * This service invokes a customized {@link AccessLogger} implementation and subclass.
 */
public class LoggingService implements HTTPLoggingService, ChannelFrameworkService
{
    /**
     * The access logger to use to record requests.
     */
    protected AccessLog accessLog;
    
    /**
     * Constructor.
     */
    public LoggingService(String className, String filename, String format, int filesizeMB, int numFiles) throws Exception 
    {
        // Create access logger instance
        Class cl = Class.forName(className);
        // className must name an AccessLogger with an accessible no-argument constructor. A
        // failure to load or create it propagates out of this constructor.
        AccessLogger al = (AccessLogger)cl.newInstance();
        
        // Invoke the init method with the format string
        al.init(format);
        
        // Create the actual access logger
        ZeroLogger zl = new ZeroLogger(al, filename);
        
        // adjust properties
        zl.setMaximumSize(filesizeMB * 1024 * 1024);
        zl.setMaximumBackupFiles(numFiles);
        
        // startup the logger
        zl.start();
                
        // save for later
        this.accessLog = zl;
    }

    public AccessLog getAccessLog() 
    {
        return this.accessLog;
    }

    public DebugLog getDebugLog() 
    {
        // Debug and FRCA logging are always disabled; only the access log records anything.
        return DisabledLogger.getRef();
    }

    public AccessLog getFRCALog() 
    {
        return DisabledLogger.getRef();
    }

	public void destroy() {
		// Stops the logger that was started in the constructor.
		accessLog.stop();
	}
}
