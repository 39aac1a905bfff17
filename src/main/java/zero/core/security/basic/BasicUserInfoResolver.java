/*
 * Pulls HTTP Basic credentials from the request's Authorization header into the event context as
 * /event/username and /event/password. Nothing is stored if the header is missing, uses another
 * scheme, or lacks a colon after a non-empty user name.
 */
package zero.core.security.basic;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.security.util.Base64;

/**
 * Extracts HTTP Basic auth credentials from the request.  It can be replaced with
 * logic for other forms of credentials.
 */
public class BasicUserInfoResolver {

    private final static String CLASS_NAME = BasicUserInfoResolver.class.getCanonicalName();

    private final static Logger logger = Logger.getLogger(CLASS_NAME,"zero.core.security.resource.messages");

    public BasicUserInfoResolver() {}

    public void onRetrieveCredentials() {

        if(logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, "onRetrieveCredentials");
        }

        String auth = (String)GlobalContext.zget("/request/headers/in/Authorization",null);

        if (auth != null && auth.startsWith("Basic ")) {

            if(logger.isLoggable(Level.FINE)) {
                logger.logp(Level.FINE, CLASS_NAME, "onRetrieveCredentials", "BasicAuthCallbackHandler start with Basic");
            }

            String res=null;
            // A common encoding for basic authentication
            try {
                // substring(6) drops the six characters of "Basic ". The payload is decoded as
                // UTF-8, falling back to the platform default charset only if UTF-8 is reported as
                // unsupported.
                res = new String(Base64.decode(auth.substring(6,auth.length())), "UTF-8");
            } catch(UnsupportedEncodingException e) {
                res = new String(Base64.decode(auth.substring(6,auth.length())));
            }

            // username:password pair
            int i = res.indexOf(':');
            // The split is at the first colon, so passwords may contain colons: "alice:pa:ss"
            // gives user "alice" and password "pa:ss". ":secret" yields i = 0 and is ignored.
            if (i > 0) {
                String user = res.substring(0, i);
                String password = res.substring(i+1);

                if(logger.isLoggable(Level.FINE)) {
                    logger.logp(Level.FINE, CLASS_NAME, "onRetrieveCredentials", "user:" + user);
                }
                
                GlobalContext.zput("/event/username", user);
                GlobalContext.zput("/event/password", password);
            }
        }

        if(logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, "onRetrieveCredentials");
        }

    }

}
