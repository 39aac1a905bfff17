/*
 * Chooses the cookie domain for single sign-on from the request's server name. Names without a
 * dot, names that are their own resolved address and names whose lookup fails give null. Otherwise
 * the first configured SSO domain that ends the name's suffix is returned.
 */
package zero.core.security.token;

import java.net.InetAddress;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * 
 * TokenUtils contains common functions between all the token services
 * 
 */
public class TokenUtils {

	private final static String CLASS_NAME = TokenUtils.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * try and figure out the sso top level domain
	 *
	 */
	public static String getSSODomain(List<String> ssoDomains) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "getSSODomain");
		}
				
		String serverName = (String)GlobalContext.zget("/request/serverName"); // obtain servername from request
		if (logger.isLoggable(Level.FINE)) {
			logger.logp(Level.FINE, CLASS_NAME, "getSSODomain", "serverName["+serverName+"]");
		}
		
		String domain = null;
		int firstDot = serverName.indexOf(".");
		if(firstDot > -1) {
			try {
				// baseName keeps the leading dot: "app.example.com" gives ".example.com", which
				// matches a configured ".example.com" or "example.com".
				String baseName = serverName.substring(firstDot);
				InetAddress inet = InetAddress.getByName(serverName);
				String hostAddress = inet.getHostAddress().trim();
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME,"getSSODomain", "baseName["+baseName+"] hostAddress ["+ hostAddress+"]");
				}
				if(!serverName.equals(hostAddress)) {
					for (String ssoDomain : ssoDomains) {
						if (logger.isLoggable(Level.FINE))
							logger.logp(Level.FINE, CLASS_NAME,"getSSODomain", "matching against["+ssoDomain+"]");
						if (baseName.endsWith(ssoDomain)) {
							if (logger.isLoggable(Level.FINE))
								logger.logp(Level.FINE, CLASS_NAME,"getSSODomain", "found match["+ssoDomain+"]");
							domain = ssoDomain;
							break;
						}
					}
				}
			}
			catch(Exception e) {
				// A failed lookup is only logged, and null is returned.
				if (logger.isLoggable(Level.FINE))
					logger.logp(Level.FINE, CLASS_NAME,"getSSODomain", "Unable to obtain servername info", e);
			}
		}
		
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "getSSODomain", domain);
		}
		return domain;
	}
	

}
