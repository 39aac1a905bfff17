package zero.core.security.authorization;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.CSRFProtectorInternals;

/**
 * Does a simple, declarative authorization comparison.
 * Authorization can be based upon user name, groups or roles.
 * Assumes authentication has already occurred.
 *
 */
public class AuthorizationHandler {
	
	/** 
	 * This String constant is the group name that permits access to any
	 * group name that is authenticated, ie. logged in.
	 */
	public final static String ALL_AUTHN_USERS = "ALL_AUTHENTICATED_USERS";
    
    private final static String CLASS_NAME = AuthorizationHandler.class.getCanonicalName();
	
    private final static Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.security.resource.messages");
    
	public AuthorizationHandler() {}
	
    /**
     * Order is user name, then groups, then roles, then the CSRF check; the first three stop at
     * the first match, and CSRF can only take access away.
     */
    public void onAuthorize() {
    	
    	if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onAuthorize");
        }
        
    	boolean authorized = false;
    	
    	List<?> users = GlobalContext.zlist("/request/subject");
    	// empty no valid authN principals == no access
    	if(users.isEmpty()) {
    		GlobalContext.zput("/event/isAuthorized", Boolean.FALSE);
    		return;
    	}
    	
    	// check users
    	authorized = authorizeBasedUponUserName();
    	// if users didn't authorize
    	if (!authorized) {
    		// authorized is false so we can do || without prob
    		authorized = authorizeBasedUponGroups();
    		// if groups didn't authorize
    		if (!authorized ) {
	    		authorized = authorizedBasedUponRoles();
	    	}
    	}
    	
    	// CSRF AuthZ
    	if (authorized && CSRFProtectorInternals.currentResourceIsCSRFProtected()) {
    		authorized = authorizeBasedUponCSRFToken();
    	}
        // Only a grant is written; on denial /event/isAuthorized is left as it was, except for the
        // empty-subject case above.
        if(authorized) {
            GlobalContext.zput("/event/isAuthorized", authorized);

        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onAuthorize","setting event context isAuthorized " + authorized);
        }
    }
    
	protected boolean authorizeBasedUponUserName() {
		boolean authorized = false;
		
		String remoteUserInURI = (String)GlobalContext.zget("/event/remoteUser", null); 
		String actualRemoteUser = (String)GlobalContext.zget("/request/subject/remoteUser", null);
		
		// first run effective authZ step. can authenticated user X access URL /user/X?                    
		if(remoteUserInURI != null && actualRemoteUser != null && remoteUserInURI.equals(actualRemoteUser)) {
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "authorizeBasedUponUserName", "Authorizing based upon remoteUser matching url token for remoteUser");
			}
			return true;
		}
		// second run user list check
		if(!authorized) {
			List<String> permittedUsers = GlobalContext.zget("/event/users", Collections.<String>emptyList());
			// If actualRemoteUser is null, this matches only when the permitted list itself holds
			// a null entry.
			if(permittedUsers.contains(actualRemoteUser)) {
				if(logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE, CLASS_NAME, "authorizeBasedUponUserName", "Authorizing because principal is the permitted user " + actualRemoteUser);
				}
				authorized = true;
			}
		}
		//no access
		return authorized;
	}
	
	protected boolean authorizeBasedUponGroups() {
		boolean authorized = false;
		
		// get list of permitted groups		
		List<String> permittedGroups = GlobalContext.zget("/event/groups", Collections.<String>emptyList()); 
		
    	// test for empty list, and return no access case
		if (permittedGroups.isEmpty()) {
			return authorized;
		}
		
		// test group permitted the special group name "ALL_AUTHENTICATED_USERS" 
    	// which always permits access;
		if (permittedGroups.contains(ALL_AUTHN_USERS)) {
    		if(logger.isLoggable(Level.FINE)) {
    			LogHelper.log(logger, Level.FINE,CLASS_NAME, "authorizeBasedUponGroups","Authorizing due to all_authenticated_users case");
    		}
    		authorized = true;
    	}
		
		
		// the special group did not authorize, check the user's groups
    	if (!authorized) {

	    	// get groups of current user
    		List<String> usersGroups = GlobalContext.zget("/request/subject/groups", Collections.<String>emptyList());
    		
    		String remoteGroupInURI = (String) GlobalContext.zget("/event/remoteGroup", null);
    		
    		// first check groups for user list
    		for (final String currentGroup : usersGroups) {
    			if (permittedGroups.contains(currentGroup)) {
    				if(logger.isLoggable(Level.FINE)) {
    					LogHelper.log(logger, Level.FINE,CLASS_NAME, "authorizeBasedUponGroups","Authorizing because principal is a member of authorized group "+ currentGroup);
    				}
    				authorized = true;
    				break;
    			}
    			
    			// check against group name in URL
    			if(remoteGroupInURI != null && remoteGroupInURI.equals(currentGroup)) {
    				if(logger.isLoggable(Level.FINE)) {
    					LogHelper.log(logger, Level.FINE,CLASS_NAME, "authorizeBasedUponGroups","Authorizing based upon group name matching value of URL token 'remoteGroup'."+ currentGroup);
    				}
    				authorized = true;
    				break;
    			}
    			
    		} // end loop users groups
    		
    		// user not a member of authorized groups or has not matched url group token name
    		
    	}   // end if
		
		return authorized;
		
	}
	
	protected boolean authorizedBasedUponRoles() {
		boolean authorized = false;
		// get list of permitted roles		
		List<String> permittedRoles = GlobalContext.zget("/event/roles", Collections.<String>emptyList());
		
	
    	// test for whether an empty list of roles was permitted
    	if (permittedRoles.isEmpty()) {
			return authorized;
		}
		
    	// get roles of current user
		List<String> usersRoles = GlobalContext.zget("/request/subject/roles", Collections.<String>emptyList());	
		
		// check to see if any roles of user permit access
		for (final String currentRole : usersRoles) {
			if (permittedRoles.contains(currentRole)) {
				if(logger.isLoggable(Level.FINE)) {
					LogHelper.log(logger, Level.FINE,CLASS_NAME, "authorizedBasedUponRoles","Authorizing because principal is a member of authorized role "+ currentRole);
				}
				authorized = true;
				break;
			}
		}
		
		return authorized;
	}

	protected boolean authorizeBasedUponCSRFToken() {
		boolean authorized = false;
		List<String> codePrincipals = GlobalContext.zget("/request/subject/remoteCodePrincipals", Collections.<String>emptyList());
		// The resource is CSRF protected, so the request must also carry the CSRF code principal;
		// an authorized user without it is denied.
		if(codePrincipals.contains(CSRFProtectorInternals.getCSRFPrincipal().getName())) {
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE,CLASS_NAME, "authorizeBasedUponCSRFToken","Authorizing because csrf code principal exists ");
			}
			authorized = true;
		} else {
			if(logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE,CLASS_NAME, "authorizeBasedUponCSRFToken","Authorization for authorized user " + GlobalContext.zget("/request/subject/remoteUser") + " denied because csrf code principal is missing yet resource is csrf protected ");
			}
			authorized = false;
		}
		
		
		return authorized;
	}
}
