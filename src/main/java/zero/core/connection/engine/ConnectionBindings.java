/*
 * Exposes the "/connection" zone to scripts by adding one "connection" variable, an accessor
 * rooted at that path, to each binding map.
 */
package zero.core.connection.engine;

import java.util.Map;

import zero.core.groovysupport.GCAccessor;
import zero.core.groovysupport.bindings.BindingHandler;

public class ConnectionBindings implements BindingHandler {

    private static final GCAccessor CONNECTION = new GCAccessor("/connection");

    @Override
    public void addVariables(Map<String, Object> variables) {
        variables.put("connection", CONNECTION);
    }
}
