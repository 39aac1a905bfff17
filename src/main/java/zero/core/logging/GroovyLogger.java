package zero.core.logging;

import groovy.lang.Closure;
import groovy.lang.GString;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;

/**
 * Provides support for localized logging in groovy.
 * <p>
 * <h3>Invocation</h3>
 * The method that is invoked is named after a level accepted by {@link Level#parse(String)}, such as
 * {@code FINEST}, {@code FINER}, {@code FINE}, {@code CONFIG}, {@code INFO}, 
 * {@code WARNING}, or {@code SEVERE}.  It takes either the form {@code LEVEL(Closure, args...)},
 * where the closure yields the message, the remaining args are the message parameters and a
 * trailing {@code Throwable} is logged as the cause, or the form {@code LEVEL(Map)}, where the map
 * holds the message closure under {@code 'msg'} and may override the class name under
 * {@code 'clazz'} and the method name under {@code 'method'}.
 * <p>
 * <h3>Default Class Name</h3>
 * If the closure belongs to a script located under the root of a dependency, the default class
 * name is the script path relative to that root with path separators replaced by '.'.  If the
 * longest matching root is used when more than one dependency matches.  Otherwise the default
 * class name is the class of the object that owns the closure.
 * <p>
 * <h3>Default Method</h3>
 * The default method to be reported is derived from the name of the closure class, which takes
 * the form {@code <semantic-type>$_<method>_<block#>}.  The semantic type is stripped off to form
 * the default method name.  If no {@code <method>} part is present, the part of the name between
 * the last '.' and {@code $_} is reported as the method name.
 * <p>
 * <h3>Default Resource Bundle</h3>
 * The default resource bundle is the one whose name is the name of the containing dependency
 * with '.' replaced by '_'.  If this resource bundle cannot be found via the
 * {@code ResourceBundle.getBundle(String, ..)} call the default resource bundle will be
 * {@code null}.
 * <h5>Note:</h5> Missing default resource bundles are cached per class loader and are not looked
 * up again.
 */
public class GroovyLogger extends GroovyObjectSupport {
  private static final String CLASS_NAME = GroovyLogger.class.getCanonicalName();
  private static final Logger _logger    = Logger.getLogger(CLASS_NAME, "zero.core.logging.messages");

  private String _classname          = null;
  private String _methodname         = null;
  private String _resourceBundleName = null;
  
  
  public void setClassname(String classname) {
    this._classname = classname;
  }
  
  public void setMethodname(String methodname) {
    this._methodname = methodname;
  }
  
  public void setResourceBundleName(String resourceBundleName) {
    this._resourceBundleName = resourceBundleName;
  }
  
