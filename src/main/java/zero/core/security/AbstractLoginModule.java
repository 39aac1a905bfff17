package zero.core.security;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * Base of the login modules: asks the callback handler for a user name and password and hands
 * them to {@link #login(String, char[])}. Subclasses add the principals to the subject on commit.
 */
public abstract class AbstractLoginModule implements LoginModule {

	/**
	 * These are set by initialize. login before initialize finds no callback handler and throws
	 * LoginException.
	 */
	protected Subject subject;
	protected CallbackHandler callbackHandler;
	protected Map<String, ?> sharedState;
	protected Map<String, ?> options;
	protected boolean authenticated = false;

	public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
		this.subject = subject;
		this.callbackHandler = callbackHandler;
		this.sharedState = sharedState;
		this.options = options;
	}

	public boolean login() throws LoginException {
		// Reset first, so a failed or throwing attempt leaves no earlier success.
		authenticated = false;
		if (callbackHandler == null) {
			throw new LoginException("No CallbackHandler");
		}
		NameCallback nameCallback = new NameCallback("user");
		// false: the password is not echoed while it is entered.
		PasswordCallback passwordCallback = new PasswordCallback("password", false);
		try {
			callbackHandler.handle(new Callback[] { nameCallback, passwordCallback });
		} catch (Exception e) {
			LoginException le = new LoginException("Cannot retrieve credentials");
			le.initCause(e);
			throw le;
		}
		String user = nameCallback.getName();
		char[] pwd = passwordCallback.getPassword();
		// getPassword returned a copy, so clearing the callback's array leaves pwd intact.
		passwordCallback.clearPassword();
		// No credentials in the request: a failed login, without asking the user service.
		if (user == null || pwd == null) {
			throw new FailedLoginException("No credentials");
		}
		// The subclass decides. A false result becomes FailedLoginException naming the user.
		authenticated = login(user, pwd);
		if (!authenticated) {
			throw new FailedLoginException("Invalid credentials for " + user);
		}
		return true;
	}

	public boolean abort() throws LoginException {
		authenticated = false;
		return true;
	}

	/**
	 * @return true when the user name and password are valid
	 */
	protected abstract boolean login(String user, char[] pwd);
}
