/*
 * Generates a random AES key from a SecureRandom source and Base64-encodes its raw bytes. Run as a
 * CLI task, it logs the result through a resource-bundle message and publishes an exit code in the
 * global context.
 */
package zero.core.security.encryption;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import zero.core.context.GlobalContext;
import zero.core.security.util.Base64;

/**
 * This CLI task generates a random secret key and displays it in Base64 format
 * in the log.
 */
public class SecretKeyGenerator {

	private static final String CLASS_NAME = SecretKeyGenerator.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	public void onCliTask() {
		if (logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME,"onCliTask");
		int status = 0;
		String secretKey;
		try {
			secretKey = SecretKeyGenerator.generateSecretKey();
			if (logger.isLoggable(Level.INFO)) logger.logp(Level.INFO,CLASS_NAME,"onCliTask","SECRET_KEY_GENERATOR_RESULT",secretKey);
		}
		catch (Exception e) {
			// Any failure from key generation or encoding ends here without a log entry, so the
			// caller sees only exit code 1, where success gives 0.
			status = 1;
		}
		GlobalContext.zput("/config/exitCode", status);
		if (logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "onCliTask", status);
	}

	public static String generateSecretKey() throws Exception {
		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(new SecureRandom());
        SecretKey secretKey = keyGenerator.generateKey();
        return Base64.encode(secretKey.getEncoded());

	}

}
