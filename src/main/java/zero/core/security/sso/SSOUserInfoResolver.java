/*
 * Resolves login credentials for SSO. A JSON request body supplies zeroUserName and zeroPassword,
 * and any other content type falls back to the form-parameter lookup inherited from
 * FormUserInfoResolver.
 */
package zero.core.security.sso;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.form.FormUserInfoResolver;
import zero.json.Json;

public class SSOUserInfoResolver extends FormUserInfoResolver {
	private final static String CLASS_NAME = SSOUserInfoResolver.class
			.getCanonicalName();
	private final static Logger logger = Logger
			.getLogger(CLASS_NAME, "zero.core.security.resource.messages");

	@Override
	public void onRetrieveCredentials() {
		if (logger.isLoggable(Level.FINER))
			logger.entering("onRetrieveCredentials", "onRetrieveCredentials");
		String contentType = (String) GlobalContext.zget("/request/headers/in/Content-Type", null);
		// Parameters after the media type are cut off, so "application/json; charset=UTF-8"
		// matches as "application/json"; the comparison that follows is exact and case-sensitive.
		if (contentType != null && contentType.indexOf(';') > -1)
			contentType = contentType.substring(0, contentType.indexOf(';'));
		if ("application/json".equals(contentType)
				|| "text/json".equals(contentType)) {
			if (logger.isLoggable(Level.FINER))
				logger.entering("onRetrieveCredentials","json based content");
			try {
				Object returnValue = Json
						.decode((InputStream) GlobalContext.zget("/request/input"));
				// A body whose top level is not an object writes no credentials. An object writes
				// both keys even when a field is absent, storing null, unlike the form path.
				if (returnValue instanceof Map) {
					@SuppressWarnings("unchecked")
					Map<String, String> jsonObject = (Map<String, String>) returnValue;
					String username = jsonObject.get("zeroUserName");
					String password = jsonObject.get("zeroPassword");
					GlobalContext.zput("/event/username", username);
					GlobalContext.zput("/event/password", password);
				}

			} catch (IOException io) {
				// An IOException from decoding is logged and leaves the event credentials
				// unwritten.
				LogHelper.log(logger, Level.SEVERE, CLASS_NAME,"onRetrieveCredentials", "failed.to.parse.json.message.error", io);
			}
		} else {
			if (logger.isLoggable(Level.FINER))
				logger.entering("onRetrieveCredentials", "form based content; defer to parent");
			super.onRetrieveCredentials();
		}
		if (logger.isLoggable(Level.FINER))
			logger.exiting("onRetrieveCredentials", "onRetrieveCredentials");
	}

}
