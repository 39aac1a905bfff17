package zero.core.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;

/**
 * Answers authenticate for a rule with authType Logout: ends the login (the token cookie is
 * expired) and redirects to the postLogoutTargetURI parameter or to the root of the application.
 */
public class LogoutHandler {

	private static final String CLASS_NAME = LogoutHandler.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	public void onAuthenticate() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onAuthenticate");
		}
		TokenService.logout();
		// The token cookie is expired in this same response, so caches must not keep its
		// Set-Cookie header.
		TokenService.setCacheControlHeader();
		// When the postLogoutTargetURI parameter is absent the target is "/".
		String target = GlobalContext.zget("/request/params/postLogoutTargetURI", "/");
		// Only a path of this application is accepted as the target.
		if (!target.startsWith("/") || target.startsWith("//")) {
			target = "/";
		}
		// The 302 status and the Location header make the redirect; the error view renders the
		// body of that response.
		GlobalContext.zput("/request/status", 302);
		GlobalContext.zput("/request/headers/out/Location", URIUtils.getAbsoluteUri(target, false));
		GlobalContext.zput("/request/view", "error");
		ViewEngine.render();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onAuthenticate");
		}
	}
}
