package zero.core.groovysupport.bindings;

import java.io.PrintWriter;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.PropertyClosure;

/**
 * The default bindings added to every binding for groovy.
 */
public class DefaultBindings implements BindingHandler {
	/**
	 * "out" is resolved lazily when first read, using the request writer if one exists, or else a
	 * new PrintWriter on standard output that flushes on each println.
	 */
	private static PropertyClosure OUT = new PropertyClosure(null) {
		@Override
		protected Object doCall() {
			Object out = GlobalContext.zget("/request/writer");
			if (out != null) {
				return out;
			} else {
				return new PrintWriter(System.out, true);
			}
		}
	};

	/* (non-Javadoc)
	 * @see zero.core.groovysupport.bindings.BindingHandler#addVariables(java.util.Map)
	 */
	public void addVariables(Map<String, Object> variables) {
		variables.put("out", OUT);
	}
}
