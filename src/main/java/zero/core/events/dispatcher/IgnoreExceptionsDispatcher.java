/*
 * Makes invoke never throw: any Throwable from the base invoke, Errors included, is logged as a
 * warning naming the handler, and the next handler runs.
 */
package zero.core.events.dispatcher;

import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;

/**
 * Runs every handler; one that fails is logged and the next one runs.
 */
public class IgnoreExceptionsDispatcher extends EventDispatcher {

    private static final String CLASS_NAME = IgnoreExceptionsDispatcher.class.getCanonicalName();
    /**
     * With this bundle, "HANDLER_FAILED" is looked up as a message key.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.events.messages");

    public static final IgnoreExceptionsDispatcher INSTANCE = new IgnoreExceptionsDispatcher();

    @Override
    public boolean invoke(HandlerInfo handlerInfo) {
        try {
            super.invoke(handlerInfo);
        } catch (Throwable t) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "invoke", "HANDLER_FAILED", handlerInfo.handler, t);
        }
        return true;
    }
}
