package zero.core.security;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.token.LocalTokenUtils;

/**
 * Authorizes pre-authentication only for requests that carry a valid securedToken header and come
 * from an address of this machine.
 */
public class AllowLocalAccessHandler {

    public static final String CLASS_NAME = AllowLocalAccessHandler.class.getCanonicalName();
    public static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

    /**
     * Listener for preauthenticate events.
     * Authorizes the request if it carries a valid token and is made from the local computer.
     */
    public void onPreauthenticate() {
        if (logger.isLoggable(Level.FINER)) {
            logger.entering(CLASS_NAME, "onPreauthenticate");
        }
        String remoteAddress = (String) GlobalContext.zget("/request/remoteAddress");
        // Because of the short-circuit, the address is checked only when the token is valid.
        boolean tokenValid = checkIfTokenValid() && isALocalAdapter(remoteAddress);
        // Always written, so a failed check sets isAuthorized to false explicitly.
        GlobalContext.zput("/event/isAuthorized", tokenValid);
        if (logger.isLoggable(Level.FINER)) {
            logger.exiting(CLASS_NAME, "onPreauthenticate", tokenValid);
        }
    }
    
    /**
     * Nothing to do at request begin; subclasses restrict access here.
     */
    public void onRequestBegin() {
    }

    /**
     * Get the secured token and check if it is valid
     * @return true if the token is valid, false otherwise
     */
    protected boolean checkIfTokenValid() {
        String token = (String)GlobalContext.zget("/request/headers/in/securedToken");
        if (logger.isLoggable(Level.FINE)) {
            // Logs only whether a token is present, never its value.
            logger.logp(Level.FINE, CLASS_NAME, "checkIfTokenValid", "token present " + (token != null));
        }
        return LocalTokenUtils.validateToken((String)GlobalContext.zget("/config/root"), token);
    }
    
    /**
     * Check if the provided remote address string points to a local endpoint.
     * @param remoteAddressString
     * @return true if the address points to a local endpoint, false otherwise
     */
    protected boolean isALocalAdapter(String remoteAddressString) {
        boolean result = false;
        try {
            // A hostname may trigger a DNS lookup. A literal address is parsed without one.
            InetAddress remoteAddress = InetAddress.getByName(remoteAddressString);
            if (remoteAddress.isLoopbackAddress() ||
                NetworkInterface.getByInetAddress(remoteAddress) != null) {
                result = true;
            }
        } catch (Exception ex) {
            if (logger.isLoggable(Level.FINER)) {
                // Any failure, including an unknown host, leaves the client treated as non-local.
                LogHelper.log(logger, Level.FINER, CLASS_NAME, "isALocalAdapter", "An exception was thrown trying to find if an address was local. Client will be considered non-local", ex);
            }
        }
        return result;
    }
}
