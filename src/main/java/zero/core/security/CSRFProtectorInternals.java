/*
 * Decides whether outgoing links should carry a CSRF token, checks the token sent with a request,
 * and issues or clears the encrypted cookie that holds it, reading request and config values from
 * GlobalContext throughout. attachNewCredential writes a random value into an encrypted JSON
 * cookie and sets a request flag, so getCsrfToken and isCsrfTokenSecured can read that cookie from
 * the outgoing list before the browser ever sends it back. validateToken compares the decrypted
 * cookie value with a header or request parameter. doIncludeProtection classifies a target URI
 * against the current server, scheme, port and context root, and allows the token only for
 * authenticated requests and permitted transitions.
 */
package zero.core.security;

import java.math.BigInteger;
import java.net.URI;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.cookie.Cookie;
import zero.core.security.encryption.SecretToken;
import zero.core.utils.URIUtils;
import zero.json.Json;

public class CSRFProtectorInternals {
	
	private static final String CLASS_NAME = CSRFProtectorInternals.class.getCanonicalName();

	/**
	 * The logger is bound to a resource bundle, so message strings such as
	 * "csrf.token.mismatch.warning" below are bundle keys rather than literal text.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");
	
	    /**
	     * Two cookie names keep tokens issued under the secure and insecure levels apart;
	     * isCsrfTokenSecured and getCsrfToken choose one by the current level.
	     */
	    public static final String COOKIE_NAME_INSECURE = "pzerocsrfprotect";
	    public static final String COOKIE_NAME_SECURE = "pzerocsrfprotectsec";
	    public static final String TOKEN_PARAM_NAME = "Pzcsrf";
	    /**
	     * validateToken looks the header up under both spellings, the first one first, before
	     * falling back to the request parameter.
	     */
	    public static final String TOKEN_HEADER_NAME = "Pzcsrf";
	    public static final String TOKEN_HEADER_NAME_ALTERNATE = "pzcsrf";
	       
	    /**
	     * Cryptographic management
	     */
	    private static final int KEY_SIZE_IN_BYTES = 16;
	    /**
	     * Shared by every request; attachNewCredential draws from it only inside a block
	     * synchronized on this instance.
	     */
	    private static final SecureRandom prng = new SecureRandom();
	    /**
	     * Base 36 uses digits and letters, so 16 random bytes (128 bits) become a string of about
	     * 25 characters.
	     */
	    private static final int ENCODING_RADIX = 36;

    /**
     * Keys of the JSON map that is encrypted into the CSRF cookie; getCsrfToken reads CSRF_VALUE
     * and SECURE_COOKIE back and only logs the others.
     */
    public static final String APP_NAME = "app.name";
    public static final String USERNAME = "username";
    public static final String HOST_PORT = "host.port";
    public static final String SECURE_COOKIE = "secured.cookie";
    public static final String CSRF_VALUE = "csrf.value"; 
    
    /**
     * convenience method returning CSRF token for the specified request, or
     * null if CSRF token is not required for the request.
     *
     * @return the CSRF token, or null
     */
    public static final String getAuthenticator(URI uri) {
        // The level is computed first so the token comes from the cookie matching it; null results
        // both when the URI is not eligible and when no readable token exists.
        boolean isSecured = isCsrfTokenSecured();
        return doIncludeProtection(uri) ? getCsrfToken(isSecured) : null;
    }
    /**
     * Test whether CSRF protection should be included with the specified URI
     * in the context of the current request and policy.  If a CSRF token
     * is required, then it can be obtained from the convenience method
     * {@link #getAuthenticator(URI)}
     */
    public static final boolean doIncludeProtection(URI uri) {
        // Fills in the current server name and scheme (empty when absent) from the request, and
        // passes precomputeToken as true, which selects the stricter rule in _doIncludeProtection.
        return doIncludeProtection(uri,
                (String)GlobalContext.zget("/request/serverName"),
                GlobalContext.zget("/request/scheme", ""), true);
    }

