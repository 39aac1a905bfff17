package zero.core.groovysupport;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyClassLoader;
import groovy.lang.GroovyCodeSource;
import groovy.lang.GroovyObject;
import groovy.lang.GroovyRuntimeException;
import groovy.lang.GroovySystem;
import groovy.lang.MetaClass;
import groovy.lang.MetaClassImpl;
import groovy.lang.MetaClassRegistry;
import groovy.lang.MetaMethod;
import groovy.lang.Script;
import groovy.lang.Writable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.codehaus.groovy.control.CompilationFailedException;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.codehaus.groovy.runtime.InvokerInvocationException;
import org.codehaus.groovy.runtime.MethodClosure;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.bindings.BindingFactory;
import zero.core.logging.LogHelper;
import zero.core.utils.FileUtils;
import zero.core.utils.VDirectory;

/**
 * A support class to dispatch methods on Groovy classes.
 */
public class GroovySupport {
    private static final String GROOVY_SUPPORT = "/tmp/_groovySupport";
	private static final String privateDir =  "app/scripts";
    
    private static final String CLASS_NAME = (GroovySupport.class).getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.core.groovysupport.messages");
    
    private GroovyClassLoader groovyLoader;
    private GroovyTemplateEngine templateEngine;
    
    private ConcurrentMap<String, Class<Script>> groovyScripts = new ConcurrentHashMap<String, Class<Script>>();
    private ConcurrentMap<String, GroovyTemplate> templates = new ConcurrentHashMap<String, GroovyTemplate>();
    
    /**
     * The external name used by the user script to get the absolute path of the file.
     */
    public static final String SCRIPT_FILE_PROPERTY = "__FILE__";

    /**
     * Double-checked lookup under the class lock, so only one instance is ever stored in the
     * global context. The second zget inside the lock stops two threads that both saw null from
     * each building one.
     */
    static GroovySupport getGroovySupport() {
        GroovySupport support = (GroovySupport) GlobalContext.zget(GROOVY_SUPPORT);
        if (support == null) {
            synchronized(GroovySupport.class) {
                support = (GroovySupport) GlobalContext.zget(GROOVY_SUPPORT);
                if (support == null) {
                    support = new GroovySupport();
                    GlobalContext.zput(GROOVY_SUPPORT, support);
                }
            }                   
        }
        return support;
    }

    /**
     * init must run first, because the template engine is built from the loader that init creates.
     */
    private GroovySupport() {
        init();
        templateEngine = new GroovyTemplateEngine(groovyLoader);
    }
    
    /**
     * Used for every metaclass the registry creates once it is installed, not only for script
     * classes.
     */
    private static class ZeroMetaClassCreationHandle extends MetaClassRegistry.MetaClassCreationHandle {
        private Binding zeroBinding;
        
        public ZeroMetaClassCreationHandle(Binding b) {
            super();
            zeroBinding = b;
        }
        
        @Override
        protected MetaClass createNormalMetaClass(Class theClass, MetaClassRegistry registry) {
            try {
                // A class found under the "groovy.runtime.metaclass" naming convention takes
                // precedence. Not finding one is the normal case and falls through, but one that
                // exists and fails to construct is an error.
                Class<?> customMetaClass = Class.forName("groovy.runtime.metaclass." + theClass.getName() + "MetaClass");
                Constructor<?> customMetaClassConstructor = customMetaClass.getConstructor(MetaClassRegistry.class, Class.class);
                return (MetaClass) customMetaClassConstructor.newInstance(registry,theClass);
            } catch (ClassNotFoundException e) {
            } catch (Exception e) {
                throw new GroovyRuntimeException("Could not instantiate custom Metaclass for class: "+theClass.getName()+". Reason: "+e, e);
            }
            // ZeroObject subclasses get the shared binding and the print/println methods. Plain
            // closures get the binding-free variant, while property and method closures keep the
            // default metaclass.
            if (ZeroObject.class.isAssignableFrom(theClass)) {
                return new GroovySupportMetaClass(registry, theClass, zeroBinding, GroovySupportMetaClass.printMethods);
            } else if (Closure.class.isAssignableFrom(theClass)
                &&!PropertyClosure.class.isAssignableFrom(theClass)
                &&!MethodClosure.class.isAssignableFrom(theClass)) {
                return new GroovySupportMetaClass(registry, theClass);
            } else {
                return new MetaClassImpl(registry, theClass);
            }
        }
    }
    
