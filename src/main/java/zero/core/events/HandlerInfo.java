package zero.core.events;

import java.util.Map;

import zero.core.interpreter.Interpreter;

/**
 * A handler of an event: a Java class ("pkg.Class.class") or a script file, the data it is
 * registered with, and the interpreter of a script.
 */
public class HandlerInfo {

    public String handler;
    public Map<String, Object> instanceData;
    /**
     * When this is null, EventDispatcher.invoke treats a handler ending in ".class" as a Java
     * class. Any other handler gets an interpreter from its file extension.
     */
    public Interpreter interpreter;

    @Override
    public String toString() {
        return "HandlerInfo[handler=" + handler + ", instanceData=" + instanceData + ", interpreter=" + interpreter + "]";
    }
}
