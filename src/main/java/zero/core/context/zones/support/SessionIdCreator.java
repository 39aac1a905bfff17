package zero.core.context.zones.support;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Creates user session ids: 128 random bits in base 36, so an id holds only digits and lower-case
 * letters (no '.', which separates the route suffix, and no path separators).
 */
public class SessionIdCreator {

	private static final SecureRandom random = new SecureRandom();

	public SessionIdCreator() {
	}

	public String getSessionID() {
		byte[] bytes = new byte[16];
		synchronized (random) {
			// Draws from the shared generator are serialized.
			random.nextBytes(bytes);
		}
		// Signum 1 keeps the number non-negative, so no '-' appears. Leading zero bytes shorten
		// the id, so it is up to 25 characters long.
		return new BigInteger(1, bytes).toString(36);
	}
}