    /**
     * Get the GroovyClassLoader for this Space's dependent scripts.
     */
    public static GroovyClassLoader getClassLoader() {
        return getGroovySupport().groovyLoader;
    }

    private void init() {
        CompilerConfiguration compilerConfig = new CompilerConfiguration();
        // Recompiling with a zero interval lets an edited source file be picked up on the very
        // next load.
        compilerConfig.setMinimumRecompilationInterval(0);
        compilerConfig.setRecompileGroovySource(true);
        compilerConfig.setSourceEncoding("UTF-8");
    
        // add dependencies to class path
        groovyLoader = new GroovyClassLoader(GroovySupport.class.getClassLoader(),
                                             compilerConfig);
        List<String> listOfDependencies = (List<String>) GlobalContext.zget("/config/dependencies");
        if (listOfDependencies != null) {
            for (String dependency : listOfDependencies) {
                String dependencyRoot = (String) GlobalContext.zget("/config/dependencies/"+dependency);
                // Each dependency adds its own "app/scripts" folder to the search path; relative
                // script names are resolved against these in list order.
                String privatePath = dependencyRoot + File.separator  + GroovySupport.privateDir;
                groovyLoader.addClasspath(privatePath);
            }
        }
        
        Binding zeroBinding = BindingFactory.getBinding(".groovy", true);
        // register our custom meta class creation handle
        MetaClassRegistry mcr = GroovySystem.getMetaClassRegistry();
        // This replaces the handle process-wide, so it affects every metaclass created after this
        // point, whatever code creates it.
        mcr.setMetaClassCreationHandle(new ZeroMetaClassCreationHandle(zeroBinding));
    }
    
    /**
     * Invoke a script denoted by the file object.
     *  
     *  @param scriptFile the file of the script.
     *  @return the return value of the script.
     *  @throws FileNotFoundException the File is not found.
     *  @throws NoSuchMethodException no such method on the script. 
     */
    public static Object invokeScript(File scriptFile)
	    throws FileNotFoundException, NoSuchMethodException {
    	return invokeGroovy(scriptFile, "run", false, null, null);
    }
    
    /**
     * Invoke a method in a script denoted by the file object, running the
     * script itself if the method is not found.
     */
    public static Object invokeMethodThenScript(File scriptFile, String methodName,
            List<String> methodGroup, Object[] args) throws FileNotFoundException, NoSuchMethodException {
        return invokeGroovy(scriptFile, methodName, true, methodGroup, args);
    }

    /**
     * Invoke a method in a script denoted by the file object
     * @param scriptFile The file of the script.
     * @param methodName The method name to invoke.
     * @param methodGroup The group of methods so that any method in the group will match the arguments.
     * If the group is not null, the method name will be ignored if
     * any method in the group matches the parameters.
     * @param args The arguments passed to the method.  No overloading is supported. 
     * @return the return value of the method.
     * @throws NoSuchMethodException The method even does not exist with the matched parameters.
     * @throws FileNotFoundException The script file does not exist.
     */
    public static Object invokeMethod(File scriptFile, String methodName,
                    List<String> methodGroup, Object[] args) throws NoSuchMethodException, FileNotFoundException {
            return invokeGroovy(scriptFile, methodName, false, methodGroup, args);
    }
    
    /**
     * Invoke the template.
     *  
     * @param templateFile the file of the template.
     * @return the return value of the template.
     * @throws FileNotFoundException the file is not found.
     */
    public static Writable invokeTemplate(File templateFile)
	    throws FileNotFoundException {
        return invokeTemplate(templateFile, null);
    }
    
