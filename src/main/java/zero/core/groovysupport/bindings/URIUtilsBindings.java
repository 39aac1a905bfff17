/*
 * Makes four static URIUtils methods callable from Groovy scripts and templates by registering
 * each as a MethodClosure under the method's own name.
 */
package zero.core.groovysupport.bindings;

import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.utils.URIUtils;

/**
 * Binds URIUtils methods to the groovy environment.
 */
public class URIUtilsBindings implements BindingHandler {
	/**
	 * These closures keep no per-binding state and are created once, so every variables map this
	 * handler fills shares the same instances.
	 */
	private static final MethodClosure ABSOLUTE_URI =
		new MethodClosure(URIUtils.class, "getAbsoluteUri");
	private static final MethodClosure RELATIVE_URI =
		new MethodClosure(URIUtils.class, "getRelativeUri");
	private static final MethodClosure RELATIVE_COLLECTION_URI =
		new MethodClosure(URIUtils.class, "getRelativeCollectionUri");
	private static final MethodClosure REQUESTED_URI =
		new MethodClosure(URIUtils.class, "getRequestedUri");

	/* (non-Javadoc)
	 * @see zero.core.groovysupport.bindings.BindingHandler#addVariables(java.util.Map)
	 */
	public void addVariables(Map<String, Object> variables) {
		variables.put("getAbsoluteUri", ABSOLUTE_URI);
		variables.put("getRelativeUri", RELATIVE_URI);
		variables.put("getRelativeCollectionUri", RELATIVE_COLLECTION_URI);
		variables.put("getRequestedUri", REQUESTED_URI);
	}
}
