package zero.management.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.security.AllowLocalAccessHandler;
import zero.core.views.ViewEngine;
import zero.management.resource.MessagesConstants;

/**
 * The local-access check of the ops and config managers (registered on requestBegin for their
 * URIs): a request must come from this machine, and any method but GET must also carry a valid
 * securedToken header (a token file made by LocalTokenUtils). Otherwise it gets a 403, which
 * skips the rest of the request's handlers.
 */
public class ManagementAccessHandler extends AllowLocalAccessHandler {

	public final static String CLASS_NAME = ManagementAccessHandler.class.getCanonicalName();

	public final static Logger logger = Logger.getLogger(CLASS_NAME, MessagesConstants.MESSAGES_NAME);

	public void onRequestBegin() {
		String remoteAddress = (String) GlobalContext.zget("/request/remoteAddress");
		String method = (String) GlobalContext.zget("/request/method");
		// A local GET passes without a token; any other method needs a local address and a valid
		// token. The && skips the token check for remote requests.
		boolean allowed = isALocalAdapter(remoteAddress)
				&& ("GET".equals(method) || checkIfTokenValid());
		if (!allowed) {
			// The guard avoids building the message when FINE is off.
			if (logger.isLoggable(Level.FINE)) {
				LogHelper.log(logger, Level.FINE, CLASS_NAME, "onRequestBegin",
						"Management request refused: remoteAddress=[" + remoteAddress + "] method=[" + method + "]");
			}
			// Set status and view before rendering, so the error view is rendered with 403.
			GlobalContext.zput("/request/status", 403);
			GlobalContext.zput("/request/view", "error");
			ViewEngine.render();
		}
	}
}
