/*
 * Looks up a handler for the view named at /request/view under /app/views. It posts that handler
 * to the resolved handler list when found, and otherwise adds nothing.
 */
package zero.core.views;

import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.fileserver.FileServerResolver;

public class ViewResolver {
    
    public void onResolveHandlers() {
        // Obtain the view name
        String script = (String)GlobalContext.zget("/request/view", null);
        HandlerData data = FileServerResolver.getResolveHandler("/app/views", script);
        if(data != null) {
            GlobalContext.zpost("/event/resolvedHandlers", data);
        }
    }
}
