package zero.management.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.AllowLocalAccessHandler;
import zero.core.views.ViewEngine;
import zero.management.resource.MessagesConstants;

/**
 * Restricts access to public URL space of this application to the localhost adapter only.
 * By default access is not restricted. Conf file can set the require localhost flag to true which allows access from local adapters only.
 *
 */
@Deprecated
public class RequireLocalhostHandler  extends AllowLocalAccessHandler {
	/**
	 * Also used as the source class name in every log record below.
	 */
	public final static String CLASS_NAME = RequireLocalhostHandler.class.getCanonicalName();

	public final static Logger logger = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);
	/**
	 * Property file has a setting called requireLocalhost where it can be set true or false.
	 * Default is false.
	 */
	public final static String REQUIRE_LOCALHOST_GC = "/event/requireLocalhost";
	/**
	 * Retrieves remote address from GlobalContext and requires it to be a localhost adapter.
	 * If requireLocalHost is set to false no access restriction is imposed.
	 */
	public void onRequestBegin() {
		// An absent flag counts as false, so with no setting every request passes.
		boolean requireLocalHost = GlobalContext.zget(REQUIRE_LOCALHOST_GC, Boolean.FALSE);
		if(logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "onRequestBegin","requireLocalhost "+ requireLocalHost);
		}
		if(requireLocalHost){
			// The remote address comes from the request zone; the whole local-adapter check rests
			// on it.
			String remoteAddress = (String)GlobalContext.zget("/request/remoteAddress");
			boolean isLocalhost = isALocalAdapter(remoteAddress);
			if(logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "onRequestBegin","isLocalhost "+ isLocalhost);
			}
			if(!isLocalhost){
				if(logger.isLoggable(Level.FINE)) {
			    	LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestBegin", "Access forbidden because request is not from local machine: remoteAddress=["+ remoteAddress+"]"); 
			    }
				// The request is not stopped here beyond rendering the error view with status 403.
				renderErrorPage();
			}
		}
	}

	private void renderErrorPage(){
		// Status and view are set before render so that the error view is drawn with a 403
		// response.
		GlobalContext.zput("/request/status", 403);
		GlobalContext.zput("/request/view", "error");
		ViewEngine.render();
	}
}
