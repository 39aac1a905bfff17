/*
 * Handles the login request of form-based security. It records whether the current resource is
 * CSRF-protected and attempts a login through TokenService. On success it redirects to the target
 * posted with the login form. A failed POST is redirected back to its own URI, while a failed GET
 * gets no status or Location from this class. onPreauthenticate only posts TRUE to
 * /event/isAuthorized.
 */
package zero.core.security.form;

import java.net.URI;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;

public class FormBasedLoginHandler {
	private final static String CLASS_NAME = FormBasedLoginHandler.class
			.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME,
			"zero.core.security.resource.messages");

	public void onPreauthenticate() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "onPreauthenticate");
		GlobalContext.zpost("/event/isAuthorized", Boolean.TRUE);
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "onPreauthenticate");
	}

	@SuppressWarnings("unchecked")
	public void onAuthenticate() {
		Subject sub;
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "onAuthenticate");
		// Set before the login and the target handling that follow in this request; a value at
		// /event/csrfProtect that is not a Boolean fails the cast.
		CSRFProtectorInternals.setCurrentResourceIsCSRFProtected((Boolean) GlobalContext.zget("/event/csrfProtect"));
		sub = TokenService.login();
		TokenService.setCacheControlHeader();
		if (!sub.getPrincipals().isEmpty()) {
			handleAuthenticationSuccess(sub);
		}
		else {
			// A 302 to the requested URI makes the browser request it again; a failed GET falls
			// through with the response unchanged.
			if (!((String)GlobalContext.zget("/request/method")).equals("GET")) {
				GlobalContext.zput("/request/status",302);
				GlobalContext.zput("/request/headers/out/Location",URIUtils.getRequestedUri(true));
			}
		}
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "onAuthenticate");
	}
	
	private void handleAuthenticationSuccess(Subject sub) {
		if (logger.isLoggable(Level.FINER))	logger.entering(CLASS_NAME,"handleAuthenticationSuccess");
		GlobalContext.zput("/request/status", 302);
		String newLoc = (String) GlobalContext.zget("/request/params/postLoginTargetURI", null);
		if (newLoc != null) {
			newLoc = CSRFProtectorInternals.finalizePostSuccessAuthURI(newLoc);
			// an absolute URI on another host is replaced by the root of the application
			if (newLoc.startsWith("http://") || newLoc.startsWith("https://")) GlobalContext.zput("/request/headers/out/Location", isOwnHost(newLoc) ? newLoc : URIUtils.getAbsoluteUri("/", false)); // absolute URI
			else GlobalContext.zput("/request/headers/out/Location",URIUtils.getAbsoluteUri(newLoc, false)); // relative URI
		}
		else {
			if (logger.isLoggable(Level.FINE)) LogHelper.log(logger,Level.FINE,CLASS_NAME,"handleAuthenticationSuccess","Unable to determine postLoginTargetURI; default to root of application");
			String applicationRootURI;
			applicationRootURI = URIUtils.getAbsoluteUri("/", false);
			GlobalContext.zput("/request/headers/out/Location",applicationRootURI);
		}
		// The redirect body is rendered through the error view, after status and Location are
		// stored.
		GlobalContext.zput("/request/view", "error");
		ViewEngine.render();
		if (logger.isLoggable(Level.FINER))	logger.exiting(CLASS_NAME,"handleAuthenticationSuccess");
	}

	// True when the host of uri is that of this request, or that of the external URI prefix of the application.
	private boolean isOwnHost(String uri) {
		String host = URI.create(uri).getHost();
		return host != null && (host.equalsIgnoreCase((String) GlobalContext.zget("/request/serverName"))
				|| host.equalsIgnoreCase(URI.create(URIUtils.getAbsoluteUri("/", false)).getHost()));
	}

}
