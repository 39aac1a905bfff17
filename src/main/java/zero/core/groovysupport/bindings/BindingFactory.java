package zero.core.groovysupport.bindings;

import groovy.lang.Binding;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;

/**
 * Can produce a Map for template or script.
 */
public class BindingFactory {
	private static final String CLASS_NAME = BindingFactory.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, 
														  "zero.core.groovysupport.messages");
	private static final String bindingPrefix = "/config/bindings/";

	/**
	 * @param scriptFile a file to construct the variables for.
	 * @return a Map of variables which groovy can set or get.
	 */
	public static Map<String, Object> getVariables(File scriptFile) {
		String fileName = scriptFile.getName();
		// The suffix keeps its dot, e.g. "page.gt" gives ".gt"; a name with no dot makes
		// lastIndexOf return -1 and substring throw.
		String suffix = fileName.substring(fileName.lastIndexOf('.'));
		return getVariables(suffix);
	}

	/**
	 * @param suffix the suffix of the file to get the variables for
	 * @return a Map of variables
	 */
	public static Map<String, Object> getVariables(String suffix) {
		Map<String, Object> variables = new HashMap<String, Object>();
		@SuppressWarnings("unchecked")
		List<String> binders = (List<String>)GlobalContext.zget(bindingPrefix + suffix);
		if (binders != null) {
			for (String className : binders) {
				BindingHandler handler = loadHandlerClass(className);
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, CLASS_NAME, "getBinding", "Invoking user BindingHandler {0}", handler);
				}
				// Handlers run in list order, so a later handler replaces an earlier one's
				// variable of the same name.
				handler.addVariables(variables);
			}
		}
		return variables;
	}

	/**
	 * @param scriptFile The file to get the binding for
	 * @param sharedAccess Whether the binding uses a variables Map shared through the GlobalContext
	 * @return the Binding for the file
	 */
	public static Binding getBinding(File scriptFile, boolean sharedAccess) {
		String fileName = scriptFile.getName();
		String suffix = fileName.substring(fileName.lastIndexOf('.'));
		return getBinding(suffix, sharedAccess);
	}

	/**
	 * @param suffix of script/template
	 * @param isShared Whether the binding uses a variables Map shared through the GlobalContext
	 * @return a binding instance for the file suffix
	 */
	@SuppressWarnings("unchecked")
	public static Binding getBinding(String suffix, boolean isShared) {
		Map<String, Object> variables;
		if (!isShared) {
			variables = getVariables(suffix);
		} else {
			// Shared variable maps are cached per suffix under this key and built once.
			String key = "/tmp/_bindingVariables/" +  suffix;
			variables = (Map<String, Object>)GlobalContext.zget(key);
			if (variables == null) { 
				// Double-checked creation: only one thread builds and stores the shared map for a
				// suffix; others reuse it from the GlobalContext.
				synchronized (logger) {
					variables = (Map<String, Object>)GlobalContext.zget(key);
					if (variables == null) {
						variables = getVariables(suffix);
						GlobalContext.zput(key, variables);
					}
				}
			}
		}
		return new GroovySupportBinding(variables, isShared);
	}

	/*
	 * @param className get the BindingHandler class with the given name
	 */
	private static BindingHandler loadHandlerClass(String className) {
		try {
			@SuppressWarnings("unchecked")
			Class<BindingHandler> c = (Class<BindingHandler>)Class.forName(className);
			return c.newInstance();
		} catch (ClassNotFoundException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadHandlerClass", 
						  "BINDING_FAILURE", new Object[] {
							  	className, e
						  });
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadHandlerClass", 
					  "BINDING_FAILURE", new Object[] {
						  	className, e
					  });
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "loadHandlerClass", 
					  "BINDING_FAILURE", new Object[] {
						  	className, e
					  });
			throw new RuntimeException(e);
		}
	}
}
