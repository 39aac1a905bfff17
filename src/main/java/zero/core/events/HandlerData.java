package zero.core.events;

/**
 * A handler registered for an event, with the condition under which it takes part.
 */
public class HandlerData {

    public HandlerInfo handlerInfo;
    public Condition condition;

    public HandlerData(HandlerInfo handlerInfo) {
        this(handlerInfo, null);
    }

    public HandlerData(HandlerInfo handlerInfo, Condition condition) {
        this.handlerInfo = handlerInfo;
        // A null condition becomes the shared TrueCondition, so the constructors never leave the
        // condition null.
        this.condition = condition == null ? TrueCondition.INSTANCE : condition;
    }

    @Override
    public String toString() {
        return "HandlerData[" + handlerInfo + ", condition=" + condition + "]";
    }
}
