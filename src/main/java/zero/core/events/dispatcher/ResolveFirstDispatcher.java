package zero.core.events.dispatcher;

import java.io.FileNotFoundException;
import java.util.List;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerInfo;

/**
 * For the resolveHandlers event: stops after the first resolver that found a handler.
 */
public class ResolveFirstDispatcher extends EventDispatcher {

    public static final ResolveFirstDispatcher INSTANCE = new ResolveFirstDispatcher();

    @Override
    public boolean invoke(HandlerInfo handlerInfo) throws FileNotFoundException, NoSuchMethodException {
        super.invoke(handlerInfo);
        // Resolvers add to the list at /event/resolvedHandlers. Once it holds a handler, false
        // stops further resolvers. A missing list lets the next one run.
        List<?> resolved = GlobalContext.zget("/event/resolvedHandlers");
        return resolved == null || resolved.isEmpty();
    }
}
