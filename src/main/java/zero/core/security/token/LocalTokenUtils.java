/*
 * Issues, checks and removes tokens backed by empty files in a directory under an application
 * home. createToken draws a random long and creates a file named by its decimal form under appHome
 * plus PRIVATE_MANAGER_STORE_DIRECTORY. validateToken reports true only when the token is well
 * formed and such a file exists, and deleteToken removes that file. The three methods share only
 * this path and the random source, so a token stays valid until it is deleted or the JVM exits
 * normally.
 */
package zero.core.security.token;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LocalTokenUtils {

	private static final String CLASS_NAME = LocalTokenUtils.class.getName();
	private static final Logger _logger = Logger.getLogger(CLASS_NAME, "zero.management.rest.resources.messages");

	public static final String SECURITY_TOKEN_HEADER = "securedToken";
	public static final String PRIVATE_MANAGER_STORE_DIRECTORY = "/.zero/private/manager";

	private static SecureRandom SECURE_RANDOM;

	static {
		try {
			// Seeded once for the class; if SHA1PRNG is not available, the default SecureRandom is
			// used instead.
			SECURE_RANDOM = SecureRandom.getInstance("SHA1PRNG");
		}
		catch (Exception e) {
			SECURE_RANDOM = new SecureRandom();
		}
	}


	public static String createToken(String appHome) {
		if (_logger.isLoggable(Level.FINER)) _logger.entering(CLASS_NAME, "createToken", appHome);

		String generatedKey = null;
		try {
			// get a random value to serve as the token
			generatedKey = String.valueOf(SECURE_RANDOM.nextLong());

			// store the token as a file in a private location, known only to the framework
			File rootDirectory = new File(appHome, PRIVATE_MANAGER_STORE_DIRECTORY);
			// A failed mkdirs becomes an IOException, which the catch below wraps in a
			// RuntimeException.
			if (!rootDirectory.exists()) {
				boolean result = rootDirectory.mkdirs();
				if (result == false) {
					throw new IOException("failed to create directory "+rootDirectory);
				}
			}

			File tokenFile = new File(rootDirectory, generatedKey);
			if (_logger.isLoggable(Level.FINE)) _logger.logp(Level.FINE, CLASS_NAME, "createToken", "tokenFile "+tokenFile);
			// createNewFile returns false when the file already exists, so a clash with an
			// existing token is a failure, not a reuse.
			boolean result = tokenFile.createNewFile();
			if (result == false) {
				throw new IOException("failed to create new token file "+tokenFile);
			}
			// The file is removed when the JVM ends normally, so tokens do not outlive the process
			// that made them.
			tokenFile.deleteOnExit();
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}

		if (_logger.isLoggable(Level.FINER)) _logger.exiting(CLASS_NAME, "createToken", generatedKey);
		return generatedKey;
	}

	public static void deleteToken(String appHome, String token) {
		if (_logger.isLoggable(Level.FINER)) _logger.entering(CLASS_NAME, "deleteToken", new Object[] {appHome, token});

		File rootDirectory = new File(appHome, PRIVATE_MANAGER_STORE_DIRECTORY);

		File tokenFile = new File(rootDirectory, token);
		if (_logger.isLoggable(Level.FINE)) _logger.logp(Level.FINE, CLASS_NAME, "deleteToken", "tokenFile "+tokenFile);

		boolean result = false;
		// A name that fails the check is never deleted, even if a file by that name exists.
		if (isWellFormedToken(token) && tokenFile.exists()) {
			result = tokenFile.delete();
		}

		if (_logger.isLoggable(Level.FINER)) _logger.exiting(CLASS_NAME, "deleteToken", new Object[] {token, result});
	}

	public static boolean validateToken(String appHome, String token) {
		if (_logger.isLoggable(Level.FINER)) _logger.entering(CLASS_NAME, "validateToken", new Object[] {appHome, token});

		boolean result = false;
		if (token != null && isWellFormedToken(token)) {
			File managerPrivateDir = new File(appHome,  LocalTokenUtils.PRIVATE_MANAGER_STORE_DIRECTORY);
			if (_logger.isLoggable(Level.FINE)) _logger.logp(Level.FINE, CLASS_NAME, "validateToken", "private directory "+managerPrivateDir);
			// With no private directory no token can exist, so the result stays false.
			if (managerPrivateDir.exists()) {
				File securedTokenFile = new File(managerPrivateDir, token);
				result = securedTokenFile.exists();
			}
		}

		if (_logger.isLoggable(Level.FINER)) _logger.exiting(CLASS_NAME, "validateToken", result);
		return result;
	}

	// tokens are generated as decimal longs; anything else could point outside the private directory
	private static boolean isWellFormedToken(String token) {
		// The whole string must match: "-42" passes, while "42.tmp" or "../42" fail.
		return token != null && token.matches("-?\\d+");
	}

}
