/*
 * Checks a user name and password against the user service and, once the login is confirmed, adds
 * the resulting principals to the JAAS subject. The protected login stores the service's principal
 * set in the principals field. commit reads that field, so login has to run before commit. Whether
 * commit touches the subject depends on the inherited authenticated flag. abort clears the field
 * before delegating to the superclass, and logout leaves the subject unchanged.
 */
package zero.core.security;

import java.security.Principal;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;

import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;

public class UserNamePasswordBasedLoginModule extends AbstractLoginModule {
	
	private final static String CLASS_NAME = UserNamePasswordBasedLoginModule.class.getCanonicalName();

	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
	
    /**
     * Holds the principal set that the user service returned in login until commit copies it into
     * the subject. It stays unchanged when the service throws, and abort resets it to null.
     */
    private Set<Principal> principals; 
	
	public UserNamePasswordBasedLoginModule() {
		super();
	}
	
	@Override
	public boolean commit() throws LoginException {
		 if (logger.isLoggable(Level.FINER)) {
	            logger.entering(CLASS_NAME, "commit", "authenticated->"+authenticated);
	     }
	
	        if (authenticated)
	        {
	            // A read-only Subject's principal set rejects additions, so the check runs before
	            // any change and reports the problem as a LoginException.
	            if (subject.isReadOnly()) {
	                throw new LoginException ("Subject is read-only");
	            }
	            subject.getPrincipals().addAll(principals);
	            // expose the user principal as a public credential
	            Principal user = null;
	            for(Principal p : this.principals) {
	                // The comparison is on the exact class, so subclasses of PrincipalImpl are
	                // skipped. Only the first exact match becomes a public credential; if none
	                // matches, only the principals are added.
	                if(p.getClass() == PrincipalImpl.class) {
	                    user = p;
	                    break;
	                }
	            }
	            if(user != null) {
	                subject.getPublicCredentials().add(user);    
	            }
	            if (logger.isLoggable(Level.FINE)) {
	                // user is null here if no PrincipalImpl was returned.
	                logger.logp(Level.FINE, CLASS_NAME, "commit", "adding principals and credentials for remote user ["+ (user != null ? user.getName() : null)+"]");
	            }
	            if (logger.isLoggable(Level.FINER)) {
	                logger.exiting(CLASS_NAME,"commit", Boolean.TRUE);
	            }
	            return true;
	        }
	        if (logger.isLoggable(Level.FINER)) {
	            logger.exiting(CLASS_NAME,"commit", Boolean.FALSE);
	        }
	        // When not authenticated, the subject is left as it was and false is returned.
	        return false;
	}
	
    /*
     * (non-Javadoc)
     * @see javax.security.auth.spi.LoginModule#abort()
     */
    @Override
    public boolean abort() throws LoginException {
        final String METHOD_NAME = "abort";
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, METHOD_NAME, "authenticated->"+authenticated);
        }
        // Dropping the principals keeps them out of any later commit. The return value comes from
        // super.abort.
        this.principals = null;
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, METHOD_NAME);
        }
        return super.abort();
    }
	
	@Override
	public boolean logout() throws LoginException {
		if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "logout", "authenticated->"+authenticated);
		}
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "logout", Boolean.TRUE);
        }
        // No principals or credentials are removed from the subject here; the method only logs and
        // reports success.
        return true;
	}
	
	/**
	 * Validates the user and password against the user service
	 * and keeps the returned principals for commit.
	 */
	@Override
	protected boolean login(final String user, final char[] pwd)
	{
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "protected login", "validate user:"+user+" and password");
		}

		UserService us = UserServiceFactory.getUserService();
		
		// The user service takes the password as a String, so the char array is copied into one.
		String password = String.valueOf(pwd);
		boolean valid = false;
		
		try {
			principals = us.login(user, password);
			// An empty principal set counts as a failed login even when no exception is thrown, so
			// valid stays false.
			valid = (principals.size() > 0);
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "protected login", "returned from User Service:"+principals+" number of principals: "+principals.size());
			}
		} catch(UserServiceException e) { 
			if (logger.isLoggable(Level.SEVERE)) {
				logger.logp(Level.SEVERE, CLASS_NAME, "protected login", "unexpected.user.service.exception.error", e);
            }
		}
		
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "protected login", "valid : "+valid);
        }

		return valid;
	}
}
