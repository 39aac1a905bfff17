/*
 * Binds "logger" to one shared closure whose doCall builds a fresh GroovyLogger each time the
 * variable is read.
 */
package zero.core.groovysupport.bindings;

import java.util.Map;

import zero.core.groovysupport.PropertyClosure;
import zero.core.logging.GroovyLogger;

/**
 * Binds "logger", a new GroovyLogger for each script or template run.
 */
public class LoggerBindings implements BindingHandler {
    @SuppressWarnings("serial")
    private static final PropertyClosure LOGGER = new PropertyClosure(null) {
        @Override
        protected Object doCall() {
            return new GroovyLogger();
        }
    };

    public void addVariables(Map<String, Object> variables) {
        variables.put("logger", LOGGER);
    }
}
