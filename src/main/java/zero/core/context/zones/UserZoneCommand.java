/*
 * Handles posts to a user zone. The setsession value path passes the posted session id to the user
 * zone handler, and cleanup asks the handler to remove expired sessions. Every other path goes to
 * the persistent zone command.
 */
package zero.core.context.zones;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

public class UserZoneCommand extends PersistentZoneCommandImpl
{

    public static final String CMD_SETSESSION = "setsession";

    public UserZoneCommand(UserZoneHandler handler)
    {
        super(handler);
    }

    /**
     * This is in the form
     * post /user/zonename/storename/setsession
     * "session id"
     * 
     * @see zero.core.context.zones.PersistentZoneCommandImpl#post(zero.core.context.uri.ParsedURI, java.lang.Object)
     */
    @SuppressWarnings("unchecked")
    public <V, X> V post(ParsedURI parsedUri, X newValue)
    {
        if (parsedUri.getValuePath().equals(CMD_SETSESSION))
        {
            UserZoneHandler handler = (UserZoneHandler) persistentHandler;
            // newValue must be a String, or this cast fails.
            handler.setSession((String) newValue);
        }
        else if(parsedUri.getValuePath().equals("cleanup"))
        {
            UserZoneHandler handler = (UserZoneHandler) persistentHandler;
            handler.removeExpired();            
        }
        else
        {
        	return super.post(parsedUri, newValue);
        }
        // Both commands handled here return NO_VALUE instead of a previous value.
        return (V) Context.NO_VALUE;
    }

}
