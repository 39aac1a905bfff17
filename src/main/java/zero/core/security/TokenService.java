package zero.core.security;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;
import zero.core.security.userservice.UserServiceException;
import zero.core.security.userservice.UserServiceFactory;
import zero.core.security.util.RoleMapper;

/**
 * The centre of request security: logs a user in through JAAS, validates and attaches the token
 * through the validateToken/attachToken/invalidateToken events, and fills /request/subject
 * (remoteUser, groups, roles, remoteCodePrincipals) for the handlers and scripts.
 * The returned Subject is never null; an empty one means "not authenticated".
 */
public class TokenService {

	private static final String CLASS_NAME = TokenService.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	public static final String SUBJECT = "/request/subject";

	/**
	 * Passed to LoginContext, but the Configuration below ignores the name it is asked for.
	 */
	static final String LOGIN_CONFIGURATION_NAME = "zero";

	/**
	 * The JAAS configuration, built in code: one required UserNamePasswordBasedLoginModule.
	 */
	private static final Configuration loginConfiguration = new Configuration() {
		@Override
		public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
			// The same single REQUIRED entry is returned for any name, with empty options.
			return new AppConfigurationEntry[] { new AppConfigurationEntry(UserNamePasswordBasedLoginModule.class.getName(),
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, new HashMap<String, Object>()) };
		}
	};

	/**
	 * Logs in with the credentials of the request (retrieveCredentials event). On success the
	 * subject is published under /request/subject and a token is attached to the response.
	 */
	public static Subject login() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "login");
		}
		Subject subject = new Subject();
		try {
			// Passing the Configuration explicitly keeps the system JAAS configuration out of this
			// login.
			LoginContext lc = new LoginContext(LOGIN_CONFIGURATION_NAME, subject, new GlobalContextCallbackHandler(), loginConfiguration);
			lc.login();
			// Reached only after the login module succeeded; it attaches the token and the CSRF
			// credential.
			populateSubjectInfo(subject);
		} catch (LoginException e) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "login", "login failed: " + e.getMessage());
			}
			// A fresh empty Subject replaces one the module may have partly filled, so a failed
			// login never leaks principals.
			subject = new Subject();
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "login", subject.getPrincipals());
		}
		return subject;
	}

	/**
	 * Validates the token of the request (validateToken event). For a valid token the subject is
	 * rebuilt from the user service and published under /request/subject; the CSRF value of the
	 * request is checked and, when valid, adds the CSRF CodePrincipal.
	 */
	public static Subject validateToken() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "validateToken");
		}
		Subject subject = new Subject();
		String username = null;
		try {
			// Any exception from the handlers, a ClassCastException on a non-String username
			// included, leaves the request anonymous.
			Map<String, Object> data = EventEngine.fire("validateToken", new HashMap<String, Object>());
			username = (data == null) ? null : (String) data.get("username");
		} catch (Exception e) {
			// A token that cannot be read (e.g. made with an old key) leaves the request anonymous.
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "validateToken", "token not valid: " + e);
		}
		if (username != null) {
			Set<Principal> principals = null;
			try {
				// A user service failure is logged and also leaves the request anonymous.
				principals = UserServiceFactory.getUserService().getUser(username);
			} catch (UserServiceException e) {
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "validateToken", "unexpected.user.service.exception.error", e);
			}
			// A null or empty set means the user is unknown; nothing is published.
			if (principals != null && !principals.isEmpty()) {
				subject.getPrincipals().addAll(principals);
				// The CSRF value is checked only for a resource that its rule protects.
				if (CSRFProtectorInternals.currentResourceIsCSRFProtected() && CSRFProtectorInternals.validateToken()) {
					subject.getPrincipals().add(CSRFProtectorInternals.getCSRFPrincipal());
				}
				// Published after the CSRF principal is added, so remoteCodePrincipals lists it.
				// No new token is attached here, unlike login.
				publishSubject(subject);
			}
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "validateToken", subject.getPrincipals());
		}
		return subject;
	}

	/**
	 * Publishes an authenticated subject under /request/subject, attaches a token for its user
	 * (attachToken event) and a new CSRF credential.
	 */
	public static void populateSubjectInfo(Subject subject) {
		publishSubject(subject);
		// Read back from the context: when publishSubject found no user, no token or CSRF
		// credential is attached.
		String user = (String) GlobalContext.zget(SUBJECT + "/remoteUser");
		if (user != null) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("username", user);
			try {
				EventEngine.fire("attachToken", data);
			} catch (Exception e) {
				// login() catches only LoginException, so a failing attachToken propagates from
				// login as this RuntimeException.
				throw new RuntimeException(e);
			}
			CSRFProtectorInternals.attachNewCredential();
		}
	}

	/**
	 * Ends the login: expires the token (invalidateToken event) and the CSRF credential, and
	 * empties /request/subject.
	 */
	public static void logout() {
		try {
			// A failure here propagates before the CSRF credential and /request/subject are
			// cleared.
			EventEngine.fire("invalidateToken", new HashMap<String, Object>());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		CSRFProtectorInternals.deleteCredential();
		GlobalContext.zdelete(SUBJECT, true);
	}

	/**
	 * Keeps caches from storing a response that sets a token cookie.
	 */
	public static void setCacheControlHeader() {
		// With a field list, no-cache applies only to the Set-Cookie headers: a cache may keep the
		// rest but must not reuse those headers without revalidation.
		GlobalContext.zput("/request/headers/out/Cache-Control", "no-cache=\"set-cookie, set-cookie2\"");
	}

	private static void publishSubject(Subject subject) {
		String user = null;
		List<String> groups = new ArrayList<String>();
		List<String> codePrincipals = new ArrayList<String>();
		for (Principal p : subject.getPrincipals()) {
			// Group is tested first, so a principal that is both a Group and a CodePrincipal
			// counts as a group.
			if (p instanceof Group) {
				groups.add(p.getName());
			} else if (p instanceof CodePrincipal) {
				codePrincipals.add(p.getName());
			} else if (p instanceof PrincipalImpl && (user == null || p.getClass() == PrincipalImpl.class)) {
				user = p.getName();
			}
		}
		// The public credential, when present, names the user (login module and TAI put it there).
		for (Principal p : subject.getPublicCredentials(Principal.class)) {
			user = p.getName();
			// Only the first public credential is used.
			break;
		}
		if (user == null) {
			// With no user nothing is written, so /request/subject keeps whatever it held.
			return;
		}
		GlobalContext.zput(SUBJECT + "/remoteUser", user);
		GlobalContext.zput(SUBJECT + "/groups", groups);
		GlobalContext.zput(SUBJECT + "/remoteCodePrincipals", codePrincipals);
		// roles is a RoleMapper object, not a list like groups.
		GlobalContext.zput(SUBJECT + "/roles", new RoleMapper());
	}
}