  @Override
  public Object invokeMethod(String name, Object argsArray) {
    Level level = null;
    try {
      // Names that Level.parse rejects fall through to normal Groovy dispatch, so other methods on
      // this object still work.
      level = Level.parse(name);
    } catch (IllegalArgumentException x) {
      return super.invokeMethod(name, argsArray);
    }
    
    Object[] args = (Object[]) argsArray;
    if (args[0] instanceof Closure) {
      return processAsVarArgs(level, args);
    } else if (args[0] instanceof Map) {
      if (args.length > 1) {
        throw new IllegalArgumentException("Too many args:  Expected 1 (Map); found " + args.length);
      }
      return processOldStyle(level, (Map)args[0]);
    } else {
      if (_logger.isLoggable(Level.FINE)) {
        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "invokeMethod", "Logger invoked with invalid args:  Expected either Closure or Map; received {0}", new Object[]{args[0].getClass().getCanonicalName()});
      }
      throw new RuntimeException("Logger invoked with invalid args");
    }
  }
  
  Object processAsVarArgs(Level level, Object[] args) {
    Closure msgClosure = (Closure)args[0];
    String containingModuleName = null;
    // The dependency lookup is done only when the class name or the bundle name still needs a
    // default.
    if (_classname == null || _resourceBundleName == null) containingModuleName = getContainingModuleName(msgClosure);
    String className = _classname != null ? _classname : getDefaultSourceClass(msgClosure, containingModuleName);
    String rbName    = _resourceBundleName != null ? _resourceBundleName : getDefaultResourceBundleName(containingModuleName, GroovySupport.getClassLoader());
    // Logger.getLogger resolves the bundle name through the thread's context class loader. That
    // loader is swapped to the Groovy loader so script bundles are found, and the finally restores
    // the original.
    ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
    try {
      Thread.currentThread().setContextClassLoader(GroovySupport.getClassLoader());
      Logger logger = Logger.getLogger(className, rbName);
      if (logger.isLoggable(level)) {
        // The closure is called only when the level is enabled, so an expensive message costs
        // nothing when it is filtered out.
        Object closureResult = msgClosure.call();
        // A result that is not a String or GString is dropped without logging.
        if (closureResult instanceof String || closureResult instanceof GString) {
          Throwable t = null;
          Object[] msgArgs = null;
          // Example: LEVEL(c, a, b, ex) gives argCount 3. The trailing Throwable becomes t,
          // leaving msgArgs [a, b]. LEVEL(c, ex) gives msgArgs null.
          if (args.length > 1) {
            int argCount = args.length - 1;
            if (args[args.length - 1] instanceof Throwable) {
              t = (Throwable)args[args.length - 1];
              --argCount;
            }
            if (argCount > 0) {
              msgArgs = new Object[argCount];
              System.arraycopy(args,  1,  msgArgs,  0,  argCount);
            }
          }

          String methodName = _methodname != null ? _methodname : getDefaultMethodName(msgClosure);
          String logMessage = closureResult.toString();
          if (t == null) LogHelper.log(logger, level, className, methodName, logMessage, msgArgs);
          else           LogHelper.log(logger, level, className, methodName, logMessage, msgArgs, t);
        }
      }
    } finally {
      Thread.currentThread().setContextClassLoader(originalClassLoader);
    }
    return null;
  }
  
  /**
   * The map form never uses a resource bundle. The message is passed as the parameter of "{0}", so
   * braces inside it are not treated as a pattern.
   */
  Object processOldStyle(Level level, Map parms) {
    Closure msgClosure = (Closure)parms.get("msg");
    if (msgClosure == null) {
      if (_logger.isLoggable(Level.FINE)) {
        LogHelper.log(_logger, Level.FINE, CLASS_NAME, "invokeMethod", "Missing required named property 'msg'");
      }
      throw new RuntimeException("Missing required named property 'msg'");
    }
    String className = (String)parms.get("clazz");
    if (className == null) {
      String containingModuleName = getContainingModuleName(msgClosure);
      className = getDefaultSourceClass(msgClosure, containingModuleName);
    }
    String methodName = (String)parms.get("method");
    if (methodName == null) {
      methodName = getDefaultMethodName(msgClosure);
    }
    Logger logger = Logger.getLogger(className);
    if (logger.isLoggable(level)) {
      Object message = msgClosure.call();
      LogHelper.log(logger, level, className, methodName, "{0}", message);
    }
    return null;
  }
  
  /**
   * Get the default log method for this closure.  This is done by parsing the name of the closure
   * which takes the form <i>prefix_original-owner-class$_original-method_indexed-closure-number</i>.
   *  
   * @param closure     The closure that initiated this log call.
   * 
   * @return Returns the original method Java name. 
   */
  private static String getDefaultMethodName(Closure closure) {
    String s = closure.toString();
    // Example: "Foo$_bar_closure1@1f" yields "bar". For "a.Foo$_closure1@1f" no '_' follows, so
    // the fallback takes the text between the last '.' and "$_", giving "Foo".
    int start = s.indexOf("$_") + 2;
    int end   = s.indexOf('_', start);
    if (end < start) {
      end = start - 2;
      start = s.lastIndexOf('.') + 1;
    }
    return s.substring(start, end);
  }
  
  /**
   * Get the default log class for this closure.
   * 
   * @param closure              Closure whose default class name should be returned.
   * @param containingModuleName The name of the dependency that contains the closure's script.
   * 
   * @return Returns the name of the default containing class for the specified closure
   */
  private static String getDefaultSourceClass(Closure closure, String containingModuleName) {
    String src = getScriptSource(closure);
    if (src != null && containingModuleName != null) {
      String moduleRoot = (String)GlobalContext.zget("/config/dependencies/" + containingModuleName);
      // The script must lie under the dependency root. The +1 drops the separator after the root.
      // Example: root "/app" and source "/app/scripts/x.groovy" give "scripts.x.groovy", with the
      // extension kept.
      String classname = src.substring(moduleRoot.length() + 1);
      classname = classname.replace('/', '.');
      classname = classname.replace('\\', '.');
      return classname;
    }
    try {
      return closure.getOwner().getClass().getCanonicalName();
    } catch (Exception x) {
      LogHelper.log(_logger, Level.WARNING, CLASS_NAME, "getDefaultClassName", "INVALID_PROPERTY", x);
      // Placeholder class name used when the owner cannot be resolved.
      return "!ErrorInScript!";
    }
  }
  
  /**
   * Missing bundles are recorded per class loader so a failed lookup is not repeated. Bundles that
   * are found are looked up again on every call.
   */
  private static Map<ClassLoader, List<String>> _missingDefaultBundles = new ConcurrentHashMap<>();
  /**
   * Get the name of the default resource bundle for the specified dependency.
   * 
   * @param containingModuleName The name of the dependency the logging closure is contained in.
   * @param loader               Class loader to associate with resource bundle.
   * 
   * @return Returns the default resource bundle name for this log message, or {@code null} if
   *         no such bundle can be found.
   */
  private static String getDefaultResourceBundleName(String containingModuleName, ClassLoader loader) {
    if (containingModuleName == null) return null;
    // Example: dependency "my.app" maps to bundle "my_app".
    String validBundleName = containingModuleName.replace('.', '_');
    List<String> loaderMissingBundles = _missingDefaultBundles.get(loader);
    if (loaderMissingBundles != null &&
        loaderMissingBundles.contains(validBundleName)) return null;

    try {
      // Succeeds only if the resource bundle exists; found bundles are not cached
      ResourceBundle.getBundle(validBundleName, Locale.getDefault(), loader);
      return validBundleName;
    } catch (MissingResourceException x) {
      // Ensure a sync object exists for missing resources
      if (loaderMissingBundles == null) synchronized (_missingDefaultBundles) {
        // Check again in a protected manner
        loaderMissingBundles = _missingDefaultBundles.get(loader);
        if (loaderMissingBundles == null) {
          // Not there.  Must create
          loaderMissingBundles = Collections.synchronizedList(new ArrayList<String>());
          _missingDefaultBundles.put(loader, loaderMissingBundles);
        }
      }
      // Mark the resource bundle missing if it isn't already
      if (!loaderMissingBundles.contains(validBundleName)) synchronized (loaderMissingBundles) {
        if (!loaderMissingBundles.contains(validBundleName)) {
          loaderMissingBundles.add(validBundleName);
          if (_logger.isLoggable(Level.FINE)) {
            LogHelper.log(_logger, Level.FINE, CLASS_NAME, "getDefaultResourceBundleName", 
                          "Could not find default resource bundle for module " + containingModuleName);
          }
        }
      }
      return null;
    }
  }

  /**
   * Get the name of the root application or dependency for the specified closure.
   *  
   * @return Returns the name of the root application or dependency for the specified closure or 
   *         {@code null} if this can't be found.
   */
  private static String getContainingModuleName(Closure closure) {
    String src = getScriptSource(closure);
    if (src == null) return null;
    List<String>dependencies = (List<String>)GlobalContext.zget("/config/dependencies");
    String longestMatchDependency  = null;
    int    longestMatchLength = 0;
    for (String dependency : dependencies) {
      String root = (String)GlobalContext.zget("/config/dependencies/" + dependency);
      // The longest root that prefixes the source wins. Example: roots "/a" and "/a/b" with source
      // "/a/b/x.groovy" pick "/a/b". Because the comparison is strict, a tie keeps the root listed
      // first.
      if (root != null && root.length() > longestMatchLength) {
        if (src.startsWith(root)) {
          longestMatchLength = root.length();
          longestMatchDependency = dependency;
        }
      }
    }
    return longestMatchDependency;
  }
  
  private static String getScriptSource(Closure closure) {
    // Walks outward through nested closures to the enclosing Script and reads its __FILE__. The
    // first owner that is neither a Script nor a Closure ends the search with null.
    for (Object curOwner = closure.getOwner(); curOwner != null; curOwner = ((Closure)curOwner).getOwner()) {
      if (curOwner instanceof Script) {
        return (String)((Script)curOwner).getProperty("__FILE__");
      } else if (!(curOwner instanceof Closure)) {
        break;
      }
    }
    return null;
  }
}
