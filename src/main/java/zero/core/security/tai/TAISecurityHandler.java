package zero.core.security.tai;

import java.security.Principal;
import zero.core.security.Group;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;
import zero.core.security.PrincipalImpl;
import zero.core.security.TokenService;
import zero.core.security.userservice.UserService;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;

/**
 * 
 * The default TAI authenticator.  It simply validates the current request and hands the resulting Subject
 * to the token service.
 * 
 */
public class TAISecurityHandler {

	/**
	 * The documented entry point is onAuthenticate; event data comes back from the
	 * TAIValidateRequest handlers and the Subject goes to the token service.
	 */
	private final static String CLASS_NAME = TAISecurityHandler.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");


	/**
	 * Fires TAIValidateRequest to validate the current request, and processes the resulting
	 * Subject via the token service.
	 */
	public void onAuthenticate() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onAuthenticate");
		}

		// fire tai event to validate the request
		Map<String, Object> returnedEventData = null;

		// Any failure in the event handlers stops authentication with an unchecked exception, so
		// no Subject is built from partial results.
		try {     
			// Do not send in any data to have the event handlers run.  They should
			// use the request information in /request to determine the semantics of the
			// operation.
			returnedEventData = EventEngine.fire("TAIValidateRequest", null);
		}
		catch(Exception e) {
			if(logger.isLoggable(Level.SEVERE)) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onTAISecure", "unexpected.exception.firing.tai.event.error", new Object[] {"TAIValidateRequest"}, e);
			}
			throw new RuntimeException();    	 
		}

		// obtain and store authentication data
		populateSubjectInfo(returnedEventData);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onAuthenticate");
		}
	}
	

	/**
	 * Builds the authenticated Subject and passes it to the token service
	 *
	 * @param eventData the data map returned by the TAIValidateRequest event handler(s)
	 */
	private void populateSubjectInfo(Map<String, Object> eventData) {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "populateSubjectInfo");
		}

		// _authenticatedPrincipals should be a Set of Principals
		// ideally, it should contain a PrincipalImpl object specifying
		// the application name and user name as well as one or more Groups
		// in case no groups are returned, we use the user service
		// to reconstitute the PrincipalImpl
		Principal user = null;
		Subject _userSubject = new Subject();
		// Handlers report under this key. When the key is absent, nothing reaches the token
		// service and the request stays unauthenticated.
		Set<Principal> _authenticatedPrincipals = (Set<Principal>) eventData.get("taiValidatedSetOfPrincipals");

		if(_authenticatedPrincipals != null) {
			//check if any Groups are present in the set
			boolean groupsIncluded = false;
			// Each non-Group principal overwrites the user, so with several of them the set's
			// iteration order decides which one is kept.
			Iterator<Principal> iter = _authenticatedPrincipals.iterator();
			while(iter.hasNext()) {
				Principal _pr = iter.next();
				if(_pr instanceof Group) {
					groupsIncluded = true;
				}
				else {
					user = _pr;
				}
			}

			// if no groups were found, 
			// get full PrincipalImpl and set it as the current user Principal
			if(!groupsIncluded) {
				// With no Groups present, the user service supplies the user's principals. They
				// are merged into the validated set, and its first PrincipalImpl, if any, becomes
				// the user.
				UserService _us = UserServiceFactory.getUserService();
				try {
					Set<Principal> _groupPrs = _us.getUser(user.getName());
					_authenticatedPrincipals.addAll(_groupPrs);
					Iterator<Principal> ite = _groupPrs.iterator();
					while(ite.hasNext()) {
						Principal groupPr = ite.next();
						if(groupPr instanceof PrincipalImpl) {
							user = groupPr;
							break;
						}
					}
				}
				catch(UserServiceException e) {
					// On a user service failure, only the principals from the event are used.
					if (logger.isLoggable(Level.SEVERE)) {
						LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "populateSubjectInfo", "unexpected.user.service.exception.error", e);
					}
				}
			}

			// add all principals in _authenticatedPrincipals
			// to the authenticated user Subject
			_userSubject.getPrincipals().addAll(_authenticatedPrincipals);

			// add valid user PrincipalImpl to public credentials; with Groups alone there is none
			if(user != null) _userSubject.getPublicCredentials().add(user);

			// By this point every principal is in the Subject and the chosen user, if any, is also a
			// public credential.
			TokenService.populateSubjectInfo(_userSubject);
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "populateSubjectInfo");
		}
	}
}
