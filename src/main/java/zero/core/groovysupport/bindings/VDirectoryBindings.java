/*
 * Exposes the static VDirectory methods getVFile and listFiles to Groovy code as closures under
 * matching binding names.
 */
package zero.core.groovysupport.bindings;

import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.utils.VDirectory;

/**
 * Binds VDirectory methods to the groovy environment.
 */
public class VDirectoryBindings implements BindingHandler {
	private static final MethodClosure VFILE =
		new MethodClosure(VDirectory.class, "getVFile");
	private static final MethodClosure LIST_FILES =
		new MethodClosure(VDirectory.class, "listFiles");

	/* (non-Javadoc)
	 * @see zero.core.groovysupport.bindings.BindingHandler#addVariables(java.util.Map)
	 */
	public void addVariables(Map<String, Object> variables) {
		// A handler run later on this map that puts the same name replaces these entries.
		variables.put("getVFile", VFILE);
		variables.put("listFiles", LIST_FILES);
	}
}
