/*
 * Exposes two static methods of CSRFProtector to Groovy scripts and templates as closures, under
 * binding names that carry a CSRF prefix.
 */
package zero.core.groovysupport.bindings;

import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.security.CSRFProtector;

/**
 * Add CSRF Utilities for use in groovy templates.
 */
public class CSRFUtilsBindings implements BindingHandler {
	/**
	 * Created once when the class loads and shared by every variables map this handler fills.
	 */
	private static final MethodClosure PROTECTED_URI =
		new MethodClosure(CSRFProtector.class, "getProtectedUri");

	private static final MethodClosure PROTECTION_FORM_FIELD =
		new MethodClosure(CSRFProtector.class, "getProtectionFormField");

	/* (non-Javadoc)
	 * @see zero.core.groovysupport.bindings.BindingHandler#addVariables(java.util.Map)
	 */
	public void addVariables(Map<String, Object> variables) {
		variables.put("getCSRFProtectedUri", PROTECTED_URI);
		variables.put("getCSRFProtectionFormField", PROTECTION_FORM_FIELD);
	}
}
