/*
 * Guards SSO-protected resources. It records the CSRF flag and validates the current token through
 * TokenService. When the resulting subject has no principals, it answers 401 with an SSOAuth
 * challenge naming the configured realm and renders the error view. It never redirects, and a
 * valid token leaves the response as it is.
 */
package zero.core.security.sso;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.views.ViewEngine;

public class SSOSecurityHandler {
	private final static String CLASS_NAME = SSOSecurityHandler.class
			.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	@SuppressWarnings("unchecked")
	public void onAuthenticate() {
		Subject sub;
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "onAuthenticate");
		CSRFProtectorInternals.setCurrentResourceIsCSRFProtected((Boolean) GlobalContext.zget("/event/csrfProtect"));
		sub = TokenService.validateToken();
		if (sub.getPrincipals().isEmpty()) {
			handleFailedTokenValidation();
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "onAuthenticate");
	}
	
    private void handleFailedTokenValidation(){
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME,"handleFailedTokenValidation");
    	GlobalContext.zput("/request/status", 401);
		// Without /config/security/realm the challenge reads SSOAuth realm="Secure Area".
		String realm = GlobalContext.zget("/config/security/realm","Secure Area");
		GlobalContext.zput("/request/headers/out/WWW-Authenticate", "SSOAuth realm=\"" + realm + "\"");
		GlobalContext.zput("/request/view", "error");
		ViewEngine.render();
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME,"handleFailedTokenValidation");
    }
    
}