    /**
     * Test whether CSRF protection should be included with the specified URI
     * in the context of the current request and policy.  If a CSRF token
     * is required, then it can be obtained from the convenience method
     * {@link #getAuthenticator(URI)}
     *
     * @param uri the uri that we want to find whether protection needs to be
     * applied to.
     * @param selfServerName the servername of the current request
     * @param selfScheme the scheme of the current request
     * @param precomputeToken
     *
     * @return true if CSRF protection is required for requests
     *  to this URI, false otherwise
     */
    public static final boolean doIncludeProtection(URI uri, String selfServerName, String selfScheme, boolean precomputeToken) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "doIncludeProtection", new Object[]{uri, selfServerName, selfScheme, precomputeToken});
        }
        boolean returnValue = _doIncludeProtection(uri, selfServerName, selfScheme, precomputeToken);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "doIncludeProtection", returnValue);
        }
        return returnValue;
    }

    // internal worker method
    private static final boolean _doIncludeProtection(URI uri, String selfServerName, String selfScheme, boolean precomputeToken) {

        // Any scheme other than https, including the empty default, counts as insecure.
        boolean secureSelf = "https".equalsIgnoreCase(selfScheme);

        boolean isAuthenticatedRequest = GlobalContext.zget("/request/subject/remoteUser") != null;

        // A request without remoteUser gets one call to TokenService.validateToken, which can
        // establish the user; if remoteUser is still absent the request flag is set, so later
        // calls during the same request skip that validation.
        if(!isAuthenticatedRequest){
            if(GlobalContext.zget("/request/_csrfVerifiedUnuthenticatedRequest", false)){
            }else{
                // validate the token once to find out whether the request is actually an authenticated one
                TokenService.validateToken();
                if(GlobalContext.zget("/request/subject/remoteUser") == null){
                    GlobalContext.zput("/request/_csrfVerifiedUnuthenticatedRequest", true);
                }else{
                    isAuthenticatedRequest = true;
                }
            }
        }

        String csrfToken = null;
        boolean isSecured = isCsrfTokenSecured();
        // The token must decrypt for the current level; a missing, mismatched or unreadable cookie
        // gives null and therefore a false result.
        csrfToken = getCsrfToken(isSecured);

        // Only the presence of the token is logged, never its value.
        if(logger.isLoggable(Level.FINE)){
            logger.logp(Level.FINE, CLASS_NAME, "_doIncludeProtection", "csrf token present: " + (csrfToken != null));
            logger.logp(Level.FINE, CLASS_NAME, "_doIncludeProtection", "subject: " + GlobalContext.zdump("/request/subject"));
        }

        // Both a readable token and an authenticated user are required; otherwise the URI is not
        // even classified and the result is false.
        if (csrfToken != null && isAuthenticatedRequest) {

            /* Determine the flow (current/destination) */
            URITransition transitionType = classifyURI(uri,
                    selfServerName,
                    secureSelf);
            if(logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASS_NAME, "_doIncludeProtection", "transitionType " + transitionType);
            }

            if (precomputeToken) {
                if (isCsrfTokenSecured()) {
                    /* the topmost protection level */
                    return transitionType == URITransition.SECURE_TO_SECURE;
                }
                // default protection level
                return transitionType != URITransition.SECURE_TO_FOREIGN
                        && transitionType != URITransition.INSECURE_TO_FOREIGN;
            }
            // Without precomputeToken, the secured level accepts any same-server https
            // destination, even one reached from an http page, while the default level accepts
            // every same-server destination.
            if (isCsrfTokenSecured()){
                // accept for any secure destination
                return transitionType == URITransition.INSECURE_TO_SECURE ||
                        transitionType == URITransition.SECURE_TO_SECURE;
            } else {
                // accept for secure and non-secure destinations iff own server
                return transitionType != URITransition.SECURE_TO_FOREIGN
                        && transitionType != URITransition.INSECURE_TO_FOREIGN;
            }
        }
        return false;
    }

    /**
     * types of URI destination that are relevant for the decision to
     * include CSRF protection with a given URI
     */
    static enum URITransition {
        /**from an insecure request to an insecure URI on this server */
        INSECURE_TO_INSECURE,
        /**from an insecure request to a secure URI on this server */
        INSECURE_TO_SECURE,
        /**from a secure request to a secure URI on this server */
        SECURE_TO_SECURE,
        /**from a secure request to an insecure URI on this server */
        SECURE_TO_INSECURE,
        /**from an insecure request to a foreign URI */
        INSECURE_TO_FOREIGN,
        /**from a secure request to a foreign URI */
        SECURE_TO_FOREIGN
    }

    /**
     * Logs entry and exit at FINER around _classifyURI.
     */
    protected static final URITransition classifyURI(URI uri, String currentServerName, boolean currentSecure) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "classifyURI", new Object[]{uri, currentServerName, currentSecure});
        }
        URITransition returnValue = _classifyURI(uri, currentServerName, currentSecure);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "classifyURI", returnValue);
        }
        return returnValue;
    }

    // internal worker method
    private static final URITransition _classifyURI(URI uri, String currentServerName, boolean currentSecure) {

        /* Retrieve protection policy for redirected server */
        boolean secureURL = uri.isAbsolute() ? "https".equalsIgnoreCase(uri.getScheme()) : currentSecure;

        // A relative URI inherits the current scheme through secureURL; each foreign outcome keeps
        // the current side, so an https page linking off-server yields SECURE_TO_FOREIGN.
        URITransition foreignTransition = (currentSecure) ? URITransition.SECURE_TO_FOREIGN : URITransition.INSECURE_TO_FOREIGN;

        // An absolute URI with any other scheme, such as mailto:, is foreign regardless of its
        // host or path.
        if (uri.isAbsolute()
                && !uri.getScheme().equalsIgnoreCase("http")
                && !uri.getScheme().equalsIgnoreCase("https")) {
            return foreignTransition;
        }
        // Only URIs that name a host are checked for server name and port; relative and path-only
        // URIs go straight to the path test.
        if (uri.getHost() != null) {
            if (!uri.getHost().equalsIgnoreCase(currentServerName)) {
                return foreignTransition;
            }

            /* check that destination port is the configured one */
            int port = uri.getPort();

            if ((!secureURL && (port != -1 ? port : 80) != GlobalContext.zget("/config/http/port", 80L).longValue())
                    || ((secureURL && (port != -1 ? port : 443) != GlobalContext.zget("/config/https/port", 443L).longValue()))) {
                return foreignTransition;
            }
        }
        // An absolute path must begin with the context root; an empty context root matches every
        // path, and relative paths such as "next.html" are never rejected here.
        String path = uri.getPath();
        if (path != null && path.startsWith("/")
                && !path.startsWith(GlobalContext.zget("/config/contextRoot", ""))) {
            return foreignTransition;
        }

        /*
         * an in-page link made of a fragment only, e.g. "#Review",
         * is treated as foreign
         */
        if (uri.getFragment() != null && uri.getScheme() == null && uri.getHost() == null
                && (uri.getPath() == null || uri.getPath().isEmpty()) && uri.getQuery() == null) {
            return foreignTransition;
        }

        // secure self
        if (currentSecure) {

            // Past the foreign checks, the result only combines the current scheme with the target
            // scheme.
            if (secureURL) {
                return URITransition.SECURE_TO_SECURE;
            }
            return URITransition.SECURE_TO_INSECURE;
        }

        // insecure self
        if (secureURL) {
            return URITransition.INSECURE_TO_SECURE;
        }
        return URITransition.INSECURE_TO_INSECURE;
    }


    /**
     * Returns true only when CSRF is enabled, a token decrypts for the current level, and exactly
     * the same string arrives in a header or as the single value of the request parameter; every
     * other outcome returns false, with the reason logged at FINE or WARNING.
     */
    static final boolean validateToken(){
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "validateToken", (Object)GlobalContext.zget("/request/uri"));
        }
        boolean validatedToken = false;

        if(isCSRFEnabled()){

            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINE, CLASS_NAME, "validateToken", "csrf enabled");
            }

            boolean securedCookie = isCsrfTokenSecured();
            String csrfTokenValue = getCsrfToken(securedCookie);
            if(csrfTokenValue == null){
                if (logger.isLoggable(Level.WARNING)) {
                    logger.logp(Level.WARNING, CLASS_NAME, "validateToken", "no.csrf.secret.stored.for.request.warning", new Object[]{GlobalContext.zget("/request/uri")});
                }
            }else{

                String csrfAuthenticator = null;
                // first we check the header field.
                csrfAuthenticator = (String)GlobalContext.zget("/request/headers/in/" + TOKEN_HEADER_NAME);
                if (csrfAuthenticator == null) {
                    csrfAuthenticator = (String)GlobalContext.zget("/request/headers/in/" + TOKEN_HEADER_NAME_ALTERNATE);
                }

                if (logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "validateToken", "csrfAuthenticator header present: " + (csrfAuthenticator != null));
                }

                // The parameter is consulted only when neither header spelling is present.
                if (csrfAuthenticator == null) {

                    // if CSRF auth header not present, fall back to request param
                    List<String> tokens = (List<String>)GlobalContext.zget("/request/params/" + TOKEN_PARAM_NAME + "#*", null);
                    if (tokens != null) {
                        // A parameter sent more than once leaves the authenticator null and only
                        // logs a warning, so the request fails validation.
                        if (tokens.size() == 1){
                            csrfAuthenticator = tokens.get(0);
                        } else {
                            if (logger.isLoggable(Level.WARNING)) {
                                logger.logp(Level.WARNING, CLASS_NAME, "validateToken", "request.contains.more.than.one.token.warning", new Object[]{GlobalContext.zget("/request/uri")});
                            }
                        }
                    }
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "validateToken", "csrfAuthenticator request param present: " + (csrfAuthenticator != null));
                    }
                }

                if(csrfAuthenticator == null){
                    if (logger.isLoggable(Level.FINE)) {
                        logger.logp(Level.FINE, CLASS_NAME, "validateToken", "No CSRF token found");
                    }
                }else if(csrfTokenValue.equals(csrfAuthenticator)){
                    validatedToken = true;
                }else{
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.logp(Level.WARNING, CLASS_NAME, "validateToken", "csrf.token.mismatch.warning", new Object[]{GlobalContext.zget("/request/uri")});
                    }
                }
            }
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "validateToken", validatedToken);
        }
        return validatedToken;
    }

    public  static final CodePrincipal getCSRFPrincipal(){
        // Identifies the application by the current server name and the configured context root.
        return new CodePrincipal((String)GlobalContext.zget("/request/serverName"), (String)GlobalContext.zget("/config/contextRoot"));
    }


    public static final String preparePostSuccessAuthURI(){
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "preparePostSuccessAuthURI");
        }

        // Starts from the URI the user requested; only when the current resource is marked
        // protected can it be swapped for the configured fallback.
        String redirectUri = URIUtils.getRequestedUri(true);
        if (currentResourceIsCSRFProtected()){
            redirectUri = preparePostSuccessAuthURI4CSRFProtRsrc(redirectUri);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "preparePostSuccessAuthURI", redirectUri);
        }
        return redirectUri;
    }
    
    public static final String preparePostSuccessAuthURI(String resourceUri){
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "preparePostSuccessAuthURI", resourceUri);
        }
        // Unlike the no-argument form, applies the strong-protection replacement without checking
        // whether the current resource is marked protected.
        resourceUri = preparePostSuccessAuthURI4CSRFProtRsrc(resourceUri);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "preparePostSuccessAuthURI", resourceUri);
        }
        return resourceUri;
    }
    
    private static final String preparePostSuccessAuthURI4CSRFProtRsrc(String resourceUri){
    	// Under strong protection the given target is discarded and replaced by the absolute form
    	// of the configured post-login fallback URI; otherwise it is returned unchanged.
    	if (isStrongCSRFEnabled()){
            resourceUri = (String)GlobalContext.zget("/config/security/token/csrfGlobalPostLoginFallback");
            resourceUri = URIUtils.getAbsoluteUri(resourceUri, false);
        }
    	return resourceUri;
    }

    public static final String finalizePostSuccessAuthURI(String resourceUri){
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "finalizePostSuccessAuthURI", resourceUri);
        }

        // In the ordinary mode the token is attached through CSRFProtector.getProtectedUri; strong
        // mode leaves the URI as prepared.
        if (isCSRFEnabled() && !isStrongCSRFEnabled()){
                // Attach the token needed for CSRF validation
                resourceUri = CSRFProtector.getProtectedUri(resourceUri);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "finalizePostSuccessAuthURI", resourceUri);
        }
        return resourceUri;
    }

    public static final void setCurrentResourceIsCSRFProtected(Boolean flag){
        // Read back by currentResourceIsCSRFProtected, which treats a missing flag as false and
        // ignores it entirely while CSRF is disabled.
        GlobalContext.zput("/request/csrfProtect", flag);
    }

    public static final boolean currentResourceIsCSRFProtected(){
        return isCSRFEnabled()
                &&  GlobalContext.zget("/request/csrfProtect", Boolean.FALSE);
    }


    static final void attachNewCredential() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "attachNewCredential", (Object)GlobalContext.zget("/request/uri"));
        }
        if(isCSRFEnabled()){

            if (logger.isLoggable(Level.FINER)) {
                logger.logp(Level.FINER, CLASS_NAME, "attachNewCredential", "CSRF protection enabled");
            }

            // Each call draws a fresh 16-byte secret, so a new token replaces any earlier one for
            // the client.
            byte[] secret = new byte[KEY_SIZE_IN_BYTES];
            synchronized (prng) {
                prng.nextBytes(secret);
            }
            // use (base 36) digits and letters for compactness/transferability
            String tokenString = new BigInteger(secret).toString(ENCODING_RADIX);

            //find out if we need to set a secured token
            boolean isSecure = isSecuredCookie() || ((String)GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https");

            // The app name, host:port and secure flag are stored alongside the value; getCsrfToken
            // later rejects the cookie when the stored flag differs from the level it asks for.
            String appName = (String)GlobalContext.zget("/config/name");
            String hostAndPort = (String)GlobalContext.zget("/request/serverName") +":"+GlobalContext.zget("/request/serverPort");

            Map<String, String> contents = new HashMap<String, String>();
            contents.put(APP_NAME, appName);
            contents.put(HOST_PORT, hostAndPort);
            contents.put(SECURE_COOKIE, String.valueOf(isSecure));
            contents.put(CSRF_VALUE, tokenString);

            //create secret token and place it as a new cookie
            String csrfCookieName;

            // The level here is secure when config forces secured cookies or the request uses
            // https, and it also sets the cookie's secure attribute below.
            csrfCookieName = isSecure ? COOKIE_NAME_SECURE : COOKIE_NAME_INSECURE;

            // encrypt the CSRF token contents
            String secretKey = (String)GlobalContext.zget("/config/security/secretKey", null);
            // A missing secret key or a failed encryption aborts with RuntimeException before any
            // cookie is added to the response.
            if(secretKey == null){
                logger.logp(Level.SEVERE, CLASS_NAME,
                        "attachNewCredential",  "Cannot validate CSRFToken since secret key has not been defined");
                throw new RuntimeException("Cannot attach CSRF token since secret key has not been defined");
            }
            String encryptedValue;
            try {
                encryptedValue = SecretToken.encryptString(secretKey, Json.encode(contents));
            } catch (Exception e) {
                throw new RuntimeException("Cannot attach CSRF token since contents could not be encrypted");
            }

            Cookie csrfCookie = new Cookie(csrfCookieName, encryptedValue);

            String contextRoot = GlobalContext.zget("/config/contextRoot", "");
            // An empty context root maps to "/", so the cookie covers the whole site; otherwise it
            // is limited to the context root.
            csrfCookie.setPath("".equals(contextRoot) ? "/" : contextRoot);
            csrfCookie.setSecure(isSecure);

            // Requires /request/cookies/out to already hold a mutable list; the cookie is appended
            // and the list stored back.
            List<Cookie> list = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
            list.add(csrfCookie);
            GlobalContext.zput("/request/cookies/out", list);
            // This flag lets getCsrfToken and isCsrfTokenSecured find the new token in the
            // outgoing cookies for the rest of this request.
            GlobalContext.zput("/request/_csrfGeneratedToken", true);
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "attachNewCredential");
        }
    }


    static final void deleteCredential() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "deleteCredential", (Object)GlobalContext.zget("/request/uri"));
        }

        // Only the first incoming cookie under each name is reused; it is emptied, given the
        // matching secure flag and path, and added to the outgoing list so the browser overwrites
        // it.
        List<Cookie> insecureCookies = GlobalContext.zget("/request/cookies/in#"+COOKIE_NAME_INSECURE, Collections.<Cookie>emptyList());
        List<Cookie> secureCookies = GlobalContext.zget("/request/cookies/in#"+COOKIE_NAME_SECURE, Collections.<Cookie>emptyList());

        List<Cookie> outcookies = GlobalContext.zget("/request/cookies/out", (List<Cookie>)null);

        String contextRoot = GlobalContext.zget("/config/contextRoot", "");
        // An empty context root gives path "/", otherwise the context root, matching the path
        // attachNewCredential sets.
        boolean checkPertinencyOfPath = "".equals(contextRoot);
        String path = checkPertinencyOfPath ? "/" : contextRoot;

        if(!insecureCookies.isEmpty()){
            deleteCookie(insecureCookies.get(0), outcookies, false, path);
        }
        if(!secureCookies.isEmpty()){
            deleteCookie(secureCookies.get(0), outcookies, true, path);
        }

        GlobalContext.zput("/request/cookies/out", outcookies);

        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "deleteCredential");
        }
    }

    /**
     * Mutates the given incoming cookie object in place rather than building a new one.
     */
    private static final void deleteCookie(Cookie cookie, List<Cookie> outcookies, boolean isSecure, String path){
        // Replace the cookie's value with an empty one and send it back.
        cookie.setValue("");
        cookie.setSecure(isSecure);
        cookie.setPath(path);
        outcookies.add(cookie);
    }

    /**
     * convenience method for checking whether or not the CSRF cookie is
     * configured to be secured
     *
     * @return the configured securedCookie setting
     */
    private static boolean isSecuredCookie() {
        // Unboxes the config value directly, so the setting must be present as a Boolean.
        return (Boolean)GlobalContext.zget("/config/security/token/securedCookie");
    }
    public static boolean isCSRFEnabled(){
        // Enabled whenever the enableCsrfProtection setting is anything other than the empty
        // string.
        return !"".equals(GlobalContext.zget("/config/security/token/enableCsrfProtection"));
    }

    public static boolean isStrongCSRFEnabled(){
        // The strong flag is read only when CSRF is enabled, since && stops at a false first
        // operand.
        return isCSRFEnabled() && (Boolean)GlobalContext.zget("/config/security/token/enableStrongCsrfProtection");
    }

    /**
     * get Csrf security level for DOWNSTREAM (outgoing) request
     */
    protected static boolean isCsrfTokenSecured() {
        // A token created during this request is secured when config forces it or the scheme is
        // https. Otherwise the level is insecure only if the browser sent an insecure CSRF cookie,
        // and with no such cookie the secured level is assumed. Example: an http request carrying
        // pzerocsrfprotect gives false; an https request with no cookies gives true.
        boolean isSecure = false;
        List<Cookie> incomingCookies = GlobalContext.zget("/request/cookies/in#"+COOKIE_NAME_INSECURE, Collections.<Cookie>emptyList());
        boolean isRequestCsrfGeneratedToken = GlobalContext.zget("/request/_csrfGeneratedToken", Boolean.FALSE);

        //If this token was produced in the current request then the return value will reflect if the cookie was/will be set
        //to be secured
        if (isRequestCsrfGeneratedToken) {
            if (isSecuredCookie()
                    ||((String)GlobalContext.zget("/request/scheme")).equalsIgnoreCase("https")) {
                isSecure = true;
            }
        } else if(incomingCookies.isEmpty()){
            //no insecure CSRF cookie was received
            isSecure = true;
        }
        return isSecure;
    }

    /**
     * Throws if no secret key is configured. Otherwise takes the first incoming cookie for the
     * requested level, or, when none arrived but one was issued during this request, the matching
     * outgoing cookie, then decrypts and JSON-decodes it and returns csrf.value. Returns null when
     * no cookie is found, when the stored secure flag differs from securedCookie, or when
     * decrypting or decoding fails, which is logged only at FINER.
     */
    private static String getCsrfToken(boolean securedCookie){
        String csrfTokenValue = null;
        String secretKey = (String)GlobalContext.zget("/config/security/secretKey", null);
        if(secretKey == null){
            logger.logp(Level.SEVERE, CLASS_NAME,
                    "getCsrfToken",  "Cannot get CSRFToken since secret key has not been defined");
            throw new RuntimeException("Cannot get CSRFToken since secret key has not been defined");
        }


        // get CSRF token from incoming cookie o/w the cookie generated for this request
        try{
            List<Cookie> cookies =
                    GlobalContext.zget("/request/cookies/in#"+( securedCookie ? COOKIE_NAME_SECURE : COOKIE_NAME_INSECURE ), Collections.<Cookie>emptyList());
            String encryptedToken = null;
            // Incoming cookies take precedence; the outgoing list is searched only when nothing
            // arrived under this name.
            if(cookies==null || cookies.size() == 0){
                boolean isRequestCsrfGeneratedToken = GlobalContext.zget("/request/_csrfGeneratedToken", (Boolean)false);
                if(isRequestCsrfGeneratedToken){
                    cookies = (List<Cookie>)GlobalContext.zget("/request/cookies/out");
                    for(Cookie cookie : cookies){
                        if(securedCookie && cookie.getName().equals(COOKIE_NAME_SECURE)){
                            encryptedToken = cookie.getValue();
                            break;
                        }else if(!securedCookie && cookie.getName().equals(COOKIE_NAME_INSECURE)){
                            encryptedToken = cookie.getValue();
                            break;
                        }
                    }
                }
            }else if(cookies != null && cookies.size() > 0){
                encryptedToken = cookies.get(0).getValue();
            }
            if(encryptedToken == null){
                return null;
            }
            String decryptedContent = SecretToken.decryptString(secretKey, encryptedToken);
            @SuppressWarnings("unchecked")
            Map<String,String> map = (Map<String,String>) Json.decode(decryptedContent);
            csrfTokenValue = map.get(CSRF_VALUE);
            // The flag was stored as the text of a boolean; Boolean.valueOf yields false for
            // anything but "true", including a missing entry.
            boolean storedCsrfTokenSecured = Boolean.valueOf(map.get(SECURE_COOKIE));

            // reject a token whose stored security level differs from the requested one
            if(securedCookie!=storedCsrfTokenSecured){
                if(logger.isLoggable(Level.FINE)){
                    logger.logp(Level.FINE, CLASS_NAME,
                            "getCSRFToken",  "Cookie security level mismatch "+
                                    "encrypted value [" + storedCsrfTokenSecured + "] securedCookie " +
                                    "[" + securedCookie + "]");
                }
                return null;
            }

            if(logger.isLoggable(Level.FINE)){
                logger.logp(Level.FINE, CLASS_NAME,
                        "getCSRFToken",  "isSecure =[" + map.get(SECURE_COOKIE) + "]");
                logger.logp(Level.FINE, CLASS_NAME,
                        "getCSRFToken",  "host and port that created token =[" + map.get(HOST_PORT) + "]");
                logger.logp(Level.FINE, CLASS_NAME,
                        "getCSRFToken",  "app name that created token =[" + map.get(APP_NAME) + "]");

            }
        }catch (Exception e) {
            if(logger.isLoggable(Level.FINER)){
                logger.logp(Level.FINER, CLASS_NAME,
                        "getCSRFToken",  "failed to decrypt token", e);
            }
        }
        return csrfTokenValue;
    }



}
