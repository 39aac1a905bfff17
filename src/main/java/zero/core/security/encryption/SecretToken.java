package zero.core.security.encryption;

import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import zero.core.security.util.Base64;

public class SecretToken {
	private static final String CLASS_NAME = SecretToken.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.security.resource.messages");
	private static final String AES_CBC_CIPHER = "AES/CBC/PKCS5Padding";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * Returns null for null text. The token is Base64 of AES/CBC/PKCS5 cipher text over a 16-byte
	 * random block followed by the UTF-8 text. For example, 5 text bytes make 21 plain bytes,
	 * which pad to 32 cipher bytes.
	 */
	public static String encryptString(String secretKeyEncoded, String stringToEncrypt) throws Exception {
		if (logger.isLoggable(Level.FINEST)) logger.entering(CLASS_NAME, "encryptString", stringToEncrypt);
		String resultStr;
		if (stringToEncrypt == null) {
			return null;
		}
		else {
			Cipher cipher = Cipher.getInstance(AES_CBC_CIPHER);
			SecretKey secretKey = new SecretKeySpec(Base64.decode(secretKeyEncoded), "AES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
			// A random first block, marked by a zero byte, goes before the text: its cipher block is
			// then the random IV of the text, carried in the token. decryptString drops it; a token
			// made with the fixed IV alone has no such block (its text does not start with a zero
			// byte) and still reads.
			byte[] text = stringToEncrypt.getBytes("UTF-8");
			byte[] plain = new byte[16 + text.length];
			// nextBytes fills the whole array, and the copy below then overwrites bytes 16 onward,
			// so only the first block stays random.
			random.nextBytes(plain);
			// This must come after nextBytes, which would otherwise overwrite the marker.
			plain[0] = 0;
			System.arraycopy(text, 0, plain, 16, text.length);
			byte[] result = cipher.doFinal(plain);
			resultStr = Base64.encode(result);
		}
		if (logger.isLoggable(Level.FINEST)) logger.exiting(CLASS_NAME, "encryptString", resultStr);
		return resultStr;
	}

	/**
	 * Returns null for a null token. Both key and token must be Base64. doFinal throws when the
	 * padding of the decrypted bytes does not check out.
	 */
	public static String decryptString(String secretKeyEncoded, String stringToDecrypt) throws Exception {
		if (logger.isLoggable(Level.FINEST)) logger.entering(CLASS_NAME, "decryptString", stringToDecrypt);
		String resultStr;
		if (stringToDecrypt == null) {
			return null;
		}
		else {
			Cipher cipher = Cipher.getInstance(AES_CBC_CIPHER);
			byte[] decodedBytes = Base64.decode(stringToDecrypt);
			SecretKey secretKey = new SecretKeySpec(Base64.decode(secretKeyEncoded), "AES");
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[16]));
			byte[] result = cipher.doFinal(decodedBytes);
			// Any result of 16 or more bytes that starts with a zero byte is taken to carry the
			// random block. Text that itself begins with U+0000 therefore loses its first 16
			// bytes.
			int start = (result.length >= 16 && result[0] == 0) ? 16 : 0; // the random first block of encryptString
			resultStr = new String(result, start, result.length - start, "UTF-8");
		}
		if (logger.isLoggable(Level.FINEST)) logger.exiting(CLASS_NAME, "decryptString", resultStr);
		return resultStr;
	}

}
