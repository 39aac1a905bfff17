package zero.core.security;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;

/**
 * Utility class for protecting against cross site request forgery.
 */
public class CSRFProtector {

    /**
     * The class name.
     */
    private static final String CLASS_NAME = CSRFProtector.class.getCanonicalName();
    
    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * Get the protection form field necessary to secure a form from
     * cross site request forgery.
     * 
     * @param path The form URI to protect.
     * @return The protected form field, as a string.
     */
    public static String getProtectionFormField(String path) {
        try {
            URI uri = new URI(path);
            return getProtectionFormField(uri);
        } catch (URISyntaxException e) {
            // Malformed input is rethrown unchecked, so callers have no checked exception to
            // handle.
            throw new RuntimeException("Invalid URI passed to getProtectionFormField()", e);
        }
    }

    /**
     * Get the protection form field necessary to secure a form from
     * cross site request forgery.
     * 
     * @param uri The form URI to protect.
     * @return The protected form field, as a string.
     */
    public static final String getProtectionFormField(URI uri) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getProtectionFormField", uri);
        }
        // Stays empty when there is no authenticator, so callers can insert the result
        // unconditionally.
        String formField = "";

        String authenticator = CSRFProtectorInternals.getAuthenticator(uri);
        if (authenticator != null) {
            formField = "<input type='hidden' name='Pzcsrf' value='" + authenticator + "'>";
        }
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "getProtectionFormField", formField);
        }
        return formField;
    }

    /**
     * Get the protected URL corresponding to the input URL.
     * 
     * @param path The input URL to protect.
     * @return The protected URL, as a string.
     */
    public static String getProtectedUri(String path) {
        try {
            URI uri = new URI(path);
            // toASCIIString percent-encodes any non-ASCII characters in the returned string.
            return getProtectedUri(uri).toASCIIString();
        } catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI passed to getProtectedUri()", e);
        }
    }

    /**
     * Get the protected URL corresponding to the input URL.
     * 
     * @param uri The input URL to protect.
     * @return The protected URL, as a URI.
     */
    public static final URI getProtectedUri(URI uri) {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "getProtectedUri", uri);
        }
        // With no authenticator the input URI is returned unchanged.
        URI protectedUri = uri;
        String authenticator = CSRFProtectorInternals.getAuthenticator(uri);
        if (authenticator != null) {
            // Parameters are keyed by name, so an existing Pzcsrf is replaced and a URI protected
            // twice carries one token. The rebuilt query follows HashMap iteration order, not the
            // original order.
            Map<String, String> params = new HashMap<String, String>();
            // Retain any existing query string parameters in the new URL.
            // The raw query is split, so an encoded '&' or '=' inside a value stays in it.
            if (uri.getRawQuery() != null) {
                String[] oldQueryParams = uri.getRawQuery().split("&");
                for (int i = 0; i < oldQueryParams.length; i++) {
                    // Limit 2 keeps any further '=' inside the value: "a=b=c" gives key "a" with
                    // value "b=c". A bare "flag" is kept with a null value.
                    String[] param = oldQueryParams[i].split("=", 2);
                    switch (param.length) {
                        case 1:
                            params.put(param[0], null);
                            break;
                        case 2:
                            params.put(param[0], param[1]);
                            break;
                        default:
                            break;
                    }
                }
            }
            // Add the authenticator.
            params.put("Pzcsrf", authenticator);
            // Construct the new query string.
            StringBuilder paramsString = new StringBuilder();
            for (Iterator<Map.Entry<String,String>> i = params.entrySet().iterator(); i.hasNext();) {
                Map.Entry<String,String> entry = i.next();
                String key = entry.getKey();
                String value = entry.getValue();
                // A null value is written back as a bare key, so "flag" comes out as it went in.
                paramsString.append(key).append(value != null ? "=" + value : "");
                if (i.hasNext()) {
                    paramsString.append('&');
                }
            }

            try {
                // The multi-argument constructor quotes characters that are illegal in each
                // component; the query string, kept raw, is added after it, and then the fragment.
                protectedUri = new URI(uri.getScheme(),
                        uri.getUserInfo(),
                        uri.getHost(),
                        uri.getPort(),
                        uri.getPath(),
                        null,
                        null);
                protectedUri = new URI(protectedUri + "?" + paramsString
                        + (uri.getRawFragment() != null ? "#" + uri.getRawFragment() : ""));
            } catch (URISyntaxException e) {
                // Shouldn't throw an exception creating the new URI.
            	throw new RuntimeException("Unexpected exception", e);
            }
        }
        if (logger.isLoggable(Level.FINER)) {
        	logger.exiting(CLASS_NAME, "getProtectedUri", protectedUri);
        }
        return protectedUri;
    }

    /*
     * Check if the protections should be included in this
     * resource.
     * 
     * @param uri The resource to protect.
     * 
     * @return A boolean indicating if the protections should
     * be included.
     */
    public static final boolean doIncludeProtection(URI uri) {
        return CSRFProtectorInternals.doIncludeProtection(uri);
    }
    
    /*
     * Classify the URI of the <BASE> tag against the current request
     * and tell whether it is acceptable.
     * 
     * @param baseUri The URI of the <BASE> tag.
     * 
     * @return A boolean indicating if the <BASE> tag URI is acceptable.
     */
    public static final boolean isSecureBASETag(URI baseUri) {
        // A missing scheme defaults to "", which counts as not HTTPS.
        boolean secureSelf = "https".equalsIgnoreCase(GlobalContext.zget("/request/scheme", ""));
        CSRFProtectorInternals.URITransition transitionType = CSRFProtectorInternals.classifyURI(baseUri, (String) GlobalContext.zget("/request/serverName"), secureSelf);
        if (logger.isLoggable(Level.FINE)) {
            logger.logp(Level.FINE, CLASS_NAME, "isSecureBASETag", "transitionType " + transitionType);
        }
        // Insecure-to-insecure, insecure-to-secure and secure-to-secure are accepted.
        // Secure-to-insecure is accepted only when the CSRF token is secured, and any other
        // classification is rejected.
        return transitionType == CSRFProtectorInternals.URITransition.INSECURE_TO_INSECURE ||
               transitionType == CSRFProtectorInternals.URITransition.INSECURE_TO_SECURE ||
               transitionType == CSRFProtectorInternals.URITransition.SECURE_TO_SECURE ||
               (transitionType == CSRFProtectorInternals.URITransition.SECURE_TO_INSECURE && CSRFProtectorInternals.isCsrfTokenSecured());
    }
}
