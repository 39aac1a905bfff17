package zero.core.groovysupport.bindings;

import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.views.ViewEngine;

/**
 * Binds view engine methods to the groovy environment.
 */
public class ViewEngineBindings implements BindingHandler {
	/**
	 * "render" calls the static ViewEngine.render method from scripts and templates.
	 */
	private static final MethodClosure RENDER =
		new MethodClosure(ViewEngine.class, "render");

	/* (non-Javadoc)
	 * @see zero.core.groovysupport.bindings.BindingHandler#addVariables(java.util.Map)
	 */
	public void addVariables(Map<String, Object> variables) {
		variables.put("render", RENDER);
	}
}
