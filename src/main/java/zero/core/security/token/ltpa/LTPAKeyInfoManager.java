package zero.core.security.token.ltpa;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.util.Base64;

/**
 * Loads and caches the keys of LTPA key files.
 * <p>
 * A key file is a Java properties file:
 * <pre>
 * realm=&lt;realm name&gt;
 * publicKey=&lt;Base64 of the RSA public key, X.509 SubjectPublicKeyInfo DER&gt;
 * privateKey=&lt;Base64 of the encrypted RSA private key, PKCS#8 DER&gt;
 * sharedKey=&lt;Base64 of the encrypted AES key, 16, 24 or 32 random bytes&gt;
 * iterations=&lt;PBKDF2 iterations, optional, default 10000&gt;
 * </pre>
 * The encrypted fields are "Salted__", an 8-byte salt and the AES-256-CBC (PKCS#5 padded)
 * ciphertext, whose key (32 bytes) and IV (16 bytes) are PBKDF2-HMAC-SHA256 of the key password
 * and the salt. This is what {@code openssl enc -aes-256-cbc -pbkdf2 -iter 10000 -md sha256}
 * writes, so a key file can be made with openssl and base64. A relative file name is taken
 * against the application root.
 */
public class LTPAKeyInfoManager {

    private static final String CLASS_NAME = LTPAKeyInfoManager.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * One shared instance; all methods synchronize on it.
     */
    private static final LTPAKeyInfoManager instance = new LTPAKeyInfoManager();

    private static final byte[] SALTED = "Salted__".getBytes(StandardCharsets.US_ASCII);

    private static final class KeyInfo {
        long modified;
        byte[] password;
        String realm;
        byte[] publicKey;
        byte[] privateKey;
        byte[] secretKey;
    }

    /**
     * Keyed by the file name as given, not the resolved path, so a relative and an absolute name
     * for one file are cached apart.
     */
    private final Map<String, KeyInfo> keyInfos = new HashMap<String, KeyInfo>();

    public static LTPAKeyInfoManager getInstance() {
        return instance;
    }

    /**
     * Reads the key file unless it was already read, unchanged, with the same password.
     */
    public synchronized void prepareLTPAKeyInfo(String keyImportFile, byte[] password) throws TokenException {
        if (keyImportFile == null) {
            throw new TokenException("No LTPA key import file is configured");
        }
        File file = resolve(keyImportFile);
        KeyInfo info = keyInfos.get(keyImportFile);
        // A cache hit needs the same timestamp and the same password bytes. A file rewritten
        // within the same timestamp is not read again, and a deleted file (lastModified 0) forces
        // a read that then fails.
        if (info != null && info.modified == file.lastModified() && Arrays.equals(info.password, password)) {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        } catch (IOException e) {
            throw new TokenException("Cannot read the LTPA key import file " + file, e);
        }
        // A non-numeric value throws NumberFormatException, not TokenException.
        int iterations = Integer.parseInt(props.getProperty("iterations", "10000").trim());
        info = new KeyInfo();
        info.modified = file.lastModified();
        // Cloned so the caller reusing or clearing its array does not change the cached
        // comparison.
        info.password = password.clone();
        info.realm = trimmed(props.getProperty("realm"));
        // The public key is stored unencrypted; a blank or absent field leaves that key null.
        info.publicKey = decode(props.getProperty("publicKey"));
        info.privateKey = decrypt(decode(props.getProperty("privateKey")), password, iterations, file);
        info.secretKey = decrypt(decode(props.getProperty("sharedKey")), password, iterations, file);
        // Stored only after both decryptions succeed; any failure leaves the earlier entry in
        // place.
        keyInfos.put(keyImportFile, info);
        if (logger.isLoggable(Level.FINE)) {
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "prepareLTPAKeyInfo", "Read the LTPA keys of realm \"{0}\" from \"{1}\"",
                    new Object[] { info.realm, file });
        }
    }

    public synchronized byte[] getPrivateKey(String keyImportFile) {
        KeyInfo info = keyInfos.get(keyImportFile);
        // The cached array itself is returned, so callers must not modify it.
        return info == null ? null : info.privateKey;
    }

    public synchronized byte[] getPublicKey(String keyImportFile) {
        KeyInfo info = keyInfos.get(keyImportFile);
        return info == null ? null : info.publicKey;
    }

    public synchronized byte[] getSecretKey(String keyImportFile) {
        KeyInfo info = keyInfos.get(keyImportFile);
        return info == null ? null : info.secretKey;
    }

    public synchronized String getRealm(String keyImportFile) {
        KeyInfo info = keyInfos.get(keyImportFile);
        return info == null ? null : info.realm;
    }

    private static File resolve(String name) {
        File file = new File(name);
        // Without a GlobalContext, a relative name is taken against the working directory.
        Object root = GlobalContext.getContext() == null ? null : GlobalContext.zget("/config/root");
        if (!file.isAbsolute() && root != null) {
            file = new File(root.toString(), name);
        }
        return file;
    }

    private static String trimmed(String s) {
        return s == null || s.trim().length() == 0 ? null : s.trim();
    }

    private static byte[] decode(String s) throws TokenException {
        // A blank field gives a null key, not an error.
        if (trimmed(s) == null) {
            return null;
        }
        try {
            return Base64.decode(s.trim());
        } catch (IllegalArgumentException e) {
            throw new TokenException("A key in the LTPA key import file is not Base64", e);
        }
    }

    private static byte[] decrypt(byte[] data, byte[] password, int iterations, File file) throws TokenException {
        if (data == null) {
            return null;
        }
        // 32 bytes minimum: 8 for "Salted__", 8 of salt and at least one 16-byte AES block.
        if (data.length < 32 || !Arrays.equals(Arrays.copyOf(data, 8), SALTED)) {
            throw new TokenException("An encrypted key in " + file + " does not start with Salted__ and a salt");
        }
        try {
            // The password bytes are read as UTF-8 to get the chars that PBEKeySpec needs.
            char[] pw = new String(password, StandardCharsets.UTF_8).toCharArray();
            byte[] salt = Arrays.copyOfRange(data, 8, 16);
            // 48 * 8 = 384 bits gives 48 bytes: bytes 0 to 31 are the AES-256 key and bytes 32 to
            // 47 the IV.
            byte[] keyIv = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(pw, salt, iterations, 48 * 8)).getEncoded();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"), new IvParameterSpec(keyIv, 32, 16));
            // The ciphertext starts after the magic and salt; e.g. 48 bytes of data give 32 bytes
            // of ciphertext and at most 31 plaintext bytes after the padding.
            return cipher.doFinal(data, 16, data.length - 16);
        } catch (Exception e) {
            // A wrong password usually shows up here as a padding failure.
            throw new TokenException("Cannot decrypt the keys in " + file + " (wrong key password?)", e);
        }
    }
}
