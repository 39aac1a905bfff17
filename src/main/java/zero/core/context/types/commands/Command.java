package zero.core.context.types.commands;

import zero.core.context.uri.ParsedURI;

/**
 * A value stored in a zone that computes itself: the context hands each access of its URI to it.
 */
public interface Command {

    /**
     * Each call gets the full parsed URI, so the value path can select what to do.
     */
    public <T> T get(ParsedURI parsedUri);

    public <T, V> T put(ParsedURI parsedUri, V newValue);

    public <V, X> V post(ParsedURI parsedUri, X newValue);

    public <V> V dump(ParsedURI parsedUri);
}
