package zero.core.security.token;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.security.encryption.SecretToken;
import zero.json.Json;

/**
 * 
 * The default Token service.  It encrypts the username inside
 * the SimpleToken cookie so the token can be mapped back to an authenticated user.
 * 
 */
public class SimpleTokenService {
	
	/*
	 * The payload for the SimpleToken which is encoded by using the secret key
	 * will have the the serialized form of the Map with the following keys
	 */
	private static final String APP_NAME = "app.name";
	private static final String USERNAME = "username";
	private static final String HOST_PORT = "host.port";
	private static final String EXPIRATION = "expiration";


	private final static String CLASS_NAME = SimpleTokenService.class.getCanonicalName();
	private final static Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");


	/**
	 * Validates the current request with the SimpleToken service.
	 * 
	 * Validation involves a two-step process:
	 * - SimpleToken cookie is decrypted; if the decryption fails, a RuntimeException is thrown
	 * - if decrypted value is not expired, the decrypted user name is stored in /event/username.
	 * Otherwise, the SimpleToken cookie is expired
	 */
	public final void onValidateToken() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onValidateToken");
		}

		// Only the first SimpleToken cookie is read. When there is none, no username is set and no
		// error is raised.
		@SuppressWarnings(value = "unchecked") List<Cookie> cookies = (List<Cookie>) GlobalContext.zget(
				"/request/cookies/in#SimpleToken", Collections.<Cookie>emptyList());
		
		// parse out a username from the SimpleToken
		if (cookies != null && cookies.size() > 0) {
			String encryptedToken = cookies.get(0).getValue();

			// This must be the key onAttachToken encrypted with. A token made under another key
			// fails to decrypt and raises.
			String secretKey = (String) GlobalContext.zget("/config/security/secretKey",null);

			if (secretKey == null) {
				logger.logp(Level.SEVERE, CLASS_NAME, "validateToken", "Cannot validate SimpleToken since secret key has not been defined");
				throw new RuntimeException("Cannot validate SimpleToken since secret key has not been defined");
			}

			String username = null;
			// Every failure below is rethrown as the same RuntimeException: bad ciphertext, bad
			// JSON or an unparsable expiration. The cause is logged only at FINER.
			try {
				//If we have a cookie coming in then deserialize it as a map
				if(encryptedToken != null) {
					String decryptedContent = SecretToken.decryptString(secretKey, encryptedToken);
					Map<String,String> map = (Map<String,String>)Json.decode(decryptedContent);

					//Check the expiration time
					Date d = new Date();
					// Expiration is in epoch milliseconds as written by onAttachToken. The token
					// is valid only strictly before that instant.
					Date expD = new Date(new Long(map.get(EXPIRATION)).longValue());
					boolean valid = d.before(expD);
					// An expired token sets no username and queues an expiring cookie in the
					// response.
					if(valid) {
						username = map.get(USERNAME);
						GlobalContext.zput("/event/username", username);
					}
					else _invalidateToken();

					//Lots of logging information
					if (logger.isLoggable(Level.FINE)) {
						logger.logp(Level.FINE, CLASS_NAME, "validateToken", "username =[" + username + "] validToken [" + valid + "]");
						logger.logp(Level.FINE, CLASS_NAME, "validateToken", "expiration =[" + expD + "]");
						logger.logp(Level.FINE, CLASS_NAME, "validateToken", "host:port that created token =[" +map.get(HOST_PORT)+ "]");
						logger.logp(Level.FINE, CLASS_NAME, "validateToken", "app name that created token =[" +map.get(APP_NAME)+ "]");
					}
				}
			}
			catch (Exception e) {
				if (logger.isLoggable(Level.FINER)) {
					logger.logp(Level.FINER, CLASS_NAME, "validateToken", "failed to validate token", e);
				}

				throw new RuntimeException("Cannot validate SimpleToken since username could not be decrypted");
			}

		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onValidateToken");
		}
	}

	/**
	 * Encrypt the current user name, application host, name, and expiration
	 * into a cookie called SimpleToken
	 */
	public final void onAttachToken() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onAttachToken");
		}

		String username = (String) GlobalContext.zget("/event/username");

		String secretKey = (String) GlobalContext.zget("/config/security/secretKey",null);

		if (secretKey == null) {
			logger.logp(Level.SEVERE, CLASS_NAME, "attachToken", "Cannot attach SimpleToken since secret key has not been defined");
			throw new RuntimeException("Cannot attach SimpleToken since secret key has not been defined");
		}

		String appName = (String) GlobalContext.zget("/config/name");
		String host = (String) GlobalContext.zget("/request/serverName") + ":" +GlobalContext.zget("/request/serverPort");

		// tokenExpiration is in minutes and must be configured as a Long.
		long expirationTime  = (Long) GlobalContext.zget("/config/security/token/simple#tokenExpiration");

		// minutes to milliseconds
		long expires = expirationTime * 60 * 1000;

		// For example, 30 minutes is 30 * 60 * 1000 = 1,800,000 ms added to the current time.
		String expirationDate = String.valueOf(System.currentTimeMillis()+(expires));

		//The content of the token is stored as a serialized map
		Map<String,String> contents = new HashMap<String,String>();
		// These keys must match the ones read in onValidateToken, where host and app name are only
		// logged.
		contents.put(APP_NAME, appName);
		contents.put(HOST_PORT,host);
		contents.put(USERNAME, username);
		contents.put(EXPIRATION, expirationDate);

		String encryptedValue = null;
		try {
			encryptedValue = SecretToken.encryptString(secretKey, Json.encode(contents));
		}
		catch (Exception e) {
			throw new RuntimeException("Cannot attach SimpleToken since contents could not be encrypted");
		}

		//Create the cookie and set it's properties from the encrypted content
		Cookie newCookie = new Cookie("SimpleToken",encryptedValue);
		// The cookie is marked secure when configured to be, or when the request itself came over
		// https.
		boolean createSecuredCookie = GlobalContext.zget("/config/security/token/securedCookie", Boolean.valueOf(false));
		boolean isSecure = createSecuredCookie || ((String) GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https");

		newCookie.setPath("/");
		newCookie.setSecure(isSecure);

		String ssoDomain = TokenUtils.getSSODomain((List<String>)GlobalContext.zget("/config/security/token/simple#ssoDomains", Collections.EMPTY_LIST));
		// The domain is set only when the server name matches a configured SSO domain. Otherwise
		// the cookie stays host-only.
		if(ssoDomain != null) newCookie.setDomain(ssoDomain);

		// The outgoing cookie list is read, appended to and written back to the context.
		List<Cookie> list = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
		list.add(newCookie);
		GlobalContext.zput("/request/cookies/out", list);

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onAttachToken");
		}
	}

	/**
	 * Expires the SimpleToken cookie.
	 *
	 */
	public final void onInvalidateToken() {			
		_invalidateToken();
	}

	/**
	 * Invalidates the SimpleToken cookie.
	 */
	private final void _invalidateToken() {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLASS_NAME, "onInvalidateToken");
		}

		// if SimpleToken exists, make the cookie expired
		List<Cookie> cookies = GlobalContext.zget("/request/cookies/in#SimpleToken", Collections.<Cookie>emptyList());
		boolean createSecuredCookie = GlobalContext.zget("/config/security/token/securedCookie", Boolean.FALSE);
		boolean isSecure = (createSecuredCookie || ((String) GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https")) ? true : false;

		if (!cookies.isEmpty()){ // we found SimpleToken
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "onInvalidateToken", "Found SimpleToken.  Will expire token now.");
			}

			// Path, secure flag and domain are recomputed the same way as in onAttachToken, so the
			// browser matches the cookie it stored.
			Cookie simpleToken = cookies.get(0); // there should be only one SimpleToken
			simpleToken.setPath("/");  // always use the root path
			simpleToken.setSecure(isSecure);
			simpleToken.setValue(""); // invalidate the value
			// An empty value with max age 0 tells the browser to discard the cookie.
			simpleToken.setMaxAge(0); // for the cookie to be deleted immediately
			// Unlike onAttachToken, the domain is assigned even when no SSO domain matched.
			simpleToken.setDomain(TokenUtils.getSSODomain((List<String>)GlobalContext.zget("/config/security/token/simple#ssoDomains", Collections.EMPTY_LIST)));

			@SuppressWarnings("unchecked")
			List<Cookie> list = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
			list.add(simpleToken);
			GlobalContext.zput("/request/cookies/out", list);
		}
		else { // no SimpleToken available to expire
			if (logger.isLoggable(Level.FINE)) {
				logger.logp(Level.FINE, CLASS_NAME, "onInvalidateToken", "SimpleToken did not exist in request");
			}
		}

		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLASS_NAME, "onInvalidateToken");
		}
	}
}
