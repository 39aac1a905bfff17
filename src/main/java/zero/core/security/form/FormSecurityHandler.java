/*
 * Guards form-protected resources. When TokenService finds no valid token, the request is
 * redirected to the configured formLoginPage with its own URI attached as postLoginTargetURI. That
 * is the parameter the login handler reads to send the user back. A valid token leaves the
 * response untouched.
 */
package zero.core.security.form;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.utils.URIUtils;
import zero.core.views.ViewEngine;

public class FormSecurityHandler {
	private final static String CLASS_NAME = FormSecurityHandler.class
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
    	
    	GlobalContext.zput("/request/status", 302);
    	// Example: "/app/page?a=1" is encoded to "%2Fapp%2Fpage%3Fa%3D1" so it travels as one
    	// query value; if encoding fails, the raw URI is used as it is.
    	String origUri = CSRFProtectorInternals.preparePostSuccessAuthURI();
    	try {
			origUri = URLEncoder.encode(origUri,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogHelper.log(logger,Level.SEVERE,CLASS_NAME,"handleFailedTokenValidation","cannot.encode.original.uri.error",e);
		}
    	String loginLoc = (String) GlobalContext.zget("/config/security/formLoginPage");
    	// An empty or blank formLoginPage throws after status 302 has already been stored, so no
    	// Location is set.
    	if (loginLoc == null || "".equals(loginLoc.trim())) {
    		throw new RuntimeException("Missing required configuration parameter formLoginPage");
    	}
    	else {
        	String newLoc = URIUtils.getAbsoluteUri(loginLoc) + "?postLoginTargetURI=" + origUri;
        	GlobalContext.zput("/request/headers/out/Location", newLoc);
        	GlobalContext.zput("/request/view", "error");
        	ViewEngine.render();
    	}
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME,"handleFailedTokenValidation");
    }
    
}
