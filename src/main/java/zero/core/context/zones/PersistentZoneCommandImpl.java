package zero.core.context.zones;

import zero.core.context.Context;
import zero.core.context.types.commands.BaseCommandImpl;
import zero.core.context.uri.ParsedURI;

/**
 * The commands of a persistent zone, posted to the zone itself: /app#lock and /app#unlock with
 * the URI to lock as value, and /app#invalidate.
 */
public class PersistentZoneCommandImpl extends BaseCommandImpl {

    protected PersistentZoneHandler persistentHandler;

    public PersistentZoneCommandImpl(PersistentZoneHandler handler) {
        persistentHandler = handler;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <V, X> V post(ParsedURI parsedUri, X newValue) {
        // The part after '#', e.g. "lock" for "/app#lock".
        String command = parsedUri.getValuePath();
        if ("lock".equals(command)) {
            // The posted value must be the key as a String; any other type fails the cast.
            persistentHandler.lock((String) newValue);
        } else if ("unlock".equals(command)) {
            persistentHandler.unlock((String) newValue);
        } else if ("invalidate".equals(command)) {
            persistentHandler.invalidate();
        } else {
            // Any other command goes to the base class, which throws
            // UnsupportedOperationException.
            return super.post(parsedUri, newValue);
        }
        return (V) Context.NO_VALUE;
    }
}
