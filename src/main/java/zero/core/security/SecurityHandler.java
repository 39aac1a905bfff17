package zero.core.security;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.logging.LogHelper;
import zero.core.security.authorization.AuthorizationHandler;
import zero.core.views.ErrorPage;

/**
 * Answers the secure event for a request that a security rule of the app protects. A rule is a
 * secure handler registration whose instanceData holds authType (Basic, Form, FormLogin, SSO,
 * SSOLogin, TAI, Logout), users, groups, roles, remoteUser, remoteGroup and csrfProtect.
 * Fires preauthenticate (isAuthorized true lets the request pass), then authenticate (a handler
 * that sets the status ends the processing, e.g. 401 or a redirect), then authorize, and refuses
 * the request with 403 when no authorize handler grants it.
 */
public class SecurityHandler {

	private static final String CLASS_NAME = SecurityHandler.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	/**
	 * Only these keys are copied from /event into the rule; any other instanceData key never
	 * reaches the handlers.
	 */
	static final List<String> RULE_KEYS = Arrays.asList("authType", "users", "groups", "roles", "remoteUser", "remoteGroup", "csrfProtect");

	public void onSecure() throws Exception {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onSecure");
		}
		// Null values are left out, so containsKey below means the rule really sets that key.
		Map<String, Object> rule = new HashMap<String, Object>();
		for (String key : RULE_KEYS) {
			Object value = GlobalContext.zget("/event/" + key);
			if (value != null) {
				rule.put(key, value);
			}
		}
		// A rule naming no user, group or role admits every authenticated user.
		if (!rule.containsKey("users") && !rule.containsKey("groups") && !rule.containsKey("roles")
				&& !rule.containsKey("remoteUser") && !rule.containsKey("remoteGroup")) {
			rule.put("groups", Arrays.asList(AuthorizationHandler.ALL_AUTHN_USERS));
		}
		if (rule.get("authType") != null) {
			// Set only when the rule names an authType; otherwise /request/authType is left as it
			// was.
			GlobalContext.zput("/request/authType", rule.get("authType"));
		}
		if (!rule.containsKey("csrfProtect")) {
			// Handlers always find csrfProtect, false unless the rule turns it on.
			rule.put("csrfProtect", Boolean.FALSE);
		}

		// Each event gets its own copy, so handlers of one event cannot change the rule map built
		// here.
		Map<String, Object> result = EventEngine.fire("preauthenticate", new HashMap<String, Object>(rule));
		if (isTrue(result.get("isAuthorized"))) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "onSecure", "authorized by preauthenticate");
			}
			return;
		}
		EventEngine.fire("authenticate", new HashMap<String, Object>(rule));
		// Any status set by an authenticate handler (401, a redirect to a login page) ends the
		// request before authorization.
		if (GlobalContext.zcontains("/request/status")) {
			return;
		}
		result = EventEngine.fire("authorize", new HashMap<String, Object>(rule));
		// A missing isAuthorized, or one that is not Boolean.TRUE, counts as refused.
		if (!isTrue(result.get("isAuthorized"))) {
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "onSecure", "not authorized: " + GlobalContext.zget("/request/subject/remoteUser"));
			}
			ErrorPage.send(403, null, "Forbidden");
		}
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onSecure");
		}
	}

	static boolean isTrue(Object value) {
		// Only Boolean.TRUE counts; null, the string "true" or any other value gives false.
		return Boolean.TRUE.equals(value);
	}
}
