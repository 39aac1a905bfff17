/*
 * Reads, issues and clears the LtpaToken2 cookie, passing data through request, event and config
 * paths in GlobalContext. onValidateToken Base64-decodes the first incoming LtpaToken2 cookie,
 * checks it in validateTokenBytes and stores the username under /event/username; onAttachToken
 * reads that path back, builds a token in createToken and appends a new cookie to
 * /request/cookies/out. onInvalidateToken repeats the validation step, then appends an empty,
 * expiring cookie. Both private helpers load keys and realm from the configured key import file
 * through LTPAKeyInfoManager and configure an LTPAToken2Factory. Token ids carry the form
 * "user:<realm>/<username>".
 */
package zero.core.security.token.ltpa;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.cookie.CookieUtils;
import zero.core.logging.LogHelper;
import zero.core.security.token.TokenUtils;
import zero.core.security.util.Base64;
import zero.core.security.util.XOREncoder;

/**
 * <div>
 * Service for handling LTPA tokens.
 * </div>
 */
public class LTPATokenService {
    
    /**
     * Passed as the source class to every entering, exiting and LogHelper call below.
     */
    private static final String CLASS_NAME = LTPATokenService.class.getCanonicalName();
    
    /**
     * Message keys such as VALIDATE_TOKEN_ERROR and EXTRACTED_USERNAME resolve through this
     * bundle, and validateTokenBytes reads REALM_VALIDATION_ERROR from it directly.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
    
    
    /**
     * Leaves /event/username untouched when no LtpaToken2 cookie arrived, so a null or empty
     * cookie list gives no username entry at all rather than a null one.
     */
    public final void onValidateToken() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onValidateToken");
        }
        
        @SuppressWarnings("unchecked")
        ArrayList<Cookie> cookies = (ArrayList<Cookie>) GlobalContext.zget("/request/cookies/in#LtpaToken2", null);
        if ((cookies != null) && (cookies.size() > 0)) {
            // Only the first cookie with this name is examined; any duplicates are ignored.
            String encryptedToken = cookies.get(0).getValue();
            String username;
            try {
                // A TokenException is logged and turned into a null username instead of
                // propagating, so an invalid token does not abort the request.
                username = validateTokenBytes(Base64.decode(encryptedToken));
            } catch (TokenException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onValidateToken", "VALIDATE_TOKEN_ERROR", e);
                username = null;
            }
            // Null is stored on failure, so later readers of /event/username see no user for a
            // rejected token.
            GlobalContext.zput("/event/username", username);
            
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "onValidateToken", "EXTRACTED_USERNAME",
                              new Object[] { username });
            }
        }

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onValidateToken");
        }
    }
    
    /**
     * Reads the username from /event/username and issues a fresh cookie for it; a TokenException
     * from key loading is rethrown unchecked.
     */
    public final void onAttachToken() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onAttachToken");
        }
        
        try {
            String username = (String) GlobalContext.zget("/event/username");
            Token token = createToken(username);
            byte[] bytes = token.getBytes();
            String encryptedToken = Base64.encode(bytes);
            Cookie newCookie = new Cookie("LtpaToken2", encryptedToken);
            newCookie.setPath("/");
            // Secure is set when config forces it or the scheme is https in any case, e.g.
            // "HTTPS"; because of short-circuit evaluation the scheme is read only when the config
            // flag is false, and it must then be present or equalsIgnoreCase throws.
            boolean createSecuredCookie = GlobalContext.zget("/config/security/token/securedCookie", Boolean.FALSE);
            boolean isSecure = createSecuredCookie || ((String) GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https"); 
            newCookie.setSecure(isSecure);
            // The domain comes from TokenUtils.getSSODomain over the configured list, with an
            // empty list passed when none is configured.
            newCookie.setDomain(TokenUtils.getSSODomain((List<String>) GlobalContext.zget("/config/security/token/ltpa2#ssoDomains", Collections.EMPTY_LIST)));

            @SuppressWarnings("unchecked")
            List<Cookie> list = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
            list.add(newCookie);
            GlobalContext.zput("/request/cookies/out", list);
            
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "onAttachToken", "Created cookie {0}",
                              new Object[] { CookieUtils.toString(newCookie) });
            }
        } catch (TokenException e) {
            throw new RuntimeException(e);
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onAttachToken");
        }
    }
    
    /**
     * Captures the username from the current token, logging and storing null on failure, before
     * telling the client to drop the cookie.
     */
    public final void onInvalidateToken() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onInvalidateToken");
        }
        
        @SuppressWarnings("unchecked")
        List<Cookie> cookies = (List<Cookie>) GlobalContext.zget("/request/cookies/in#LtpaToken2", Collections.<Cookie>emptyList());
        if (!cookies.isEmpty()) {
            String encryptedToken = cookies.get(0).getValue();
            String username;
            try {
                username = validateTokenBytes(Base64.decode(encryptedToken));
            } catch (TokenException e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "onInvalidateToken", "VALIDATE_TOKEN_ERROR", e);
                username = null;
            }
            GlobalContext.zput("/event/username", username);
            
            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "onInvalidateToken", "EXTRACTED_USERNAME",
                              new Object[] { username });
            }
        }
        
        // An empty value with max age 0 asks the client to delete the cookie; path, secure flag
        // and domain are set the same way as in onAttachToken so the expiry addresses the same
        // cookie.
        Cookie newCookie = new Cookie("LtpaToken2", "");
        newCookie.setMaxAge(0);
        newCookie.setPath("/");
        boolean createSecuredCookie = GlobalContext.zget("/config/security/token/securedCookie", Boolean.valueOf(false));
        boolean isSecure = createSecuredCookie || ((String) GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https"); 
        newCookie.setSecure(isSecure);
        newCookie.setDomain(TokenUtils.getSSODomain((List<String>) GlobalContext.zget("/config/security/token/ltpa2#ssoDomains", Collections.EMPTY_LIST)));

        @SuppressWarnings("unchecked")
        List<Cookie> list = (List<Cookie>) GlobalContext.zget("/request/cookies/out");
        list.add(newCookie);
        GlobalContext.zput("/request/cookies/out", list);
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onInvalidateToken");
        }
    }
    
    /**
     * Loads key material anew on every call, then builds a token whose unique id joins the file's
     * realm and the given username.
     */
    private static final Token createToken(String username) throws TokenException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "createToken", new Object[] { username });
        }

        String keyImportFile = (String) GlobalContext.zget("/config/security/token/ltpa2#keyImportFile");
        String keyPasswordStr = (String) GlobalContext.zget("/config/security/token/ltpa2#keyPassword");
        // An "<xor>" prefix marks an encoded password that XOREncoder turns back into text; the
        // bytes then use the platform default charset.
        if (keyPasswordStr.startsWith("<xor>")) {
            keyPasswordStr = XOREncoder.decode(keyPasswordStr);
        }
        byte[] keyPassword = keyPasswordStr.getBytes();
        Long keyExpiration = (Long) GlobalContext.zget("/config/security/token/ltpa2#tokenExpiration");
        
		LTPAKeyInfoManager keyInfoManager = LTPAKeyInfoManager.getInstance();
		// Must run before the getters below, which look up key data for the same file path.
		keyInfoManager.prepareLTPAKeyInfo(keyImportFile, keyPassword);
        
		// Each missing private key, public key, secret key or realm stops creation with a
		// TokenException naming the file.
		byte[] keyEncoded = keyInfoManager.getPrivateKey(keyImportFile);
        if (keyEncoded == null) {
            String mes = MessageFormat.format(
                              "No private key in the key import file \"{0}\"",
                              keyImportFile);
            throw new TokenException(mes);
        }
        LTPAPrivateKey privateKey = new LTPAPrivateKey(keyEncoded);
        
        keyEncoded = keyInfoManager.getPublicKey(keyImportFile);
        if (keyEncoded == null) {
            String mes = MessageFormat.format(
                              "No public key in the key import file \"{0}\"",
                              keyImportFile);
            throw new TokenException(mes);
        }
        LTPAPublicKey publicKey = new LTPAPublicKey(keyEncoded);
        
        keyEncoded = keyInfoManager.getSecretKey(keyImportFile);
        if (keyEncoded == null) {
            String mes = MessageFormat.format(
                              "No secret key in the key import file \"{0}\"",
                              keyImportFile);
            throw new TokenException(mes);
        }
        byte[] secretKey = keyEncoded;
        
        String realm = keyInfoManager.getRealm(keyImportFile);
        if (realm == null) {
            String mes = MessageFormat.format(
                              "No realm in the key import file \"{0}\"",
                              keyImportFile);
            throw new TokenException(mes);
        }
        
        // The same map first carries the factory's initialization parameters and is then cleared
        // and reused for creation parameters.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("expiration", keyExpiration);
        params.put("ltpa_shared_key", secretKey);
        params.put("ltpa_public_key", publicKey);
        params.put("ltpa_private_key", privateKey);
        TokenFactory tokenFactory = new LTPAToken2Factory();
        tokenFactory.initialize(params);
        // For realm "R" and username "alice" this yields "user:R/alice"; a null username is
        // concatenated as "user:R/null".
        String uniqueId = "user:" + realm + "/" + username;
        // Clearing leaves unique_id as the only creation parameter, so keys passed to initialize
        // are not resent.
        params.clear();
        params.put("unique_id", uniqueId);
        Token token = tokenFactory.createToken(params);
            
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "createToken", token);
        }
        return token;
    }
    
    /**
     * Uses the same key loading and factory setup as createToken, then parses the realm and
     * username out of the validated token's id and rejects the token unless the realm matches the
     * key file's realm.
     */
    private static final String validateTokenBytes(byte[] tokenData) throws TokenException {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "validateTokenBytes", new Object[] { tokenData });
        }
        
        String keyImportFile = (String) GlobalContext.zget("/config/security/token/ltpa2#keyImportFile");
        String keyPasswordStr = (String) GlobalContext.zget("/config/security/token/ltpa2#keyPassword");
        if (keyPasswordStr.startsWith("<xor>")) {
            keyPasswordStr = XOREncoder.decode(keyPasswordStr);
        }
        byte[] keyPassword = keyPasswordStr.getBytes();
        Long keyExpiration = (Long) GlobalContext.zget("/config/security/token/ltpa2#tokenExpiration");
        
		LTPAKeyInfoManager keyInfoManager = LTPAKeyInfoManager.getInstance();
		keyInfoManager.prepareLTPAKeyInfo(keyImportFile, keyPassword);
		
        byte[] keyEncoded = keyInfoManager.getPrivateKey(keyImportFile);
        if (keyEncoded == null) {
            String mes = MessageFormat.format(
                              "No private key in the key import file \"{0}\"",
                              keyImportFile);
            throw new TokenException(mes);
        }
        LTPAPrivateKey privateKey = new LTPAPrivateKey(keyEncoded);
        
        keyEncoded = keyInfoManager.getPublicKey(keyImportFile);
        if (keyEncoded == null) {
            String mes = "No public key in the key import file \"{0}\"";
            mes = MessageFormat.format(mes, keyImportFile);
            throw new TokenException(mes);
        }
        LTPAPublicKey publicKey = new LTPAPublicKey(keyEncoded);
        
        keyEncoded = keyInfoManager.getSecretKey(keyImportFile);
        if (keyEncoded == null) {
            String mes = "No secret key in the key import file \"{0}\"";
            mes = MessageFormat.format(mes, keyImportFile);
            throw new TokenException(mes);
        }
        byte[] secretKey = keyEncoded;
        
        String configRealm = keyInfoManager.getRealm(keyImportFile);
        if (configRealm == null) {
            String mes = "No realm in the key import file \"{0}\"";
            mes = MessageFormat.format(mes, keyImportFile);
            throw new TokenException(mes);
        }
        
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("expiration", keyExpiration);
        params.put("ltpa_shared_key", secretKey);
        params.put("ltpa_public_key", publicKey);
        params.put("ltpa_private_key", privateKey);
        TokenFactory tokenFactory = new LTPAToken2Factory();
        tokenFactory.initialize(params);
        // The factory is initialized with the same expiration and keys used for creation, so it
        // checks tokens produced by createToken.
        Token token = tokenFactory.validateTokenBytes(tokenData);

        // The unique id has the form "user:<realm>/<username>"
        String uniqueId = token.getId();
        String realm = null;
        String username = null;
        // Tracing "user:R/alice": the colon is at 4 and the slash at 6, giving realm "R" and
        // username "alice"; only the first slash after the colon splits, so "user:R/a/b" gives
        // username "a/b".
        int index = uniqueId.indexOf(":");
        if (index >= 0) {
            int index2 = uniqueId.indexOf("/", index + 1);
            if (index2 >= 0) {
                realm = uniqueId.substring(index + 1, index2);
                username = uniqueId.substring(index2 + 1);
                if (logger.isLoggable(Level.FINER)) {
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Validate", "Extracted realm is \"{0}\"", realm);
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, "onLtpa2Validate", "Extracted username is \"{0}\"", username);
                }
            } else {
                // Without a slash the realm stays null and everything after the colon becomes the
                // username.
                username = uniqueId.substring(index + 1);
                if (logger.isLoggable(Level.FINE)) {
                    LogHelper.log(logger, Level.FINE, CLASS_NAME, "onLtpa2Validate", "Failed to parse the user unique identifier \"{0}\"", username);
                }
            }
        } else {
            // Without a colon the whole id is taken as the username and the realm stays null.
            username = uniqueId;
            if (logger.isLoggable(Level.FINE)) {
                LogHelper.log(logger, Level.FINE, CLASS_NAME, "onLtpa2Validate", "USERNAME_PARSING_ERROR", username);
            }
        }
        
        // A null realm from either fallback branch never equals the configured realm, so only ids
        // with both a colon and a slash and a matching realm return a username.
        if (!configRealm.equals(realm)) {
            String mes = logger.getResourceBundle().getString("REALM_VALIDATION_ERROR");
            mes = MessageFormat.format(mes, configRealm, realm);
            throw new TokenException(mes);
        }
        
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "validateTokenBytes", username);
        }
        return username;
    }
    
}