    /**
     * Invoke the template.
     *  
     * @param templateFile the file of the template.
     * @param args arguments to bind in the template.
     * @return the return value of the template.
     * @throws FileNotFoundException the file is not found.
     */
    public static Writable invokeTemplate(File templateFile, Map args) throws FileNotFoundException {
        try {
            GroovySupport gs = getGroovySupport();
		
            // Relative template paths are resolved under "app/views" in the virtual directory, not
            // on the Groovy classpath.
            if (!FileUtils.isAbsolute(templateFile)) {
		        templateFile = getAbsolutePathFromVDirectory("app/views", templateFile);
            }
            
            String key = templateFile.getPath();
            GroovyTemplate template = gs.templates.get(key);
            if (template != null) {
                // A cached template counts as stale when the file is newer than the timestamp of
                // the loader that compiled it.
                if (templateFile.lastModified() > ((GroovyClassLoader.InnerLoader) template.getScriptClass().getClassLoader()).getTimeStamp()) {
                    // the script has changed since the last update
                    synchronized(template) {
                        GroovyTemplate newTemplate = gs.templates.get(templateFile.getPath());
                        if (template == newTemplate) {
                            template = gs.templateEngine.createTemplate(templateFile);
                            gs.templates.replace(key, template);
                        } else {
                            // Somebody has modified it out from under us.
                            // template is out of date
                            template = newTemplate;
                        }
                    }
                }
            } else {
                // Two threads may both compile a new template, but putIfAbsent keeps only the
                // first, and the loser switches to it so every caller shares one instance.
                template = gs.templateEngine.createTemplate(templateFile);
                GroovyTemplate aTemplate = gs.templates.putIfAbsent(key, template);
                if (aTemplate != null) {
                    template = aTemplate;
                }
            }
            
            // The caller's args are applied after __FILE__, so an arg with that name overrides it.
            Map vars = BindingFactory.getVariables(templateFile);
            vars.put(SCRIPT_FILE_PROPERTY, templateFile.getAbsolutePath());
            if (args != null)
                vars.putAll(args);

            return template.make(vars);
        } catch (CompilationFailedException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeTemplate", e.getMessage(), e);
            throw new RuntimeException(e);
        }  catch (FileNotFoundException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
            throw e;
        } catch (IOException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethod", e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
    
    private static File getAbsolutePathFromVDirectory(String path, File templateFile) throws FileNotFoundException {
        String templatePath = templateFile.getPath();
        StringBuilder completePath = new StringBuilder(path.length()+1+templatePath.length());
        completePath.append(path);
        // A separator is added only when the relative path lacks a leading '/'; "x.gt" and "/x.gt"
        // both become "app/views/x.gt".
        if (templatePath.charAt(0) != '/') {
            completePath.append('/');
        }
        completePath.append(templatePath);
        templatePath = completePath.toString();

        templateFile = VDirectory.getVFile(templatePath);
        
        if (templateFile == null) {
	    throw new FileNotFoundException("Cannot find " + templatePath
				 + " in the virtual directory.");
        }
        return templateFile;
    }


    static Object invokeGroovy(File scriptFile, String methodName,
                               boolean allowRunAsScript, List<String> methodGroup,
                               Object[] args) throws NoSuchMethodException, FileNotFoundException  {
        try {
            GroovySupport gs = getGroovySupport();
            if (!FileUtils.isAbsolute(scriptFile)) {
                scriptFile = getAbsoluteFileFromClasspath(gs, scriptFile);
            }
                            
			String key = scriptFile.getPath();
			// Script classes are cached by path and checked for staleness the same way as
			// templates in invokeTemplate.
			Class clazz = gs.groovyScripts.get(key);
			if (clazz != null) {
				// locate the Groovy script, check for timestamp
				if (scriptFile.lastModified() > ((GroovyClassLoader.InnerLoader) clazz.getClassLoader()).getTimeStamp()) {
				    // the script has changed since the last update
				    synchronized(clazz) {
				        Class newScript = gs.groovyScripts.get(key);
				        if (clazz == newScript) {
				            GroovyCodeSource gcs = new GroovyCodeSource(scriptFile);
				            // A null result, such as from a whitespace-only file, removes the
				            // cache entry, so the next call takes the first-load path.
				            clazz = gs.groovyLoader.parseClass(gcs, false);
                            if (clazz != null) {
                                gs.groovyScripts.replace(key, clazz);
                            } else {
                                // no class was produced, so drop the cached entry
                                gs.groovyScripts.remove(key);
                            }
				        } else {
				            // Somebody has modified it out from under us.
				            // newScript is already updated
				            clazz = newScript;
				        }
				    }
				}
			} else {
			    GroovyCodeSource gcs = new GroovyCodeSource(scriptFile);
			    clazz = gs.groovyLoader.parseClass(gcs, false);
			    Class aClazz = null;
			    if (clazz != null)
			       aClazz = gs.groovyScripts.putIfAbsent(key, clazz);
			    // If the scriptFile only contains white space
			    // clazz is null
			    if (aClazz != null)
                    clazz = aClazz;
			}
			
			// An empty script is treated as a valid no-op that returns null, and it is never
			// cached.
			if (clazz == null) {
			    if (logger.isLoggable(Level.FINE)) {
    			    LogHelper.log(logger, Level.FINE, CLASS_NAME, "invokeMethod",
                            "Invoked script {0}, which contains no code.  Treated as a valid, no-op script.",
                            new Object[] {scriptFile.getAbsolutePath()});
			    }
			    return null;
			}
			
            // Is the Groovy source from either a script or class?
			if (!Script.class.isAssignableFrom(clazz)) {
					// invoke the class's method
			        if (logger.isLoggable(Level.FINER)) {
			            LogHelper.log(logger, Level.FINER, CLASS_NAME, "invokeMethod",
			                    "Invoking file {0} as a class.", new Object[] {scriptFile.getAbsoluteFile()});
			        }
					return invokeMethodOnClass(clazz, methodName, args);
			}

			if (logger.isLoggable(Level.FINER)) {
			    LogHelper.log(logger, Level.FINER, CLASS_NAME, "invokeMethod",
			            "Invoking file {0} as a script.", new Object[] {scriptFile.getAbsoluteFile()});
			}
        
        
			// The Groovy code is from a script so invoke the runnable side
			Binding binding = BindingFactory.getBinding(scriptFile, false);
			return invokeMethodOnScript(scriptFile, clazz, methodName, allowRunAsScript, methodGroup, binding, args);   
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (AssertionError e) {
			throw new RuntimeException(e);
		} catch (InvokerInvocationException e) {
			Throwable t = e.getCause();
			if (t instanceof RuntimeException)
				throw (RuntimeException) t;
			throw new RuntimeException(t);
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
    }

    static Object invokeMethodOnClass(Class<?> clazz, String methodName,
	    Object[] args) throws IllegalAccessException, InstantiationException,
	    NoSuchMethodException {
		MetaClass metaClass = GroovySystem.getMetaClassRegistry().getMetaClass(clazz);
		// A new instance is made on every call, so no state carries over between calls.
		GroovyObject obj = (GroovyObject) clazz.newInstance();
		if (metaClass == null) {
		    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethodOnClass", "METACLASS_NOT_FOUND", clazz.getName());
			throw new RuntimeException(
					"Cannot find MetaClass for class " + clazz.getName());
		}

		return metaClass.invokeMethod(obj, methodName, args);
	}


	static Object invokeMethodOnScript(File scriptFile, Class<?> clazz,
	                                   String methodName, boolean allowRunAsScript,
	                                   List<String> methodGroup, Binding binding,
	                                   Object[] args) throws IllegalAccessException,
	        InstantiationException, NoSuchMethodException {
	    binding.setVariable(GroovySupport.SCRIPT_FILE_PROPERTY, scriptFile.getAbsolutePath());
		Script script = InvokerHelper.createScript(clazz, binding);
		// Argument types come from the runtime classes, so a null argument is not allowed here.
		Class<?>[] parameterTypes = getParameterTypes(args);
		MetaMethod method = getMethod(script, methodName, parameterTypes);
		
		// When any method of the group matches these argument types, the call becomes strict: if
		// methodName itself is missing, it fails even though allowRunAsScript is true.
		if (methodGroup != null && isContainsAtLeastOneMethod(script, methodGroup, parameterTypes)) {
			if (method == null) {
			    LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethodOnScript",
			            "NO_SUCH_METHOD_BY_METHOD_GROUP", new Object[] {scriptFile.getAbsolutePath(), methodName});
				throw new NoSuchMethodException("Cannot find method " + methodName + " in " + scriptFile.getAbsolutePath());
			}
			return method.invoke(script, args);
		}
		
		if ( method == null ) {
		    if (allowRunAsScript) {
		        if (logger.isLoggable(Level.FINE)) {
		            LogHelper.log(logger, Level.FINE, CLASS_NAME, "invokeMethodOnScript",
                            "Method {1} not found in script {0}; invoke script instead.",
                            new Object[] {scriptFile.getAbsolutePath(), methodName});
		        }
		    	// no such method, so fall back to running the script; run() takes no arguments
			    method = getMethod(script, "run", null);
			    args = null;
		    } else {
		        LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invokeMethodOnScript",
	                    "NO_SUCH_METHOD", new Object[] {scriptFile.getAbsolutePath(), methodName});
	        	throw new NoSuchMethodException("Cannot find method " + methodName + " in " + scriptFile.getAbsolutePath());
		    }
		}
				
		return method.invoke(script, args);
	}
	
	static File getAbsoluteFileFromClasspath(GroovySupport gs, File relativeFileRef) throws FileNotFoundException {
        String fileName = relativeFileRef.getPath().replace('\\', '/');
        URL u = gs.groovyLoader.findResource(fileName);
        if (u == null) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "invoke",
                    "GROOVY_SCRIPT_NOT_FOUND", fileName);
            throw new FileNotFoundException("Cannot find " + fileName
                    + " on the Groovy classpath.");
        }
        // The resource URL is percent-decoded so that paths containing spaces or other encoded
        // characters map to a real file.
        return new File(URLDecoder.decode(u.getFile().replace("+", "%2B")));                                  
	}
	
