package zero.core.interpreter;

import zero.core.context.GlobalContext;

/**
 * Gives the interpreter of a script file by its extension, as /config/interpreters/&lt;.ext&gt;
 * names it.
 */
public class InterpreterFactory {

    /**
     * Returns a new interpreter for fileName, or null when it is not a script.
     */
    public static Interpreter create(String fileName) {
        // The dot must follow the last separator. "app/x.groovy" gives ".groovy"; "a.b/c" and a
        // name without a dot give null.
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot < 0 || fileName.indexOf('/', dot) >= 0 || fileName.indexOf('\\', dot) >= 0) {
            return null;
        }
        // The key includes the dot, as in /config/interpreters/.groovy.
        String className = GlobalContext.zget("/config/interpreters/" + fileName.substring(dot));
        if (className == null) {
            return null;
        }
        try {
            // A new interpreter on every call.
            return (Interpreter) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create interpreter " + className, e);
        }
    }
}
