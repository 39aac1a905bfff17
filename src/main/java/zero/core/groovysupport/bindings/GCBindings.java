/*
 * Publishes GlobalContext to Groovy code in two forms: closures that call static GlobalContext
 * methods by name, and GCAccessor objects each built from one context path string. addVariables
 * puts all seventeen under fixed binding names into the map it is given. BindingFactory passes one
 * map to each configured handler in turn.
 */
package zero.core.groovysupport.bindings;

import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.GCAccessor;

/**
 * Adds bindings to groovy for accessing the GlobalContext.
 */
public class GCBindings implements BindingHandler {
	/**
	 * A MethodClosure picks the static method by name when it is called, so an overload is chosen
	 * from the arguments the script passes.
	 */
	private static final MethodClosure ZDUMP =
		new MethodClosure(GlobalContext.class, "zdump");
	private static final MethodClosure ZCONTAINS =
		new MethodClosure(GlobalContext.class, "zcontains");
	private static final MethodClosure ZLISTALL =
		new MethodClosure(GlobalContext.class, "zlistAll");
	private static final MethodClosure ZLIST =
		new MethodClosure(GlobalContext.class, "zlist");
	private static final MethodClosure ZDELETE =
		new MethodClosure(GlobalContext.class, "zdelete");
	private static final MethodClosure ZPOST =
		new MethodClosure(GlobalContext.class, "zpost");
	private static final MethodClosure ZPUTS =
		new MethodClosure(GlobalContext.class, "zputs");
	private static final MethodClosure ZPUT =
		new MethodClosure(GlobalContext.class, "zput");
	private static final MethodClosure ZGET =
		new MethodClosure(GlobalContext.class, "zget");

	/**
	 * These accessors are created once and shared by every binding; headers is built on a path
	 * nested under the request path.
	 */
	private static final GCAccessor REQUEST = new GCAccessor("/request");
	private static final GCAccessor HEADERS = new GCAccessor("/request/headers");
	private static final GCAccessor APP = new GCAccessor("/app");
	private static final GCAccessor CONFIG = new GCAccessor("/config");
	private static final GCAccessor EVENT = new GCAccessor("/event");
	private static final GCAccessor USER = new GCAccessor("/user");
	private static final GCAccessor TMP = new GCAccessor("/tmp");
	private static final GCAccessor STORAGE = new GCAccessor("/storage");

	/* (non-Javadoc)
	 * @see zero.core.groovysupport.bindings.BindingHandler#addVariables(java.util.Map)
	 */
	public void addVariables(Map<String, Object> variables) {
		// put replaces any entry with the same name that a handler run earlier on this map added.
		variables.put("request", REQUEST);
		variables.put("headers", HEADERS);
		variables.put("app", APP);
		variables.put("config", CONFIG);
		variables.put("event", EVENT);
		variables.put("user", USER);
		variables.put("tmp", TMP);
		variables.put("storage", STORAGE);
		// Closure names match the GlobalContext method names, so a script writes zget(...) where
		// Java would write GlobalContext.zget(...).
		variables.put("zget", ZGET);
		variables.put("zput", ZPUT);
		variables.put("zputs", ZPUTS);
		variables.put("zpost", ZPOST);
		variables.put("zdelete", ZDELETE);
		variables.put("zlist", ZLIST);
		variables.put("zlistAll", ZLISTALL);
		variables.put("zcontains", ZCONTAINS);
		variables.put("zdump", ZDUMP);
	}
}