	/**
	 * Get the method of a script that matches the parameter types.
     * @param script The script with the method.
     * @param methodName The method name to invoke.
     * @param parameterTypes The type of arguments passed to the method.  No overloading is supported. 
     * @return the method to invoke, or null if none matches.
	 */
	static MetaMethod getMethod(Script script, String methodName,
	        Class<?>[] parameterTypes) {
        return script.getMetaClass().pickMethod(methodName, parameterTypes);
	}

    /**
     * Does the method group contain at least one method that matches the
     * argument?
     *
     * @param script
     *            The GroovyObject with the method.
     * @param methodGroup
     *            The group of methods so that any method in the group will match
     *            the arguments. If the group is not null, the method name will
     *            be ignored if any method in the group matches the parameters.
     * @param parameterTypes
     *            The type of arguments passed to the method. No overloading is
     *            supported.
     * @return The group contains at least one method that matches the argument.
     */
    static boolean isContainsAtLeastOneMethod(Script script, List<String> methodGroup,
            Class<?>[] parameterTypes) {
        MetaClass metaClass = script.getMetaClass();
        for (String methodName : methodGroup) {
            if (metaClass.pickMethod(methodName, parameterTypes) != null)
                return true;
        }
        return false;
    }

    /**
     * Get the parameter types from the objects.
     */
    static Class<?>[] getParameterTypes(Object[] args) {
        // A null args array yields null types, which pickMethod reads as a no-argument call.
        Class<?>[] parameterTypes = null;
        if (args != null) {
            parameterTypes = new Class[args.length];
            for (int i = 0; i < args.length;++i) {
                parameterTypes[i] = args[i].getClass();
            }
        }
        return parameterTypes;
    }
    
    /**
     * Create a log message about the current status of the classloader compiled classes.
     * @return Information about the classloader state.
     */
    public static String dump() {
    	GroovyClassLoader gcl = getGroovySupport().groovyLoader;
    	StringBuilder result = new StringBuilder();
    	//class name
        Class<?>[] classes = gcl.getLoadedClasses();
        for (Class<?> c:classes) {
            result.append(c.getName());
            result.append(' ');
        }
        
        // The loader's recompile flag is appended after the list of class names.
        result.append(gcl.isShouldRecompile());
        result.append('\n');
    	return result.toString();
    }
}
