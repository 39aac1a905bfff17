package zero.core.groovysupport.bindings;

import java.util.Map;

/**
 * Adds variables to the bindings of scripts and templates. Implementations are listed by class
 * name under /config/bindings/&lt;.suffix&gt; and need a public no-argument constructor.
 */
public interface BindingHandler {
    /**
     * Puts entries into the given map. A PropertyClosure value is computed each time the variable
     * is read.
     */
    void addVariables(Map<String, Object> variables);
}
