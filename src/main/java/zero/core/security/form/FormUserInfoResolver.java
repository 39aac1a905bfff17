/*
 * Copies credentials from the zeroUserName and zeroPassword request parameters into
 * /event/username and /event/password.
 */
package zero.core.security.form;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

public class FormUserInfoResolver {
	private final static String CLASS_NAME = FormUserInfoResolver.class
			.getCanonicalName();
	private final static Logger logger = Logger
			.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	public void onRetrieveCredentials() {
		if (logger.isLoggable(Level.FINER))
			logger.entering(CLASS_NAME, "onRetrieveCredentials");
		String user = (String) GlobalContext.zget("/request/params/zeroUserName", null);
		String password = (String) GlobalContext.zget("/request/params/zeroPassword", null);
		// Only a present user name writes anything, and then it writes both keys, so the password
		// may be stored as null. Without a user name, both event keys keep whatever value they
		// had.
		if (user != null) {
			GlobalContext.zput("/event/username", user);
			if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, "onRetrieveCredentials", "obtained the username from incoming request parameter");
			GlobalContext.zput("/event/password", password);
			if (logger.isLoggable(Level.FINE)) logger.logp(Level.FINE, CLASS_NAME, "onRetrieveCredentials", "obtained the password from incoming request parameter");
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting(CLASS_NAME, "onRetrieveCredentials");
		
	}
	
}
