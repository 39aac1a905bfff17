/*
 * A Groovy meta class that lets a binding take precedence over the class itself. Method calls
 * first look for a MethodClosure of that name in the binding, and property reads first try a
 * binding variable; each falls back to the normal MetaClassImpl lookup. GroovySupport uses it with
 * the shared binding and printMethods for ZeroObject classes, and without them for ordinary
 * closures. The printMethods array supplies print and println that write to the request writer.
 */
package zero.core.groovysupport;

import groovy.lang.Binding;
import groovy.lang.MetaClassImpl;
import groovy.lang.MetaClassRegistry;
import groovy.lang.MetaMethod;
import groovy.lang.MissingPropertyException;

import java.io.PrintWriter;
import java.util.logging.Logger;

import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.context.GlobalContext;

public class GroovySupportMetaClass extends MetaClassImpl {
	private static final String CLASS_NAME = (GroovySupportMetaClass.class).getCanonicalName();

	private static Logger _logger = Logger
			.getLogger(CLASS_NAME, "zero.core.groovysupport.messages");
	private Binding _binding;

	public GroovySupportMetaClass(MetaClassRegistry registry, Class<?> theClass) {
	    // With no binding and no extra methods, both binding lookups are skipped and the class
	    // acts as a plain MetaClassImpl.
	    this(registry, theClass, null, null);
	}
	
	public GroovySupportMetaClass(MetaClassRegistry registry, Class<?> theClass,
			Binding binding, MetaMethod add[]) {
		// The add array is handed to MetaClassImpl as extra methods for the class, which is how
		// printMethods become callable.
		super(registry, theClass, add);
		this._binding = binding;
	}

	@Override
	public Object invokeMethod(Class sender, Object object, String methodName,
			Object[] originalArguments, boolean isCallToSuper,
			boolean fromInsideClass) {

		// A binding MethodClosure shadows any class method of the same name and receives the
		// original arguments.
		MethodClosure method = getMethodFromBinding(methodName);
		if (method != null)
			return method.call(originalArguments);

		return super.invokeMethod(sender, object, methodName, originalArguments,
				isCallToSuper, fromInsideClass);
	}

	@Override
	public Object getProperty(Class sender, Object receiver, String messageName,
			boolean useSuper, boolean fromInsideClass) {
		
		// A binding variable wins over a property of the receiver; a missing one is swallowed so
		// the lookup falls back to super.
		if (_binding != null) {
			try {
				return _binding.getVariable(messageName);
			} catch (MissingPropertyException x) {
			}
		}
		return super.getProperty(sender, receiver, messageName, useSuper,
				fromInsideClass);
	}

	/**
	 * Get the PrintWriter from the context.  If not found, use System.out 
	 * @return the PrintWriter
	 */
    private static PrintWriter getPrintWriter() {
        Object writer = GlobalContext.zget("/request/writer");
        if (writer != null)
            return (PrintWriter) writer;
        // Outside a request no writer is in the context, so output goes to standard output through
        // a new PrintWriter on each call.
        return new PrintWriter(System.out);        
    }
		
	private MethodClosure getMethodFromBinding(String methodName) {
		if (_binding == null) {
			return null;
		}
		try {
			// A binding variable with that name that is not a MethodClosure is no method, so the
			// call falls through to the class's own methods.
			Object method = _binding.getVariable(methodName);
			return method instanceof MethodClosure ? (MethodClosure) method : null;
		} catch (MissingPropertyException x) {
			return null;
		}
	}
	
	public static MetaMethod[] printMethods = new MetaMethod[] {
	    new ZeroMetaMethod("print", ZeroObject.class, void.class, new Class[] {Object.class}) {
            @Override
            public Object invoke(Object object, Object[] arguments) {
                PrintWriter writer = getPrintWriter();
                // Only the first argument is printed, matching the single Object parameter. The
                // flush is needed because the System.out fallback writer is never kept after this
                // call.
                writer.print(arguments[0]);
                writer.flush();
                return null;
            }	        
	    }, new ZeroMetaMethod("println", ZeroObject.class, void.class, new Class[] {Object.class}) {
           @Override
           public Object invoke(Object object, Object[] arguments) {
               PrintWriter writer = getPrintWriter();
               writer.println(arguments[0]);
               writer.flush();
               return null;
           }            
        }
	};
}
