/*
 * EventDispatcher calls implementations to run script handlers for the current event.
 */
package zero.core.interpreter;

import java.io.FileNotFoundException;

import zero.core.events.HandlerInfo;

/**
 * Runs a script handler.
 */
public interface Interpreter {

    public void invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException;
}
