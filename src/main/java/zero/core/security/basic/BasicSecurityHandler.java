package zero.core.security.basic;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.context.GlobalContext;
import zero.core.security.CSRFProtectorInternals;
import zero.core.security.TokenService;
import zero.core.views.ViewEngine;

public class BasicSecurityHandler {

    private final static String CLASS_NAME = BasicSecurityHandler.class.getCanonicalName();

    private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    private final static String REALM_STRING = "Basic realm=\"";

    private final static String AUTH_CHALLENGE_HEADER = "WWW-Authenticate";

    public BasicSecurityHandler() {
    }

    /**
     * Order matters: the CSRF flag is set first because the later token login and redirect read
     * it.
     */
    public void onAuthenticate() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onAuthenticate");
        }
        
        // set up current resource for CSRF check, true or false
        CSRFProtectorInternals.setCurrentResourceIsCSRFProtected((Boolean)GlobalContext.zget("/event/csrfProtect"));
        // validate
        Subject sub = TokenService.validateToken();
        
        // if invalid try to login
        if (sub.getPrincipals().isEmpty()) {
        	// No valid token, so fall back to logging in with the request credentials.
        	sub = TokenService.login();
        	
        	// if login okay, and CSRF protected
    		if(!sub.getPrincipals().isEmpty() && CSRFProtectorInternals.currentResourceIsCSRFProtected()) {
    			// redirect to the post-authentication location
	    		String safeLoc = CSRFProtectorInternals.preparePostSuccessAuthURI();
	    		// set 302
	    		GlobalContext.zput("/request/status", 302);
	    		// set finalize URI redirect location
	    		GlobalContext.zput("/request/headers/out/Location", CSRFProtectorInternals.finalizePostSuccessAuthURI(safeLoc));
	    		// set view to error
	    		GlobalContext.zput("/request/view", "error");
	    		// render 302 to finish
	    		ViewEngine.render();
	    		
	    	}
        }
        // if still not authenticated
        if (sub.getPrincipals().isEmpty()) {
            handleFailedTokenValidation();
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onAuthenticate");
        }

    }
    
    
    /**
     * The token is no good and/or the username/password of the basic auth is no good, so return a 401.
     */
    private void handleFailedTokenValidation() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "handleFailedTokenValidation");
        }

        GlobalContext.zput("/request/status", 401);
        
        // Falls back to "Secure Area" when no realm is configured; the header becomes, for
        // example, Basic realm="Secure Area".
        String realm = GlobalContext.zget("/config/security/realm", "Secure Area");

        GlobalContext.zput("/request/headers/out/"+AUTH_CHALLENGE_HEADER, REALM_STRING + realm + "\"");
  
        GlobalContext.zput("/request/view", "error");
        ViewEngine.render();

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "handleFailedTokenValidation");
        }
    }

}
