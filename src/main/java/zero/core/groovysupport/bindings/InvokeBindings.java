package zero.core.groovysupport.bindings;

import groovy.lang.Writable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.groovysupport.GroovySupport;

/**
 * Add ways in a binding to invoke another script or template.
 */
public class InvokeBindings implements BindingHandler {
	private static final MethodClosure INVOKE_TEMPLATE =
		new MethodClosure(InvokeBindings.class, "invokeTemplate");
	private static final MethodClosure INVOKE_SCRIPT = 
		new MethodClosure(InvokeBindings.class, "invokeScript");
	private static final MethodClosure INVOKE_METHOD =
		new MethodClosure(InvokeBindings.class, "invokeMethod");

	/* (non-Javadoc)
	 * @see zero.core.groovysupport.bindings.BindingHandler#addVariables(java.util.Map)
	 */
	public void addVariables(Map<String, Object> variables) {
		variables.put("invokeTemplate", INVOKE_TEMPLATE);
		variables.put("invokeScript", INVOKE_SCRIPT);
		variables.put("invokeMethod", INVOKE_METHOD);
	}

	/**
	 * Invoke a template and return the result
	 * @param templatePath the path to the template to invoke
	 * @return the result of the template invocation
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String invokeTemplate(String templatePath) throws FileNotFoundException, IOException {
		Writable content =
			GroovySupport.invokeTemplate(new File(templatePath));
		StringWriter stringWriter = new StringWriter();
		// The template output is written into a fresh StringWriter and returned as one string.
		return content.writeTo(stringWriter).toString();
	}

	/**
	 * Invoke a script at the give location with the name className
	 * @param className the path + name to the script to call.
	 * @return the result of the script invocation
	 * @throws FileNotFoundException if the script file does not exist
	 * @throws NoSuchMethodException if the script has no run method
	 */
	public static Object invokeScript(String className) throws FileNotFoundException, NoSuchMethodException {
		// A script body is run through its "run" method with no arguments.
		return invokeMethod(className, "run", null);
	}

	/**
	 * Invoke method with given name and parameters with a script at given path + name
	 * @param className the path + name of the script
	 * @param methodName the name of the method to invoke
	 * @param args the arguments to pass to the method
	 * @return the result of the method invocation
	 * @throws FileNotFoundException if the className points to a non-existent file
	 * @throws NoSuchMethodException if the method name cannot be found on the class.
	 */
	public static Object invokeMethod(String className, String methodName, Object[] args)
			throws FileNotFoundException, NoSuchMethodException {
		File scriptFile;
		// A name ending in ".groovy" is used as a path; otherwise dots become slashes, e.g.
		// "app.util" gives "app/util.groovy".
		if (className.endsWith(".groovy")) {
			scriptFile = new File(className);
		} else {
			String fileName = className.replace('.','/') + ".groovy";
			scriptFile = new File(fileName);
		}
		return GroovySupport.invokeMethod(scriptFile, methodName, null, args);
	}
}
