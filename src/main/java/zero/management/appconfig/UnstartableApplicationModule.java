/*
 * Represents an application that can be observed but not controlled: start() throws, stop()
 * returns false, and both kill methods return true without doing anything. It is never in-process
 * and never started by pid-file checks. Its status comes from its plain base URL.
 */
package zero.management.appconfig;

import java.io.File;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.logging.LogHelper;

public class UnstartableApplicationModule extends Application {

    private static final String CLASS_NAME = ManagedApplication.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

	public UnstartableApplicationModule(final File appHome)
	{
		super(appHome);
	}
	
	@Override
	public void start() {
		if(logger.isLoggable(Level.FINE)) {	
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", "Start called on a non-managed app");
		}
		throw new RuntimeException("start not supported for UnmanagedApplications");
	}

	@Override
	public boolean stop() {
		if(logger.isLoggable(Level.FINE)) {	
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "start", 
						  "Stop called on a non-managed app - counting it as noop");
		}
		return false;
	}

	@Override
	protected URL getStatusUrl()
	{
		return this.getBaseURL();
	}

	@Override
	public boolean inAppProcess()
	{
		return false;
	}

	@Override
    public boolean isAppStarted()
    {
		return false;
    }

	@Override
	public boolean kill(boolean immediate)
	{
		return true;
	}

	@Override
	public boolean kill()
	{
		return true;
	}

	@Override
	protected boolean verifyStatusRequestResponse(final StatusRequestResponse statusRequestResponse)
	{
		// Any answer at all is accepted. The HTTP code and the reported app home are not checked,
		// so any responder at the base URL counts as this app.
		return statusRequestResponse.didAnswer;
	}
}
