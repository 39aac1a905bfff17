package zero.core.context.types.commands;

import zero.core.context.Context;
import zero.core.context.uri.ParsedURI;

/**
 * Command with default behaviour: get answers nothing, put and post are not supported, dump
 * shows what get answers. Event handlers that are stored as commands override the on methods.
 */
public class BaseCommandImpl implements Command {

    public BaseCommandImpl() {
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ParsedURI parsedUri) {
        // NO_VALUE means no value, as distinct from a stored null.
        return (T) Context.NO_VALUE;
    }

    public <T, V> T put(ParsedURI parsedUri, V newValue) {
        throw new UnsupportedOperationException("put is not supported by " + getClass().getName() + ": " + parsedUri);
    }

    public <V, X> V post(ParsedURI parsedUri, X newValue) {
        throw new UnsupportedOperationException("post is not supported by " + getClass().getName() + ": " + parsedUri);
    }

    @SuppressWarnings("unchecked")
    public <V> V dump(ParsedURI parsedUri) {
        // Goes through get, so a subclass that overrides get changes dump too.
        return (V) get(parsedUri);
    }

    /**
     * The hooks do nothing here; a subclass overrides only the ones it needs.
     */
    public void onGcMiss() {
    }

    public void onRequestBegin() {
    }

    public void onRequestEnd() {
    }

    public void onStop() {
    }
}
