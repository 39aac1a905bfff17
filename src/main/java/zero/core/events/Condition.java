package zero.core.events;

/**
 * Decides, when an event fires, whether a registered handler takes part.
 */
public interface Condition {

    /**
     * Runs on the firing thread while the event's zone is active, so it can read the event data.
     */
    public boolean evaluate();
}
