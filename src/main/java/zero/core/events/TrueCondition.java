package zero.core.events;

/**
 * The condition of a handler that takes part in every firing of its event.
 */
public class TrueCondition implements Condition {

    /**
     * Shared instance. It holds no state, and HandlerData puts it in place of a null condition.
     */
    public static final TrueCondition INSTANCE = new TrueCondition();

    public boolean evaluate() {
        return true;
    }

    @Override
    public String toString() {
        return "true";
    }
}
