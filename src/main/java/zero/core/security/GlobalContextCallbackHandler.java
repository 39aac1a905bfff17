/*
 * Fills JAAS name and password callbacks with credentials obtained by firing a
 * "retrieveCredentials" event and reading "username" and "password" from the map that event
 * returns.
 */
package zero.core.security;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import zero.core.events.EventEngine;
import zero.core.events.dispatcher.OneDispatcher;
import zero.core.logging.LogHelper;

public class GlobalContextCallbackHandler implements CallbackHandler {
	
	private static final String CLASS_NAME = GlobalContextCallbackHandler.class.getCanonicalName();

	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        try {
            Map<String, Object> instanceData = new HashMap<String, Object>();
            // Fired with an empty map through OneDispatcher; the returned map supplies both
            // values.
            Map<String, Object> returnedEventData = EventEngine.fire("retrieveCredentials", instanceData, OneDispatcher.INSTANCE);
            String username = (String)returnedEventData.get("username");
            String password = (String)returnedEventData.get("password");
	
	        for(Callback callback : callbacks){
		       if(callback instanceof NameCallback){
			        ((NameCallback) callback).setName(username);
		       }else if(callback instanceof PasswordCallback){
                    // A null password leaves the PasswordCallback unset, while a null username is
                    // still passed to setName.
                    if(password!=null){
    			        ((PasswordCallback) callback).setPassword(password.toCharArray());
                    }
			    }else{
				    // Any other callback type stops processing; callbacks earlier in the array
				    // keep the values already set.
				    throw new UnsupportedCallbackException(callback, "Unsupported Callback");
			    }
	        }
        } catch (NoSuchMethodException e) {
            // A NoSuchMethodException from the event is logged as SEVERE and swallowed, so the
            // callbacks stay unfilled and handle returns normally.
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "handle", "no.matching.method.for.retrieve.credential.event.error", e);
        }
    }

}
