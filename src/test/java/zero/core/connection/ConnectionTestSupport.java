package zero.core.connection;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import zero.core.config.ConfigLoader;
import zero.core.connection.engine.ConnectionContextZoneHandler;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

/**
 * Loads a throw-away app with the given config lines into the global context.
 */
final class ConnectionTestSupport {

    private ConnectionTestSupport() {
    }

    /**
     * Replaces the thread's global context with a freshly loaded app.
     */
    static void loadApp(Path appDir, String config) throws IOException {
        // the thread's connection contexts belong to the previous context's zone: let them go
        Context previous = GlobalContext.getContext();
        // Connection contexts on this thread belong to the previous context's zone. Deactivating
        // it first keeps them from carrying over into the new app.
        Object zone = previous == null ? null : previous.getZoneHandler("connection");
        if (zone instanceof ConnectionContextZoneHandler) {
            ((ConnectionContextZoneHandler) zone).deactivate();
        }
        Files.createDirectories(appDir.resolve("config"));
        Files.writeString(appDir.resolve("config/zero.config"), config);
        Context ctx = new Context();
        ConfigLoader.initialize(appDir.toString(), ctx);
        GlobalContext.setContext(ctx);
        // Runs after setContext so the engine sees the new app's handlers.
        EventEngine.init();
    }
}
